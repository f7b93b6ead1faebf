/*
 * A group with its owner, creation and update times, name, avatar, backup device, a role number,
 * type flags and member list, carried as a Parcelable. The Parcel constructor mirrors
 * writeToParcel field by field and ends with the member list.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组实体
 */

public class GroupBean implements Parcelable {
    /**
     * 主人id
     */
    public long master_meiid;
    public long update_time;
    public long create_time;
    /**
     * 组id
     */
    public String group_id;
    /**
     * 组名称
     */
    public String group_name;
    /**
     * 头像
     */
    public String faceurl;
    /**
     * 自动备份设备sn
     */
    public String device_sn;
    /**
     * 角色
     * 3：创建者，2：管理员，1：参与者
     * 0: 不是群成员
     */
    public int role_number;

    public int is_available;
    /** 0:备份群， 1：组 */
    public int group_type;
    /** 1: 有新变化（t_group_list.new_change） */
    public int new_change;

    /**
     * 每个成员的信息
     */
    public List<GroupMemberBean> memberList;

    public GroupBean() {

    }

    public GroupBean(Parcel in) {
        master_meiid = in.readLong();
        update_time = in.readLong();
        create_time = in.readLong();
        group_id = in.readString();
        group_name = in.readString();
        faceurl = in.readString();
        device_sn = in.readString();
        role_number = in.readInt();
        is_available = in.readInt();
        group_type = in.readInt();
        new_change = in.readInt();
        // memberList is always assigned a fresh ArrayList before readList appends into it, so it
        // is never null after unparcelling.
        memberList = new ArrayList<>();
        // GroupMemberBean's class loader lets readList rebuild each element, which writeList
        // stores along with its class name.
        in.readList(memberList,GroupMemberBean.class.getClassLoader());
    }

    public static final Creator<GroupBean> CREATOR = new Creator<GroupBean>() {
        @Override
        public GroupBean createFromParcel(Parcel in) {
            return new GroupBean(in);
        }

        @Override
        public GroupBean[] newArray(int size) {
            return new GroupBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(master_meiid);
        dest.writeLong(update_time);
        dest.writeLong(create_time);
        dest.writeString(group_id);
        dest.writeString(group_name);
        dest.writeString(faceurl);
        dest.writeString(device_sn);
        dest.writeInt(role_number);
        dest.writeInt(is_available);
        dest.writeInt(group_type);
        dest.writeInt(new_change);
        // writeList stores each member together with its type, so the matching read must be
        // readList rather than a typed-list call.
        dest.writeList(memberList);
    }
}
