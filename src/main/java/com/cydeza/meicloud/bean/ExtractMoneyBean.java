/*
 * One withdrawal application with destination address, status, ids, owner, creation and update
 * times, amount and fee, carried between components as a Parcelable.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtractMoneyBean implements Parcelable {
    public String address;
    public int status;//0:申请中，1：成功，2失败
    public String apply_id;
    public long ctime;
    public long id;
    public long meiid;
    public long utime;
    public double amount;
    public double fee;

    public ExtractMoneyBean() {
    }

    /**
     * Reads address, status, apply_id, ctime, id, meiid, utime, amount and fee in the same order
     * and types that writeToParcel writes them; reading a long where an int was written would
     * shift every following field.
     */
    public ExtractMoneyBean(Parcel in) {
        address = in.readString();
        status = in.readInt();
        apply_id = in.readString();
        ctime = in.readLong();
        id = in.readLong();
        meiid = in.readLong();
        utime = in.readLong();
        amount = in.readDouble();
        fee = in.readDouble();
    }

    public static final Creator<ExtractMoneyBean> CREATOR = new Creator<ExtractMoneyBean>() {
        @Override
        public ExtractMoneyBean createFromParcel(Parcel in) {
            return new ExtractMoneyBean(in);
        }

        @Override
        public ExtractMoneyBean[] newArray(int size) {
            return new ExtractMoneyBean[size];
        }
    };

    /**
     * None of the fields is a file descriptor, so describeContents returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeInt(status);
        dest.writeString(apply_id);
        dest.writeLong(ctime);
        dest.writeLong(id);
        dest.writeLong(meiid);
        dest.writeLong(utime);
        dest.writeDouble(amount);
        dest.writeDouble(fee);
    }
}
