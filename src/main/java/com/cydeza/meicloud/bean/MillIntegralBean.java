/*
 * Carries one device's score record (serial, status, name, yesterday's score and total score) and
 * lets Android pass it between components as a Parcelable.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MillIntegralBean implements Parcelable {
    public String sn;
    public int status;
    public String name;
    public double yesterday_score;
    public double total_score;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order sn, status, name, yesterday_score, total_score must match the reads in
        // the Parcel constructor exactly, or every later field is read from the wrong position.
        dest.writeString(sn);
        dest.writeInt(status);
        dest.writeString(name);
        dest.writeDouble(yesterday_score);
        dest.writeDouble(total_score);
    }

    /**
     * Android looks up CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<MillIntegralBean> CREATOR = new Creator<MillIntegralBean>() {
        @Override
        public MillIntegralBean createFromParcel(Parcel source) {
            return new MillIntegralBean(source);
        }

        @Override
        public MillIntegralBean[] newArray(int size) {
            return new MillIntegralBean[size];
        }
    };

    public MillIntegralBean() {
        super();
    }

    public MillIntegralBean(Parcel source) {
        this.sn = source.readString();
        this.status = source.readInt();
        this.name = source.readString();
        this.yesterday_score = source.readDouble();
        this.total_score = source.readDouble();
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }
}
