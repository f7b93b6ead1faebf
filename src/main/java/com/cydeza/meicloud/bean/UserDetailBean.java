/*
 * Holds a user's account, profile and friendship data plus two client-side selection flags, and
 * moves them between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * share one fixed field order, and NewFriendBean extends that order by appending its own fields.
 * equals and hashCode depend on meiid alone, so two beans with the same id are equal even when
 * other fields differ, provided their classes match exactly. getShowName picks which name to
 * display.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 功能：用户详情
 * 文件名：UserDetailBean.java
 */
public class UserDetailBean implements Parcelable{
    /** 毫米id */
    public long meiid;
    /** 帐号类型：0-内部平台账号 1-手机 */
    public int accounttype;
    /** 用户在当前主控的唯一标识，跟account_number同一个值 */
    public String userid;
    /** 用户在当前主控的唯一标识，跟userid同一个值 */
    public String account_number;
    /** 用户名 */
    public String username;
    /** 备注 */
    public String remark;
    /** 用户在当前主控的唯一密码 */
    public String password;
    /** 用户在当前主控的显示用密码 */
    public String display_password;
    /** 邮箱 */
    public String email;
    /** 手机号 */
    public String mobile;
    /** 头像地址 */
    public String faceurl;
    /** sessionkey */
    public String sessionkey;
    /** 平台ip */
    public String authip;
    /** 名字拼音首字母 */
    public String pingyin;
    /** 好友添加时间 */
    public long friend_time;
    /** 是否是好友 1表示是 ，0表示否 */
    public int is_friend;
    /** 客户端本地属性，是否被选中 */
    public boolean isChecked;//客户端本地属性，是否被选中
    /**
     * Defaults to true for beans built with the no-argument constructor; unparceled beans take
     * whatever value the sender wrote.
     */
    public boolean checkEnable = true;//是否能够选中

    public UserDetailBean() {
    }

    /**
     * Reads must follow exactly the order writeToParcel writes. Reordering or adding a field means
     * changing both methods, and also NewFriendBean, which reads its own fields right after this
     * constructor returns.
     */
    public UserDetailBean(Parcel in){
        this.meiid = in.readLong();
        this.accounttype = in.readInt();
        this.userid = in.readString();
        this.account_number = in.readString();
        this.username = in.readString();
        this.remark = in.readString();
        this.password = in.readString();
        this.display_password = in.readString();
        this.email = in.readString();
        this.mobile = in.readString();
        this.faceurl = in.readString();
        this.sessionkey = in.readString();
        this.authip = in.readString();
        this.pingyin = in.readString();
        this.friend_time = in.readLong();
        this.is_friend = in.readInt();
        // readBooleanArray fills a caller-sized array and needs its length to match the 2 values
        // written, so both sides must change together.
        boolean[] array = new boolean[2];
        in.readBooleanArray(array);
        this.isChecked = array[0];
        this.checkEnable = array[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(meiid);
        dest.writeInt(accounttype);
        dest.writeString(userid);
        dest.writeString(account_number);
        dest.writeString(username);
        dest.writeString(remark);
        dest.writeString(password);
        dest.writeString(display_password);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(faceurl);
        dest.writeString(sessionkey);
        dest.writeString(authip);
        dest.writeString(pingyin);
        dest.writeLong(friend_time);
        dest.writeInt(is_friend);
        // Both flags travel as one boolean array, with isChecked at index 0 and checkEnable at
        // index 1.
        boolean[] array = {isChecked,checkEnable};
        dest.writeBooleanArray(array);
    }

    public static final Parcelable.Creator<UserDetailBean> CREATOR=new Creator<UserDetailBean>() {
        @Override
        public UserDetailBean createFromParcel(Parcel source) {
            return new UserDetailBean(source);
        }

        @Override
        public UserDetailBean[] newArray(int size) {
            return new UserDetailBean[size];
        }

    };
    @Override
    public boolean equals(Object o) {
        if(this == o){
            return true;
        }
        if(o == null){
            return false;
        }
        // The class comparison is exact, so a NewFriendBean and a UserDetailBean with the same
        // meiid are not equal. This keeps equals symmetric across the subclass.
        if(this.getClass() != o.getClass()){
            return false;
        }
        UserDetailBean loper = (UserDetailBean)o;
        return loper.meiid == this.meiid;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit meiid into 32 bits the same way Long.hashCode does, which stays
        // consistent with equals comparing only meiid.
        return (int) (meiid ^ (meiid >>> 32));
    }
    /**
     * 根据属性决定应该显示的名称，比如有备注就显示备注
     */
    public String getShowName(){
        // TextUtils.isEmpty treats null and "" alike, so a null or empty remark falls back to
        // username. For example, remark "Bob" wins over username "bob123". The result is null when
        // both fields are unset.
        return TextUtils.isEmpty(remark) ? username : remark;
    }
}
