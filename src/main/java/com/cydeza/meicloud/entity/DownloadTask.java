/*
 * Serializable record of one download entry, tagged t_app_download, holding the file's name, size,
 * parent folder, path, type and media details together with a save path, status and pause flags,
 * an offset and timestamps. The fields are public and hold no logic, and each instance field's
 * FieldTag equals its name.
 */
package com.cydeza.meicloud.entity;

import com.cydeza.meicloud.annotation.FieldTag;
import com.cydeza.meicloud.annotation.TypeTag;

import java.io.Serializable;

/**
 * 下载任务实体
 */
@TypeTag(value = "t_app_download")
public class DownloadTask implements Serializable {

	/**
	 * Fixed at 1L so serialized copies stay readable after compatible changes; changing it makes
	 * stored copies fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	@FieldTag(value = "filename")
	public String filename;

	@FieldTag(value = "filesize")
	public long filesize;

	@FieldTag(value = "parentfolderid")
	public String parentfolderid;

	@FieldTag(value = "filepath")
	public String filepath;

	@FieldTag(value = "filetype")
	public int filetype;

	@FieldTag(value = "extendname")
	public String extendname;

	/**
	 * The tag reads meidiatype, spelled like this field rather than like mediatype in LocalFile;
	 * renaming the field alone leaves the tag value unchanged.
	 */
	@FieldTag(value = "meidiatype")
	public int meidiatype;

	@FieldTag(value = "duration")
	public long duration;

	@FieldTag(value = "orientation")
	public int orientation;

	@FieldTag(value = "file_id")
	public String file_id;

	@FieldTag(value = "mei_id")
	public long mei_id;

	@FieldTag(value = "savepath")
	public String savepath;

	@FieldTag(value = "download_status")
	public int download_status;

	@FieldTag(value = "offset")
	public long offset;

	@FieldTag(value = "priority_time")
	public long priority_time;

	@FieldTag(value = "add_time")
	public long add_time;

	@FieldTag(value = "is_download")
	public int is_download;

	@FieldTag(value = "is_pause")
	public int is_pause;

	@FieldTag(value = "yunbang_sn")
	public String yunbang_sn;

}
