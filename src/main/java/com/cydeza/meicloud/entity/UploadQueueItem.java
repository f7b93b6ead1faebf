/*
 * Serializable record of one upload-queue entry, tagged t_app_uploadlist, holding owner IDs, MD5,
 * local, parent and upload paths, file_id, add time, priority, status and a pause flag. _id is the
 * one field marked with MemberTag instead of FieldTag.
 */
package com.cydeza.meicloud.entity;

import com.cydeza.meicloud.annotation.FieldTag;
import com.cydeza.meicloud.annotation.MemberTag;
import com.cydeza.meicloud.annotation.TypeTag;

import java.io.Serializable;

/**
 * 本地存储 - 上传队列中文件信息
 */
@TypeTag(value = "t_app_uploadlist")
public class UploadQueueItem implements Serializable {

	/**
	 * Explicit serialVersionUID; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 6428942585976932012L;

	@MemberTag(value = "_id")
	public long _id; // 本地数据表中ID

	@FieldTag(value = "mei_id")
	public long mei_id;

	@FieldTag(value = "yunbang_sn")
	public String yunbang_sn;

	@FieldTag(value = "md5")
	public String md5;

	@FieldTag(value = "local_path")
	public String local_path;

	@FieldTag(value = "parent_path")
	public String parent_path;

	@FieldTag(value = "upload_path")
	public String upload_path;

	@FieldTag(value = "file_id")
	public String file_id;

	@FieldTag(value = "local_display_upload_path")
	public String local_display_upload_path;

	@FieldTag(value = "date_added")
	public long date_added; // 添加至上传列表时间戳

	/**
	 * upload_prior and upload_status are set to 0 explicitly, the same value Java gives is_pause
	 * by default.
	 */
	@FieldTag(value = "upload_prior")
	public int upload_prior = 0;

	@FieldTag(value = "upload_status")
	public int upload_status = 0;

	@FieldTag(value = "is_pause")
	public int is_pause; // 是否处于暂停上传状态

	public UploadQueueItem() {
	}

}
