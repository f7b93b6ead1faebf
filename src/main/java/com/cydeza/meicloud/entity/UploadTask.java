/*
 * Serializable record tagged t_app_upload that combines a file's local metadata (name, size, MD5,
 * device, capture timestamp and its year, month and day parts, extension, media type, orientation,
 * duration, coordinates) with upload data: add and priority times, priority, status, upload path,
 * two display paths and file_id. Each instance field's FieldTag equals its name.
 */
package com.cydeza.meicloud.entity;

import com.cydeza.meicloud.annotation.FieldTag;
import com.cydeza.meicloud.annotation.TypeTag;

import java.io.Serializable;

@TypeTag(value = "t_app_upload")
public class UploadTask implements Serializable {

	/**
	 * Fixed at 1L; changing it makes previously serialized copies fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	@FieldTag(value = "filename")
	public String filename;

	@FieldTag(value = "file_size")
	public long file_size;

	@FieldTag(value = "add_time")
	public long add_time;

	@FieldTag(value = "priority_time")
	public long priority_time;

	@FieldTag(value = "yunbang_sn")
	public String yunbang_sn;

	@FieldTag(value = "mei_id")
	public long mei_id;

	@FieldTag(value = "local_path")
	public String local_path;

	@FieldTag(value = "md5")
	public String md5;

	@FieldTag(value = "deviceid")
	public String deviceid;

	@FieldTag(value = "yeartaken")
	public int yeartaken;

	@FieldTag(value = "monthtaken")
	public int monthtaken;

	@FieldTag(value = "daytaken")
	public int daytaken;

	/**
	 * Unlike UploadQueueItem, upload_prior and upload_status have no initializer here, but Java
	 * still starts them at 0.
	 */
	@FieldTag(value = "upload_prior")
	public int upload_prior;

	@FieldTag(value = "upload_status")
	public int upload_status;

	@FieldTag(value = "datetaken")
	public long datetaken;

	@FieldTag(value = "extentname")
	public String extentname;

	@FieldTag(value = "mediatype")
	public int mediatype;

	@FieldTag(value = "orientation")
	public int orientation;

	@FieldTag(value = "duration")
	public long duration;

	@FieldTag(value = "longitude")
	public double longitude;

	@FieldTag(value = "latitude")
	public double latitude;

	@FieldTag(value = "upload_path")
	public String upload_path;

	@FieldTag(value = "display_upload_path")
	public String display_upload_path;

	@FieldTag(value = "local_display_upload_path")
	public String local_display_upload_path;

	@FieldTag(value = "file_id")
	public String file_id;

}
