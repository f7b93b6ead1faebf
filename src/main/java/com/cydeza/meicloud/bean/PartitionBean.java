/*
 * Describes one disk partition by path, name, total space, usable space and id, and passes it
 * between components as a Parcelable.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 磁盘分区
 */
public class PartitionBean implements Parcelable {
    public String path;
    public String name;
    public long totalSpace;//空间总量的大小
    public long usableSpace;//可用空间的大小
    public int id;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as path, name, totalSpace, usableSpace, id, and the private
        // constructor must read them back in that same order.
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeLong(this.totalSpace);
        dest.writeLong(this.usableSpace);
        dest.writeInt(this.id);
    }

    public PartitionBean() {
    }

    /**
     * Private, so only CREATOR rebuilds a bean from a Parcel; other code uses the no-argument
     * constructor and sets the public fields.
     */
    private PartitionBean(Parcel in) {
        this.path = in.readString();
        this.name = in.readString();
        this.totalSpace = in.readLong();
        this.usableSpace = in.readLong();
        this.id = in.readInt();
    }

    /**
     * Android uses CREATOR to rebuild partitions and partition arrays from a Parcel.
     */
    public static final Parcelable.Creator<PartitionBean> CREATOR = new Parcelable.Creator<PartitionBean>() {
        @Override
        public PartitionBean createFromParcel(Parcel source) {
            return new PartitionBean(source);
        }

        @Override
        public PartitionBean[] newArray(int size) {
            return new PartitionBean[size];
        }
    };
}
