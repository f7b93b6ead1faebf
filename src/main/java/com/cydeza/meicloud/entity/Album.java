/*
 * Plain serializable record for an album, tagged t_app_albums, whose public fields hold no logic;
 * each tagged field's FieldTag value equals the field's own name.
 */
package com.cydeza.meicloud.entity;

import com.cydeza.meicloud.annotation.FieldTag;
import com.cydeza.meicloud.annotation.TypeTag;

import java.io.Serializable;

@TypeTag(value="t_app_albums")
public class Album implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@FieldTag(value="album_id")
	public String album_id;
	
	@FieldTag(value="name")
	public String name; //相册 名称
	
	@FieldTag(value="date_added")
	public long date_added; // 该相册创建时间
	
	@FieldTag(value="date_modified")
	public long date_modified; // 最后更新时间
	
	@FieldTag(value="total_nums")
	public int total_nums; // 该相册内文件总数
	
	@FieldTag(value="yunbang_sn")
	public String yunbang_sn;
	
	@FieldTag(value="mei_id")
	public long mei_id;

	@FieldTag(value="album_kind")
	public int album_kind;
	
	/**
	 * album_logo and file_id carry no FieldTag, unlike every other instance field here.
	 */
	public String album_logo;
	
	public String file_id;

}
