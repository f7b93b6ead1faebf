/*
 * A group member: the user detail fields inherited from UserDetailBean plus a join time and a role
 * number.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：群组成员
 */

public class GroupMemberBean extends UserDetailBean{
    /**
     * 加入时间
     */
    public long date_added;

    /**
     * 角色
     * 3：创建者，2：管理员，1：参与者
     */
    public int role_number;

    public GroupMemberBean() {
        super();
    }

    /**
     * The parent's fields go first, then role_number and date_added, the order in which the Parcel
     * constructor reads them after super(in); the int and the long must stay in this sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(role_number);
        dest.writeLong(date_added);
    }

    public GroupMemberBean(Parcel in) {
        super(in);
        role_number = in.readInt();
        date_added = in.readLong();
    }

    /**
     * Declaring CREATOR here makes parcels of this type come back as GroupMemberBean with role and
     * join time restored.
     */
    public static final Creator<GroupMemberBean> CREATOR = new Creator<GroupMemberBean>() {
        @Override
        public GroupMemberBean createFromParcel(Parcel in) {
            return new GroupMemberBean(in);
        }

        @Override
        public GroupMemberBean[] newArray(int size) {
            return new GroupMemberBean[size];
        }
    };
}
