/*
 * Groups recent files for one device type, action kind and calendar day, with a group kind, total
 * count and last-added time. It travels through Parcel, and the reading constructor mirrors
 * writeToParcel: seven ints, one long, then the typed file list.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LatelyItemBean implements Parcelable {

	public int deviceType;
	public int actionKind;
	public int year;
	public int month;
	public int day;
	public int file_group_kind;
	public int totalFileNumber;
	public long lastDateAdded;
	public List<FileInfo> fileList;

	public LatelyItemBean() {

	}

	public LatelyItemBean(Parcel in) {
		fileList = new ArrayList<FileInfo>();
		deviceType = in.readInt();
		actionKind = in.readInt();
		year = in.readInt();
		month = in.readInt();
		day = in.readInt();
		file_group_kind = in.readInt();
		totalFileNumber = in.readInt();
		lastDateAdded = in.readLong();
		// Replaces the list made above with one built through FileInfo.CREATOR, matching
		// writeTypedList. A null list written there reads back as null here.
		fileList = in.createTypedArrayList(FileInfo.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(deviceType);
		dest.writeInt(actionKind);
		dest.writeInt(year);
		dest.writeInt(month);
		dest.writeInt(day);
		dest.writeInt(file_group_kind);
		dest.writeInt(totalFileNumber);
		dest.writeLong(lastDateAdded);
		dest.writeTypedList(fileList);
	}

	public static final Parcelable.Creator<LatelyItemBean> CREATOR = new Creator<LatelyItemBean>() {

		@Override
		public LatelyItemBean createFromParcel(Parcel source) {
			return new LatelyItemBean(source);
		}

		@Override
		public LatelyItemBean[] newArray(int size) {
			return new LatelyItemBean[size];
		}
	};

}
