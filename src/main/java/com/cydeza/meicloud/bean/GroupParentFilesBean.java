/*
 * Holds one group share folder: share id, icon path, meiid, timestamps, file count, status, an
 * optional user detail and the files inside. It moves between components through Parcelable, where
 * the Parcel constructor must mirror writeToParcel field for field. It also converts to and from a
 * JSON string through onEncode and onDecode, which carry only the scalar fields.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupParentFilesBean implements Parcelable {
	public String share_id;// 群分享id
	public String icon_path;// 群图标路径
	public long meiid;
	public long date_added;
	public long date_modified;
	public int file_count;// 文件数量
	public int status;// 群分享文件夹状态
	public UserDetailBean mUserDetailBean;// 可封装UserDetail

	public List<FileInfo> fileList;

	public GroupParentFilesBean() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(share_id);// 群分享id
		out.writeString(icon_path);
		out.writeLong(meiid);
		out.writeLong(date_added);
		out.writeLong(date_modified);
		out.writeInt(file_count);// 文件数量
		out.writeInt(status);
		out.writeParcelable(mUserDetailBean, PARCELABLE_WRITE_RETURN_VALUE);
		out.writeList(fileList);
	}

	public static final Parcelable.Creator<GroupParentFilesBean> CREATOR = new Creator<GroupParentFilesBean>() {

		@Override
		public GroupParentFilesBean createFromParcel(Parcel source) {
			return new GroupParentFilesBean(source);
		}

		@Override
		public GroupParentFilesBean[] newArray(int size) {
			return new GroupParentFilesBean[size];
		}

	};

	/**
	 * Reads in exactly the order writeToParcel writes: two strings, three longs, two ints, the
	 * user detail, then the list. Changing one side without the other misreads every later value.
	 */
	public GroupParentFilesBean(Parcel in) {
		share_id = in.readString();// 群分享id
		icon_path = in.readString();
		meiid = in.readLong();
		date_added = in.readLong();
		date_modified = in.readLong();
		file_count = in.readInt();// 文件数量
		status = in.readInt();
		mUserDetailBean = in.readParcelable(UserDetailBean.class.getClassLoader());
		// readList fills an existing list, so one is made first; after unparceling, fileList is
		// never null, even when a null list was written.
		fileList = new ArrayList<FileInfo>();
		in.readList(fileList, FileInfo.class.getClassLoader());
	}

	/**
	 * Ignores null entries and creates the list on first use, so it also works on beans from the
	 * no-arg constructor.
	 */
	public void addFileInfo(FileInfo fileInfo) {
		if (fileInfo == null) {
			return;
		}
		if (fileList == null) {
			fileList = new ArrayList<FileInfo>();
		}
		fileList.add(fileInfo);
	}

	/**
	 * The user detail and file list are left out, so a round trip through onDecode loses them.
	 */
	public String onEncode() {
		JSONObject mJo = new JSONObject();
		try {
			mJo.put("share_id", share_id);// 群分享id
			mJo.put("icon_path", icon_path);
			mJo.put("meiid", meiid);
			mJo.put("date_added", date_added);
			mJo.put("date_modified", date_modified);
			mJo.put("file_count", file_count);// 文件数量
			mJo.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mJo.toString();
	}

	/**
	 * A string that fails to parse only prints the exception and changes no field. Missing keys
	 * overwrite fields with an empty string or 0.
	 */
	public void onDecode(String data) {
		try {
			JSONObject mJO = new JSONObject(data);
			share_id = mJO.optString("share_id");
			icon_path = mJO.optString("icon_path");
			meiid = mJO.optLong("meiid");
			date_added = mJO.optLong("date_added");
			date_modified = mJO.optLong("date_modified");
			file_count = mJO.optInt("file_count");// 文件数量
			status = mJO.optInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
