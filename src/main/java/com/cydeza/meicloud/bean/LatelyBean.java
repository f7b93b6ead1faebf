/*
 * Extends FileInfo with recent-activity data: an id, added and modified times, a media flag,
 * device type and action kind.
 */
package com.cydeza.meicloud.bean;

public class LatelyBean extends FileInfo{
	private static final long serialVersionUID = -5451849719368699782L;
	public long lately_id;
	public long lately_dateadded;
	public int is_media_file;
	public int device_type;
	public int action_kind;
	public long lately_datemodified;

}
