/*
 * Holds a wallet's id, name and address, and passes them through a Parcel in that order.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 钱包bean
 */
public class WalletBean implements Parcelable{
    /**
     * TAG is not written to the Parcel; its field initializer sets it again on every construction,
     * including when the bean is unparceled.
     */
    private String TAG = "WalletBean";
    public long id;
    public String name;
    public String address;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, name, address must match the reads in the Parcel constructor.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(address);
    }

    public WalletBean() {
        super();
    }
    public WalletBean(Parcel source) {
        this.id = source.readLong();
        this.name = source.readString();
        this.address = source.readString();
    }
    public static final Parcelable.Creator<WalletBean> CREATOR = new Creator<WalletBean>() {
        @Override
        public WalletBean createFromParcel(Parcel source) {
            return new WalletBean(source);
        }

        @Override
        public WalletBean[] newArray(int size) {
            return new WalletBean[size];
        }
    };
}
