/*
 * Defines one SQLite database per user and name prefix for group shared documents. onCreateTables
 * and onUpgradeTables override BaseDbHelper hooks. Creation builds the single t_group_docs table,
 * and upgrading makes no change.
 */
package com.cydeza.meicloud.database;

import android.database.sqlite.SQLiteDatabase;

public class GroupDocsDbHelper extends BaseDbHelper {

	private String TAG = "GroupDocsDbhelper";

	public GroupDocsDbHelper(String dbName) {
		super(dbName);
	}

	/***  获取群文件夹数据库的数据库名 */
	public static String formatDbName(long meiid, String dbPrefix) {
		// Example: meiid 42 with prefix "abc" gives "42_abc_group_docs.db".
		return  String.format("%s_%s_group_docs.db", meiid , dbPrefix);
	}

	@Override
	public void onCreateTables(SQLiteDatabase db) {
		//创建群分享表
		createGroupDocsTable(db);
	}

	@Override
	public void onUpgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**创建群分享表**/
	private void createGroupDocsTable(SQLiteDatabase dbDatabase) {
		StringBuffer sb = new StringBuffer();
		// Uniqueness is on (share_id, file_id) with REPLACE. The same file in two shares gives two
		// rows, while a repeat of the same pair replaces the older row. Unlike t_spacefiles,
		// file_id on its own is not unique here.
		sb.append("CREATE TABLE IF NOT EXISTS ").append("t_group_docs").append(" (")
				.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append("share_id").append(" TEXT DEFAULT(''),")
				.append("meiid").append(" INTEGER DEFAULT(0),")
				.append("file_id").append(" TEXT DEFAULT('') ,")
				.append("yunbang_sn").append(" TEXT DEFAULT('') ,")
				.append("msg_status").append(" INTEGER DEFAULT(0),")
				.append("parent_path").append(" TEXT DEFAULT (''),")
				.append("is_file").append(" INTEGER DEFAULT(0),")
				.append("_data").append(" TEXT DEFAULT (''),")
				.append("thumb_data").append(" TEXT DEFAULT(''),")
				.append("local_path").append(" TEXT DEFAULT(''),")
				.append("device_id").append(" TEXT DEFAULT(''),")
				.append("_display_name").append(" TEXT DEFAULT(''),")
				.append("_size").append(" INTEGER DEFAULT (0),")
				.append("media_type").append(" INTEGER DEFAULT(0),")
				.append("width").append(" INTEGER DEFAULT(0),")
				.append("height").append(" INTEGER DEFAULT(0),")
				.append("latitude").append(" DOUBLE DEFAULT(0),")
				.append("longitude").append(" DOUBLE DEFAULT(0),")
				.append("datetaken").append(" INTEGER DEFAULT(0),")
				.append("orientation").append(" INTEGER DEFAULT(0),")
				.append("yeartaken").append(" INTEGER DEFAULT(0),")
				.append("monthtaken").append(" INTEGER DEFAULT(0),")
				.append("daytaken").append(" INTEGER DEFAULT(0),")
				.append("duration").append(" INTEGER DEFAULT(0),")
				.append("md5").append(" TEXT DEFAULT(''),")
				.append("date_added").append(" INTEGER DEFAULT(0),")
				.append("date_modified").append(" INTEGER DEFAULT(0),")
				.append("file_modified").append(" INTEGER DEFAULT(0),")
				.append("  UNIQUE (").append("share_id").append(",").append("file_id").append(")  ON CONFLICT REPLACE ")
				.append(");");
		dbDatabase.execSQL(sb.toString());
	}
}
