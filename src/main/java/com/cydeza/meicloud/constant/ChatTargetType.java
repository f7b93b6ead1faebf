/*
 * Defines the two chat target kinds and makes them Parcelable by writing only the ordinal, so
 * decoding depends on the constants keeping their declared order. fromName maps an exact constant
 * name back to a value.
 */
package com.cydeza.meicloud.constant;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 类描述: 聊天显示的对象类型
 */
public enum ChatTargetType implements Parcelable {

    FRIEND, GROUP;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<ChatTargetType> CREATOR = new Parcelable.Creator<ChatTargetType>() {

        @Override
        public ChatTargetType createFromParcel(Parcel source) {
            // An ordinal outside the range of declared constants throws
            // ArrayIndexOutOfBoundsException here.
            return ChatTargetType.values()[source.readInt()];
        }

        @Override
        public ChatTargetType[] newArray(int size) {
            return new ChatTargetType[size];
        }
    };

    public static ChatTargetType fromName(String name) {
        // Matching is case-sensitive, and null, empty or unknown names all give null.
        if (TextUtils.isEmpty(name)) return null;
        if (name.equals(FRIEND.name())) {
            return FRIEND;
        } else if (name.equals(GROUP.name())) {
            return GROUP;
        } else {
            return null;
        }
    }
}
