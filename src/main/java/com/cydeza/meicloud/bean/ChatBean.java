/*
 * Holds one chat session for the conversation list and passes it between Android components as a
 * Parcelable. The Parcel constructor reads chat_id, target_type, faceurl, name, newest_msg,
 * date_modified, defaultGroupName and newest_count in exactly the order writeToParcel writes them,
 * and CREATOR hands each incoming parcel to that constructor.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeza.meicloud.constant.ChatTargetType;

/**
 * 聊天会话实体
 */

public class ChatBean implements Parcelable {

    /**
     * 聊天类型
     */
    public ChatTargetType target_type;
    /**
     * 对方id
     */
    public String chat_id;
    /**
     * 聊天名称
     */
    public String name;
    /**
     * 头像id
     */
    public String faceurl;
    /**
     * 最新一条消息
     */
    public String newest_msg;
    /**
     * 最新一条消息时间
     */
    public long date_modified;
    /**
     * 新消息数量
     */
    public int newest_count;
    /**
     * 分组名称
     */
    public String defaultGroupName;

    public ChatBean() {
    }

    /**
     * Reads must mirror writeToParcel field for field; adding or moving a field on only one side
     * shifts every later value, so date_modified would be taken from the bytes of a string.
     */
    public ChatBean(Parcel in) {
        chat_id = in.readString();
        // target_type is itself Parcelable, so its class loader is passed in order to rebuild it.
        target_type = in.readParcelable(ChatTargetType.class.getClassLoader());
        faceurl = in.readString();
        name = in.readString();
        newest_msg = in.readString();
        date_modified = in.readLong();
        defaultGroupName = in.readString();
        newest_count = in.readInt();
    }

    public static final Creator<ChatBean> CREATOR = new Creator<ChatBean>() {
        @Override
        public ChatBean createFromParcel(Parcel in) {
            return new ChatBean(in);
        }

        @Override
        public ChatBean[] newArray(int size) {
            return new ChatBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chat_id);
        dest.writeParcelable(target_type, flags);
        dest.writeString(faceurl);
        dest.writeString(name);
        dest.writeString(newest_msg);
        dest.writeLong(date_modified);
        dest.writeString(defaultGroupName);
        dest.writeInt(newest_count);
    }
}
