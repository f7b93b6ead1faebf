/*
 * Extends the user detail bean with the time a friend was added and a preformatted display string.
 * Its parcel layout keeps the parent's fields first and appends these two after them.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NewFriendBean extends UserDetailBean {
    public long date_added;
    public String displayTime;//显示的时间日期

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(date_added);
        dest.writeString(displayTime);
    }

    /**
     * Declaring its own CREATOR makes unparceling through this class produce a NewFriendBean
     * rather than the parent type.
     */
    public static final Parcelable.Creator<NewFriendBean> CREATOR = new Creator<NewFriendBean>() {
        @Override
        public NewFriendBean createFromParcel(Parcel source) {
            return new NewFriendBean(source);
        }

        @Override
        public NewFriendBean[] newArray(int size) {
            return new NewFriendBean[size];
        }
    };

    public NewFriendBean() {
        super();
    }

    public NewFriendBean(Parcel source) {
        // super(source) must run first so it consumes the parent's fields before the two appended
        // here are read.
        super(source);
        this.date_added = source.readLong();
        this.displayTime = source.readString();
    }
}
