/*
 * Serializable record, tagged t_app_album_files, that links a file_id to an album_id with added
 * and modified times and an isavailable flag; each instance field's FieldTag equals its name.
 */
package com.cydeza.meicloud.entity;

import com.cydeza.meicloud.annotation.FieldTag;
import com.cydeza.meicloud.annotation.TypeTag;

import java.io.Serializable;

/**
 * 相册包含的文件实体
 */
@TypeTag(value="t_app_album_files")
public class AlbumFile implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@FieldTag(value="file_id")
	public String file_id;
	
	@FieldTag(value="album_id")
	public String album_id;
	
	@FieldTag(value="date_added")
	public long date_added; // 加入相册的时间
	
	@FieldTag(value="date_modified")
	public long date_modified; // 最后更新时间
	
	@FieldTag(value="isavailable")
	public int isavailable;

}
