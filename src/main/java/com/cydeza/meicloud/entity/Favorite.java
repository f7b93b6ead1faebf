/*
 * Serializable record, tagged t_app_myfavorites, holding favorite_id, mei_id, yunbang_sn and the
 * first-added and last-modified times; each instance field's FieldTag equals its name.
 */
package com.cydeza.meicloud.entity;

import com.cydeza.meicloud.annotation.FieldTag;
import com.cydeza.meicloud.annotation.TypeTag;

import java.io.Serializable;

@TypeTag(value="t_app_myfavorites")
public class Favorite implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@FieldTag(value="favorite_id")
	public String favorite_id;
	
	@FieldTag(value="mei_id")
	public long mei_id;
	
	@FieldTag(value="date_added")
	public long date_added; // 首次加入收藏的时间
	
	@FieldTag(value="date_modified")
	public long date_modified; // 最近一次更新时间
	
	@FieldTag(value="yunbang_sn")
	public String yunbang_sn;
	
}
