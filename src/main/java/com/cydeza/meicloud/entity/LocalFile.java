/*
 * Serializable record of a local file, tagged t_app_local_files: its name, parent path, size,
 * device ID, capture date as year, month and day parts and as a timestamp, extension, media type,
 * orientation, duration, coordinates, MD5 and local path. Each instance field's FieldTag equals
 * its name.
 */
package com.cydeza.meicloud.entity;

import com.cydeza.meicloud.annotation.FieldTag;
import com.cydeza.meicloud.annotation.TypeTag;

import java.io.Serializable;

/**
 * 本地文件实体类
 */
@TypeTag(value = "t_app_local_files")
public class LocalFile implements Serializable {

	private static final long serialVersionUID = 1L;

	@FieldTag(value = "file_id")
	public String file_id;

	@FieldTag(value = "filename")
	public String filename; // 文件名

	@FieldTag(value = "parent_path")
	public String parent_path; // 父目录

	@FieldTag(value = "file_size")
	public long file_size; // 文件大小

	@FieldTag(value = "deviceid")
	public String deviceid; // 设备ID

	/**
	 * yeartaken, monthtaken and daytaken repeat parts of datetaken, and nothing here keeps the two
	 * forms in agreement, so whoever fills the record must set both.
	 */
	@FieldTag(value = "yeartaken")
	public int yeartaken; // 拍摄年份

	@FieldTag(value = "monthtaken")
	public int monthtaken; // 拍摄月

	@FieldTag(value = "daytaken")
	public int daytaken; // 拍摄日

	@FieldTag(value = "datetaken")
	public long datetaken; // 拍摄时间戳

	@FieldTag(value = "extentname")
	public String extentname; // 文件扩展名

	@FieldTag(value = "mediatype")
	public int mediatype; // 媒体类型

	@FieldTag(value = "orientation")
	public int orientation; // 图片方向

	@FieldTag(value = "duration")
	public long duration; // 视/音频时长

	/**
	 * Unset coordinates default to 0.0, which is also a valid position.
	 */
	@FieldTag(value = "longitude")
	public double longitude; // 经度

	@FieldTag(value = "latitude")
	public double latitude; // 纬度

	@FieldTag(value = "md5")
	public String md5; // 文件md5

	@FieldTag(value = "local_path")
	public String local_path; // 本地路径

}
