/*
 * Album summary that can travel through Android Parcels. writeToParcel writes the seven fields in
 * a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order. All fields are public. Only some have getters and setters, so albumCount and
 * firstFileInfo are used directly.
 */
package com.cydeza.meicloud.protocol.bmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeza.meicloud.bean.FileInfo;

public class AlbumListEntity implements Parcelable{
    /*定义parcel对象*/
    public static final Parcelable.Creator<AlbumListEntity> CREATOR = new Creator<AlbumListEntity>() {
        // Android calls this to rebuild single instances and arrays when unparceling; it delegates
        // to the Parcel constructor.
        @Override
        public AlbumListEntity createFromParcel(Parcel source) {
            return new AlbumListEntity(source);
        }

        @Override
        public AlbumListEntity[] newArray(int size) {
            return new AlbumListEntity[size];
        }
    };
	public long meiid;
	public long date_added;
	public long date_modified;
	public String albumid;
	public String name;
	public int albumCount;
	public FileInfo firstFileInfo;

	/**
	 * AlbumListEntity的构造方法
	 */
	public AlbumListEntity(){}

    /**
     * AlbumListEntity的构造方法
     * @param source 序列化流
     */
    public AlbumListEntity(Parcel source){
        // Reads must keep the exact order and types used by writeToParcel. A new field has to go
        // at the same position in both methods, or every later value is read from the wrong place.
        meiid = source.readLong();
        date_added = source.readLong();
        date_modified = source.readLong();
        albumid = source.readString();
        name = source.readString();
        albumCount = source.readInt();
        // The FileInfo class loader is needed to rebuild the nested parcelable; a null written by
        // writeParcelable is read back as null.
        firstFileInfo = source.readParcelable(FileInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * 写出对象的数据,序列化
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(meiid);
        dest.writeLong(date_added);
        dest.writeLong(date_modified);
        dest.writeString(albumid);
        dest.writeString(name);
        dest.writeInt(albumCount);
        dest.writeParcelable(firstFileInfo, 0);
    }

	public long getMeiid() {
		return meiid;
	}
	public void setMeiid(long meiid) {
		this.meiid = meiid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAlbumid() {
		return albumid;
	}
	public void setAlbumid(String albumid) {
		this.albumid = albumid;
	}
	public long getDate_added() {
		return date_added;
	}
	public void setDate_added(long date_added) {
		this.date_added = date_added;
	}
	public long getDate_modified() {
		return date_modified;
	}
	public void setDate_modified(long date_modified) {
		this.date_modified = date_modified;
	}
	
}
