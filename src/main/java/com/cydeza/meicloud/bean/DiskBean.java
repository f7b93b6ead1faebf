/*
 * Describes one disk with its name, path, capacity, a running id offset and the data partitions it
 * can be split into, and passes these between components as a Parcelable. The no-arg constructor
 * starts with an empty partition list so addPartitionList can append to it, while the Parcel
 * constructor reads fields in the order writeToParcel writes them.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述 硬盘 实体数据
 */

public class DiskBean implements Parcelable {
	//硬盘名字
	public String name;
	//硬盘路径
	public String path;
	//可用容量 百分比
	public int usablePercent;

	public long totalSpace;
	public long usableSpace;

    /**
     *  id的起始值（硬盘与硬盘之间是累加），其起始值=第一块硬盘中的fileCount
     */
	public int idStart;

	/**
	 * 硬盘可被分割出来的数据分区列表
	 */
	public List<PartitionBean> partitionList;

	/**
	 * 是否是多分区硬盘
	 * 多分区：等于分区列表的长度>1
	 */
	public boolean isMultiPartition;

    /**
     * 是否是镜像硬盘
     */
    public int isMirrorDisk;

	public DiskBean() {
		partitionList = new ArrayList<PartitionBean>();
	}

	private DiskBean(Parcel in) {
		name = in.readString();
		path = in.readString();
		usablePercent = in.readInt();
		idStart = in.readInt();
		// The partitions are read as a typed list through PartitionBean.CREATOR, matching
		// writeTypedList on the write side.
		partitionList = in.createTypedArrayList(PartitionBean.CREATOR);
		totalSpace = in.readLong();
		usableSpace = in.readLong();
		// The flag travels as a one-element boolean array, so the array must be sized 1 before
		// readBooleanArray fills it.
		boolean[] b = new boolean[1];
		in.readBooleanArray(b);
		isMultiPartition = b[0];
	}

	public static final Creator<DiskBean> CREATOR = new Creator<DiskBean>() {
		@Override
		public DiskBean createFromParcel(Parcel in) {
			return new DiskBean(in);
		}

		@Override
		public DiskBean[] newArray(int size) {
			return new DiskBean[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.path);
		dest.writeInt(this.usablePercent);
		dest.writeInt(this.idStart);
		dest.writeTypedList(partitionList);
		dest.writeLong(totalSpace);
		dest.writeLong(usableSpace);
		dest.writeBooleanArray(new boolean[]{isMultiPartition});
	}

	public List<PartitionBean> getPartitionList() {
		return partitionList;
	}

	public void addPartitionList(PartitionBean bean) {
		partitionList.add(bean);
	}
}
