/*
 * Carries one entry of an assistant device list between Android components through a Parcel.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order and
 * types: three longs, four ints, then eight strings. Reordering one side without the other
 * silently shifts every later value. CREATOR is the hook the framework uses to rebuild instances,
 * and the empty constructor serves code that fills the fields directly.
 */
package com.cydeza.meicloud.protocol.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 助理列表结构的bean类
 */

public class YunbangEntity implements Parcelable {
    public long meiid;
    public long last_time;
    public long master_meiid; //主设备号
    public int yunbangstatus;
    public int version_code;
    public int autoupload;
    public int yunbangclassify;
    public String mainsn;
    public String inner_ip;
    public String inner_ssid;
    public String meios_versionname;
    public String outer_ip;
    public String outer_ssid;
    public String yunbangname;
    public String model;

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no special contents flag is reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(meiid);
        dest.writeLong(last_time);
        dest.writeLong(master_meiid);
        dest.writeInt(yunbangstatus);
        dest.writeInt(version_code);
        dest.writeInt(autoupload);
        dest.writeInt(yunbangclassify);
        dest.writeString(mainsn);
        dest.writeString(inner_ip);
        dest.writeString(inner_ssid);
        dest.writeString(meios_versionname);
        dest.writeString(outer_ip);
        dest.writeString(outer_ssid);
        dest.writeString(yunbangname);
        dest.writeString(model);
    }


    /**
     * Parcelable requires this exact static name; newArray only allocates, so every slot starts as
     * null.
     */
    public static final Creator<YunbangEntity> CREATOR = new Creator<YunbangEntity>() {
        @Override
        public YunbangEntity createFromParcel(Parcel source) {
            return new YunbangEntity(source);
        }

        @Override
        public YunbangEntity[] newArray(int size) {
            return new YunbangEntity[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes; a string written as null comes back as
     * null.
     */
    public YunbangEntity(Parcel in) {
        meiid = in.readLong();
        last_time = in.readLong();
        master_meiid = in.readLong();
        yunbangstatus = in.readInt();
        version_code = in.readInt();
        autoupload = in.readInt();
        yunbangclassify = in.readInt();
        mainsn = in.readString();
        inner_ip = in.readString();
        inner_ssid = in.readString();
        meios_versionname = in.readString();
        outer_ip = in.readString();
        outer_ssid = in.readString();
        yunbangname = in.readString();
        model = in.readString();
    }

    public YunbangEntity() {
    }
}
