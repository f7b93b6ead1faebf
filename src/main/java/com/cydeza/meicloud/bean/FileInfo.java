/*
 * Describes one file or folder with its identity, paths, media metadata, shooting date, favorite
 * and share flags, plus UI state for selection and transfer progress. It is a Parcelable for
 * passing between components and a MultiItemEntity whose getItemType returns itemType, so a
 * multi-type list adapter can pick a layout per row. Identity rests on fileid alone, since equals
 * and hashCode both use only that field.
 */
package com.cydeza.meicloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.cydeza.meicloud.constant.DeviceUtils;

import java.util.Objects;

/**
 * 注释描述：文件相关属性
 */

public class FileInfo implements Parcelable, MultiItemEntity {

    /**
     * primary key  id
     */
    public String fileid;
    /**
     * 个人ID。
     */
    public long meiid;
    /**
     * 云棒sn。
     */
    public String yunbang_sn;
    /**
     * 分享id
     */
    public String share_id;
    /**
     * 父目录id
     */
    public String parentfolderid;
    /**
     * 父目录路径
     */
    public String parentPath;
    /**
     * 设备id
     */
    public String deviceid = DeviceUtils.getDeviceId();
    /**
     * 文件路径。
     */
    public String filepath;
    /**
     * 显示文件路径
     */
    public String displayPath;
    /**
     * 文件名称。
     */
    public String filename;
    /**
     * 文件拓展名称
     */
    public String extendname;
    /**
     * 删除标记位0 可用 1不可用（删除）
     */
    public int isavailable;
    /**
     * 媒体数据类型，1=图片，2=视 频，3=音频。
     */
    public int mediatype;
    /**
     * 不同格式 缩略图路径
     */
    public String thumbpath;
    /**
     * 文件大小。
     */
    public long filesize;
    /**
     * 文件创建时间，为Last modified time of each file。
     */
    public long dateadded;
    /**
     * 数据更新时间。
     */
    public long datemodified;
    /**
     * 获取照片方向(角度)。
     */
    public int orientation;
    /**
     * 文件最后修改时间。
     */
    public long file_modified;
    /**
     * 存储indent ID。
     */
    public String storageid;
    /**
     * 是否已收藏
     */
    public boolean alreadyCollect;
    /**
     * 是否是文件夹0：文件1：文件夹。
     */
    public int is_file;
    /**
     * 文件MD5。
     */
    public String md5;
    /**
     * 宽。
     */
    public int width;
    /**
     * 高。
     */
    public int height;
    /**
     * 视频时长（毫秒）。
     */
    public long duration;
    /**
     * 拍摄日期，为用户选择日期，备用字段,当前插入时间。
     */
    public long datetaken;
    /**
     * 媒体数据改变标志位 右上角角标： 枚举：1：新增，2：新收藏，3：被分享，4改名，绿，蓝，红
     */
    public int new_change;
    /**
     * 照片经度。
     */
    public double longitude;
    /**
     * 照片纬度。
     */
    public double latitude;
    /**
     * 本地路径
     */
    public String localpath;
    /**
     * 拍摄年份
     */
    public int year;
    /**
     * 拍摄月份
     */
    public int month;
    /**
     * 拍摄当天
     */
    public int day;
    /**
     * 日期显示
     */
    public String dateShowInfo;

    // =================================================

    /**
     * 是否选中
     */
    public boolean isCheck;
    /**
     * 传输成功
     */
    public boolean isSuccess;
    /**
     * 上传or下载进度
     */
    public long transmitSize;
    /**
     * 标识分享是否是文件,false 是 true 不是
     */
    public boolean isFileShare;
    /**
     *   0 全 1 备份
     */
    public int sync_status;
    /**
     *  0 正常 1 转
     */
    public int msg_status;

   //=====================最上层文件夹视图增加项============================
   /**
    * item 默认项目类型  0 本地备份 1 1T  2 分享给我的 3 照片 4 视频
    */
    public int itemType;
    // =================================================

    //节日相册数量
    public int photoCount;

    public int VideoCount;

    /**
     * Every new instance, including one built here, gets deviceid from DeviceUtils.getDeviceId()
     * through the field initializer.
     */
    public FileInfo() {
    }


