/*
 * Describes one group member: meiid, account, nickname, avatar URL, join date, master flag, a
 * selection flag and yunbangsn. It travels through Parcel, and the private reading constructor
 * mirrors writeToParcel field by field.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MemberBean implements Parcelable {

	public long meiid;
	public String userid;// 成员账号
	public String username;// 呢称
	public String faceurl;// 图像url

	public String joindate;// 加入群日期

	public int is_master;// 0为普通成员，1为群主

	public boolean isCheck;

	public String yunbangsn;

	public MemberBean() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(meiid);
		dest.writeString(userid);
		dest.writeString(username);
		dest.writeString(faceurl);
		dest.writeString(joindate);
		dest.writeInt(is_master);
		// isCheck goes as a one-element boolean array because Parcel has no single-boolean write
		// before API 29.
		boolean[] booleanArray = new boolean[] { isCheck };
		dest.writeBooleanArray(booleanArray);
		dest.writeString(yunbangsn);

	}

	public static final Parcelable.Creator<MemberBean> CREATOR = new Creator<MemberBean>() {

		@Override
		public MemberBean createFromParcel(Parcel source) {
			return new MemberBean(source);
		}

		@Override
		public MemberBean[] newArray(int size) {
			return new MemberBean[size];
		}

	};

	private MemberBean(Parcel in) {
		meiid = in.readLong();
		userid = in.readString();
		username = in.readString();
		faceurl = in.readString();
		joindate = in.readString();
		is_master = in.readInt();
		// The array length must be 1 to match what was written; readBooleanArray throws on a
		// length mismatch.
		boolean[] booleanArray = new boolean[1];
		in.readBooleanArray(booleanArray);
		isCheck = booleanArray[0];
		yunbangsn = in.readString();
	}
}
