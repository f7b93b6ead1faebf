/*
 * One chat message prepared for display, joining the message fields with the sender's details,
 * share upload progress and any attached files.
 */
package com.cydeza.meicloud.bean;

import com.cydeza.meicloud.constant.MessageType;

import java.util.List;

/**
 * 用于显示的聊天bean
 */

public class ChatMsgBean {
    public String msg_id;
    public int msg_status;
    public long meiid;
    public String msg_content;
    public long date_added;
    public MessageType msg_type;
    public String showTime;
    public UserDetailBean mUserDetailBean;
    public ShareUploadProgressBean mProgressBean;

    public List<FileInfo> fileList;
}