    /**
     * Reads every field, grouped by type, in the exact sequence writeToParcel writes them; both
     * lists must change together, since one missing or extra read shifts all later values, for
     * example width would be taken from the bytes of is_file.
     */
    protected FileInfo(Parcel in) {
        yunbang_sn = in.readString();
        fileid = in.readString();
        share_id = in.readString();
        parentPath = in.readString();
        parentfolderid = in.readString();
        thumbpath = in.readString();
        filepath = in.readString();
        displayPath = in.readString();
        storageid = in.readString();
        localpath = in.readString();
        // The value read here replaces the one the field initializer set, so the sender's device
        // id survives the trip.
        deviceid = in.readString();
        filename = in.readString();
        extendname = in.readString();
        md5 = in.readString();
        mediatype = in.readInt();
        is_file = in.readInt();
        width = in.readInt();
        height = in.readInt();
        orientation = in.readInt();
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
        isavailable = in.readInt();
        new_change = in.readInt();
        longitude = in.readDouble();
        latitude = in.readDouble();
        meiid = in.readLong();
        datetaken = in.readLong();
        duration = in.readLong();
        filesize = in.readLong();
        dateadded = in.readLong();
        datemodified = in.readLong();
        file_modified = in.readLong();
        transmitSize = in.readLong();
        sync_status = in.readInt();
        msg_status = in.readInt();
        dateShowInfo = in.readString();
        // Booleans travel as single bytes, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        isCheck = in.readByte() != 0;
        isSuccess = in.readByte() != 0;
        alreadyCollect = in.readByte() != 0;
        isFileShare = in.readByte() != 0;
        itemType = in.readInt();
        photoCount = in.readInt();
        VideoCount = in.readInt();
    }

    /**
     * Used by the framework to rebuild a FileInfo from a parcel and to allocate typed arrays of
     * it.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must keep the same field order and types as the Parcel constructor; the four booleans are
     * written as bytes ahead of itemType, photoCount and VideoCount, which close the parcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(yunbang_sn);
        parcel.writeString(fileid);
        parcel.writeString(share_id);
        parcel.writeString(parentPath);
        parcel.writeString(parentfolderid);
        parcel.writeString(thumbpath);
        parcel.writeString(filepath);
        parcel.writeString(displayPath);
        parcel.writeString(storageid);
        parcel.writeString(localpath);
        parcel.writeString(deviceid);
        parcel.writeString(filename);
        parcel.writeString(extendname);
        parcel.writeString(md5);
        parcel.writeInt(mediatype);
        parcel.writeInt(is_file);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(orientation);
        parcel.writeInt(year);
        parcel.writeInt(month);
        parcel.writeInt(day);
        parcel.writeInt(isavailable);
        parcel.writeInt(new_change);
        parcel.writeDouble(longitude);
        parcel.writeDouble(latitude);
        parcel.writeLong(meiid);
        parcel.writeLong(datetaken);
        parcel.writeLong(duration);
        parcel.writeLong(filesize);
        parcel.writeLong(dateadded);
        parcel.writeLong(datemodified);
        parcel.writeLong(file_modified);
        parcel.writeLong(transmitSize);
        parcel.writeInt(sync_status);
        parcel.writeInt(msg_status);
        parcel.writeString(dateShowInfo);
        parcel.writeByte((byte) (isCheck ? 1 : 0));
        parcel.writeByte((byte) (isSuccess ? 1 : 0));
        parcel.writeByte((byte) (alreadyCollect ? 1 : 0));
        parcel.writeByte((byte) (isFileShare ? 1 : 0));
        parcel.writeInt(itemType);
        parcel.writeInt(photoCount);
        parcel.writeInt(VideoCount);
    }
    
	/**
	 * The multi-type adapter calls this to choose a row layout; it returns itemType, whose
	 * documented values run from 0 for local backup to 4 for video.
	 */
	@Override
	public int getItemType() {
		return itemType;
	}

	/**
	 * Changes only the layout key; identity through fileid is untouched.
	 */
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	/**
	 * Two entries are equal when their classes match exactly and their fileid values are equal,
	 * with Objects.equals treating two null ids as equal; paths, names and UI state are ignored,
	 * so list lookups and removals find a file by id even after its selection or progress changes.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// getClass is used rather than instanceof, so a FavoriteInfo never equals a FileInfo with
		// the same fileid.
		if (o == null || getClass() != o.getClass())
			return false;
		FileInfo fileInfo = (FileInfo) o;
		return Objects.equals(fileid, fileInfo.fileid);
	}

	/**
	 * Hashes fileid alone to stay consistent with equals; Objects.hash wraps it in an array, so a
	 * null fileid hashes to 31 rather than 0.
	 */
	@Override
	public int hashCode() {

		return Objects.hash(fileid);
	}

	/**
	 * Prints only the shooting year, month and day inside braces; no other field appears.
	 */
	@Override
	public String toString() {
		return "FileInfo{" +
				"year=" + year +
				", month=" + month +
				", day=" + day +
				'}';
	}
}
