/*
 * Keeps the t_app_upload table of upload records. saveUpload inserts one row per Entity3160 with
 * upload_status 4, the value that the count and query methods read back. The delete methods remove
 * rows by priority, by cloud serial or by local path. Most methods limit rows to the uid from
 * SessionManager, so results follow the signed-in user. Statements run on DatabaseHelper.database
 * or on the database field inherited from BaseDao, except queryUploadEntities, which reads through
 * DatabaseManager.getOldDatabase.
 */
package com.cydeza.meicloud.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.BaseDao;
import com.cydeza.meicloud.database.DatabaseHelper;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.entity.UploadTask;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class DeviceCache extends BaseDao<UploadTask> {
	/**
	 * Single shared instance, created on the first getInstance call and reused afterwards.
	 */
	static DeviceCache instance;
	/**
	 * Names twenty-one columns of t_app_upload; it leaves out upload_path, upload_prior and the
	 * two display path columns that saveUpload writes.
	 */
	private String columns = " mei_id,yunbang_sn,file_id,local_path,priority_time,datetaken,yeartaken,monthtaken,daytaken,latitude,longitude,filename,extentname,file_size,deviceid,orientation,md5,duration,mediatype,upload_status,add_time ";

	/**
	 * Private, so instances come only from getInstance.
	 */
	private DeviceCache() {
		super(UploadTask.class);
	}

	public static DeviceCache getInstance() {
		if (instance == null) {
			instance = new DeviceCache();
		}
		return instance;
	}
	/**
	 * add_time and priority_time both take the current wall-clock millis, so ORDER BY add_time
	 * DESC in queryUploadEntities lists the latest saves first. upload_status is fixed at 4, so a
	 * saved row counts at once in countUploaded, countUploadedByPriority and queryUploadEntities.
	 */
	public void saveUpload(Entity3160 localmbkImageBean) {
		ContentValues values = new ContentValues();
		values.put("add_time", System.currentTimeMillis());
		values.put("datetaken", localmbkImageBean.phototime);
		values.put("daytaken", localmbkImageBean.day);
		values.put("deviceid", localmbkImageBean.deviceid);
		values.put("duration", localmbkImageBean.duration);
		values.put("extentname", localmbkImageBean.extenname);
		values.put("file_id", localmbkImageBean.fileid);
		values.put("file_size", localmbkImageBean.filesize);
		values.put("filename", localmbkImageBean.filename);
		values.put("latitude", localmbkImageBean.latitude);
		values.put("local_path", localmbkImageBean.getLocalPath());
		values.put("longitude",localmbkImageBean.longitude);
		values.put("md5", localmbkImageBean.md5);
		values.put("mediatype",localmbkImageBean.mediaType);
		values.put("mei_id",localmbkImageBean.getMeiid());
		values.put("monthtaken", localmbkImageBean.month);
		values.put("orientation", localmbkImageBean.orientation);
		values.put("priority_time", System.currentTimeMillis());
		// A null or zero-length folder_path is stored as an empty string rather than SQL NULL.
		values.put("upload_path", TextUtils.isEmpty(localmbkImageBean.folder_path) ? "" : localmbkImageBean.folder_path);
		values.put("upload_prior", localmbkImageBean.upload_prior);
		values.put("upload_status", 4);
		values.put("yeartaken", localmbkImageBean.year);
		values.put("yunbang_sn", localmbkImageBean.yunbang_sn);
		values.put("display_upload_path", localmbkImageBean.display_path);
		values.put("local_display_upload_path", localmbkImageBean.local_display_path);
		DatabaseHelper.database.insert("t_app_upload", null, values);
	}
	
	public int deleteByYunbangSn(String yunbang_sn) {
		// The uid is formatted into the SQL while the serial is bound as parameter 1;
		// String.valueOf turns a null serial into the text "null", which matches only rows holding
		// that literal string.
		String sql = String.format("DELETE FROM t_app_upload WHERE mei_id=%s AND yunbang_sn=?",SessionManager.getInstance().getUid());
		SQLiteStatement stmt = DatabaseHelper.database.compileStatement(sql);
		stmt.bindString(1, String.valueOf(yunbang_sn));
		return stmt.executeUpdateDelete();
	}
	
	//============================上传模块===================================
	public int deleteByPriority(int flag){
		final long  meiid = SessionManager.getInstance().getUid();
		// A flag of -1 drops the priority filter, so every row of the current user is deleted; any
		// other flag, e.g. 2, adds "AND upload_prior=2".
		String upload_prior = flag==-1 ?"":String.format("AND upload_prior=%s", flag);
		String sql = String.format("DELETE FROM t_app_upload WHERE mei_id=%s %s", meiid,upload_prior);
		SQLiteStatement stmt = DatabaseHelper.database.compileStatement(sql);
		// Returns how many rows were removed.
		return  stmt.executeUpdateDelete();
	}
	public int countUploadedByPriority(int flag) {
		int count = 0;
		final long  meiid = SessionManager.getInstance().getUid();
		String sn = SessionManager.getInstance().getMainSn();
		// Unlike deleteByPriority, -1 gets no special meaning here and matches only rows whose
		// upload_prior is -1; the serial comes from SessionManager's main sn.
		String sql = String.format("SELECT count(file_id) FROM t_app_upload WHERE mei_id=%s AND yunbang_sn=? AND upload_status=4 AND upload_prior=%s", meiid,flag);
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, new String[]{String.valueOf(sn)});
			// An aggregate count always gives one row, and count(file_id) skips rows whose file_id
			// is NULL; any exception leaves count at 0.
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	//统计当前用户已上传的数量，不区分云帮sn
	public int countUploaded(){
		int count = 0;
		final long  meiid = SessionManager.getInstance().getUid();
		// Has no yunbang_sn filter, so rows saved under every serial are counted; an exception
		// returns 0.
		String sql = String.format("SELECT count(file_id) FROM t_app_upload WHERE mei_id=%s  AND upload_status=4 ", meiid);
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	//查询上传表中当前用户已上传的记录，没有记录时返回null
	public List<Entity3160> queryUploadEntities(int flag, int offset, int num){
		String limit = "";
		// A num of 0 means no LIMIT, so all matching rows return; otherwise SQLite's "LIMIT
		// offset,count" applies, e.g. offset 20 and num 10 give the 21st to 30th rows in add_time
		// order.
		if (num != 0) {
			limit = String.format(" LIMIT %s,%s", offset, num);
		}
		String upload_prior = flag==-1 ?"":String.format("AND upload_prior=%s", flag);
		final long  meiid = SessionManager.getInstance().getUid();
		// The selected column order fixes the cursor indexes 0 to 10 read below, so adding or
		// moving a column means shifting those getX calls.
		String sql = String.format("SELECT file_id,upload_path,display_upload_path,local_path,filename,file_size,mediatype,duration,local_display_upload_path," +
				"add_time,yunbang_sn FROM t_app_upload WHERE mei_id=%s AND upload_status=4 %s %s %s", 
				meiid,upload_prior, "ORDER BY add_time DESC ",limit);
		// This local hides the inherited database field, so this query reads from
		// DatabaseManager.getOldDatabase.
		SQLiteDatabase database = DatabaseManager.getOldDatabase();
		// Every returned entity gets this current device id, not the deviceid column stored by
		// saveUpload.
		String deviceId = DeviceUtils.getDeviceId();
		Cursor cursor =null;
		List<Entity3160> list = null;
		try {
			cursor = database.rawQuery(sql, null);
			// Since the list is created only here, an exception from rawQuery also ends in a null
			// return, and callers must check for null.
			if (cursor.getCount()>0) {
				list = new ArrayList<Entity3160>();
			}
			while (cursor.moveToNext()) {
				Entity3160 tempCloud=new Entity3160();
				String fileId = cursor.getString(0);
				String filePath = cursor.getString(1);
				String displayPath = cursor.getString(2);
				String localPath = cursor.getString(3);
				String filename = cursor.getString(4);
				long filesize = cursor.getLong(5);
				int mediatype = cursor.getInt(6);
				long duration = cursor.getLong(7);
				String local_display_upload_path = cursor.getString(8);
				long date_added = cursor.getLong(9);
				String yunbang_sn = cursor.getString(10);
				
				tempCloud.date_added = date_added;
				tempCloud.yunbang_sn = yunbang_sn;
				tempCloud.fileid = fileId;
				
				// The upload_path column (index 1) becomes filepath.
				tempCloud.filepath = filePath;
				// FileUtils.isNewProtocol chooses between the stored upload display path
				// and the local display path.
				tempCloud.display_path  = FileUtils.isNewProtocol()?displayPath:local_display_upload_path;
				tempCloud.localpath = localPath;
				tempCloud.filename = filename;
				tempCloud.filesize = filesize;
				tempCloud.mediaType = mediatype;
				// isSuccess is true for every entity because the query selects only status 4 rows.
				tempCloud.isSuccess = true;
				tempCloud.deviceid = deviceId;
				tempCloud.duration = duration;
				// meiid is the session uid, the same value used in the mei_id filter.
				tempCloud.meiid = meiid;
				list.add(tempCloud);
			}
		}catch (Exception ex) {
			Logger.error("MbkUploadDBManager", "发生了异常:", ex);
			ex.printStackTrace();
		}  finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	/**
	 *  删除上传表相片
	 * 
	 * @param user_id 用户登录id
	 * @param local_path 手机本地地址ID
	 */
	public boolean deleteUploadByPath(long user_id, String local_path , String yunbang_sn) {
		if (!TimeStringUtils.isEmpty(local_path) && !TimeStringUtils.isEmpty(yunbang_sn)) {
			// Both strings are passed through DbUtils.escapeSql and quoted into the SQL text
			// instead of being bound.
			String sql = String.format("DELETE FROM t_app_upload WHERE mei_id=%s AND local_path='%s' AND yunbang_sn='%s'", user_id,
					DbUtils.escapeSql(local_path), DbUtils.escapeSql(yunbang_sn));
			Logger.debug("MbkUploadDBManager", "删除的sql语句为:" + sql);
			SQLiteStatement stmt = database.compileStatement(sql);
			return stmt.executeUpdateDelete() > 0;
		}
		return false;
	}
}
