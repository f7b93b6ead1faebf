/*
 * A phone contact: the user detail fields inherited from UserDetailBean plus the contact's name.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注释描述：联系人（手机联系人）
 */

public class ContactsBean extends UserDetailBean {
    //联系人姓名
    public String contactName;

    public ContactsBean() {
        super();
    }

    /**
     * The parent's fields go first and contactName last, matching the Parcel constructor, which
     * calls super(in) before reading contactName.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(contactName);
    }

    public ContactsBean(Parcel in) {
        super(in);
        contactName = in.readString();
    }

    /**
     * Declaring CREATOR here makes parcels of this type come back as ContactsBean through the
     * constructor above.
     */
    public static final Creator<ContactsBean> CREATOR = new Creator<ContactsBean>() {
        @Override
        public ContactsBean createFromParcel(Parcel in) {
            return new ContactsBean(in);
        }

        @Override
        public ContactsBean[] newArray(int size) {
            return new ContactsBean[size];
        }
    };
}
