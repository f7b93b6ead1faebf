package com.cydeza.meicloud.bean;

/**
 * 描述：保存好友信息bean
 */
public class FriendBean {
    /**
     * 好友id
     */
    public long friend_meiid;
    /**
     * 好友的昵称
     */
    public String username;
    /**
     * 头像地址
     */
    public String faceurl;
    /**
     * 好友的手机
     */
    public String mobile;
    /**
     * 好友的邮箱
     */
    public String email;
    /**
     * 好友的魅号
     */
    public String account_number;
    /**
     * 实时更新时间
     */
    public long update_time;
    /**
     * 是否可见 0 隐藏 1 可见
     */
    public int is_available;
    /**
     *备注姓名
     */
    public String remark;

    /**
     * Local record id, kept apart from friend_meiid.
     */
    public long id;
}
