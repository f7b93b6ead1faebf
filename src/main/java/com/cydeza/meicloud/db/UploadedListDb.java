/*
 * Keeps a record of uploaded local files in a SQLite database of its own, in table
 * t_app_uploadedHis, with one row per local_path, md5, mei_id and yunbang_sn. getInstance builds
 * one shared object, and its constructor opens or creates the database file, creating the tables
 * when the stored version is 0. Every public method then uses the database field and returns 0
 * when that field is null. The delete methods build SQL text with quoted values and run it as a
 * compiled statement, so they return the number of rows removed.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.constant.StoragePaths;
import com.cydeza.meicloud.entity.UploadedHistory;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.DbSchemaUtil;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.io.File;
import java.util.List;

import org.apache.http.util.TextUtils;

public class UploadedListDb {

	private String tag = "UploadedListDbhelper";
	
	
	 
	/**
	 * Null until initDatabase opens the file; it stays null if initialization throws, because the
	 * constructor only prints the exception, which is why every method checks it first.
	 */
	public SQLiteDatabase database;
	private Context context;
	
	private UploadedListDb() {
		context=MeiApp.appContext;
		try {
			initDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static UploadedListDb instance;
	/**
	 * The class lock and the second null check make two threads that both pass the first check
	 * still create only one instance.
	 */
	public static UploadedListDb getInstance() {
		if (instance == null) {
			synchronized (UploadedListDb.class) {
				if (instance == null) {
					instance=new UploadedListDb();
				}
			}
		}
		return instance;
	}
	
	private void initDatabase() {    //打开或创建数据库upload_list.db
		// The database lives in an upload_list directory directly under
		// StoragePaths.shellCloudDir.
		File shellCloudDirectory = new File(StoragePaths.shellCloudDir + "upload_list");    //目录路径
		Log.d(tag, shellCloudDirectory.getAbsolutePath());
		// If the path is missing or is a plain file, mkdirs is tried; if that fails, whatever
		// holds the path is renamed to upload_list1 and mkdirs runs once more, with its result
		// unchecked.
		if (!shellCloudDirectory.exists() || !shellCloudDirectory.isDirectory()) {   //没有此目录则建立一个新的
			if (!shellCloudDirectory.mkdirs()) {
				File newPath = new File(StoragePaths.shellCloudDir + "upload_list1");
				shellCloudDirectory.renameTo(newPath);
				shellCloudDirectory.mkdirs();
			}
		}
		File f = new File(shellCloudDirectory.getAbsoluteFile(), "upload_list.db");    //建立新的数据库
		// An absolute path is passed, so the file is opened at that location, and
		// MODE_ENABLE_WRITE_AHEAD_LOGGING opens it with write-ahead logging.
		database = context.openOrCreateDatabase(f.getAbsolutePath(), Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
		int db_version_now = database.getVersion();
		int app_version_now = FileUtils.getVersionCode();  //获得应用当前的数据库版本号
		
		Logger.debug(tag, "数据库版本号为:" + db_version_now + "---应用的版本号为:" + app_version_now);
		// Example: a new file reads version 0, so tables are created and the version is set to the
		// app code, say 12; a file at 10 goes through onUpgrade and is set to 12; a file at 12 or
		// higher is left alone.
		if (db_version_now == 0) { 
			//新建的数据库，创建表
			createTables(database);
			database.setVersion(app_version_now);
		} else if (db_version_now < app_version_now) {
			//旧版本的数据库，进行升级
			this.onUpgrade(database, database.getVersion(), app_version_now);
			database.setVersion(app_version_now);
		}
	}
	
	public void createTables(SQLiteDatabase db) {    //建立 上传过的文件数据库
		// Creating the tables also sets KEY_IS_SYNC_UPLOADED_LIST to true in AppPreferences.
		DbSchemaUtil.createTables(db, UploadedHistory.class);
		AppPreferences.getInstance(context).putBoolean("KEY_IS_SYNC_UPLOADED_LIST", true);
	}
	
	/**
	 * Has no body, so an upgrade only raises the stored version and leaves the rows and schema as
	 * they were.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	/** 
	 * 根据mei账户的ID和 存储空间SN值，删除上传记录
	 * @param meiid  mei账户的ID
	 * @param sn	存储空间关联产品SN
	 * @return	删除记录数
	 */
	public  int deleteByMeiidAndSn(long meiid, String sn){
		if (database == null) {
			return 0;
		}
		// meiid is written as a bare number, and every single quote in sn is doubled, so ab'c
		// becomes 'ab''c'. A null sn formats as the text null inside quotes, so only rows whose
		// yunbang_sn is that text would match.
		String strSql=String.format(
				"DELETE FROM t_app_uploadedHis WHERE mei_id=%s AND yunbang_sn='%s'",	
				meiid, //mei账户的ID
				sn == null ? null : sn.replace("'", "''"));//存储空间SN值
		
		SQLiteStatement statement = database.compileStatement(strSql);
		return statement.executeUpdateDelete();
	}
	
	/** 往列表中插入数据
	 * @param meiid   mei账户的ID
	 * @param sn	存储空间关联产品SN
	 * @param localPath	存储路径
	 * @param md5       本地文件的md5码
	 * @return 新记录的行ID
	 */
	public  long insert(long meiid, String sn, String localPath, String md5){
		// Returns 0 without a database; SQLiteDatabase.insert returns -1 when the row cannot be
		// written.
		if (database == null) {
			return 0;
		}
		ContentValues values = new ContentValues();
		
		values.put("local_path", localPath);
		values.put("md5", md5);
		values.put("mei_id", meiid);
		values.put("yunbang_sn", sn);
		
		String table = "t_app_uploadedHis";
		long id = database.insert(table, null, values);
		return id;
	}
	
	/**
	 * 删除指定路径的记录
	 * 
	 * @return 删除记录数
	 */
	public int deleteByLocalPath(String localPath)	{
		if (database == null) {
			return 0;
		}
		if (TextUtils.isEmpty(localPath)) {
			return 0;
		}
		// Doubles each single quote, the same escaping that deleteByMeiidAndSn applies to sn.
		localPath = localPath.replaceAll("'", "''");
		String strSql=String.format(
				"DELETE FROM t_app_uploadedHis WHERE local_path='%s'",
				localPath);
		SQLiteStatement statement = database.compileStatement(strSql);
		return statement.executeUpdateDelete();
	}
	
	/**
	 * 删除多个文件的记录
	 * 
	 * @return 删除记录数
	 */
	public int deleteByLocalPaths(List<String> localPaths)
	{
		if (database == null) {
			return 0;
		}
		
		if (localPaths == null || localPaths.size() == 0){
			return 0;
		}
		
		// Joins each path, passed through DbUtils.escapeSql and wrapped in single quotes, with
		// commas. For paths a and b the statement reads IN ('a','b') when escaping leaves them
		// unchanged, so one statement removes all of them.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < localPaths.size(); i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append("'");
			builder.append(DbUtils.escapeSql(localPaths.get(i)));
			builder.append("'");
		}
		
		String strSql=String.format(
				"DELETE FROM t_app_uploadedHis WHERE local_path IN (%s)",
				builder.toString());
		SQLiteStatement statement = database.compileStatement(strSql);
		return statement.executeUpdateDelete();
	}
}
