/*
 * Stores and reads download records in t_app_download through the database held by the BaseDao
 * parent, each record keyed by mei_id, yunbang_sn, file_id and savepath. A DownloadBean enters
 * through insertDownload, later changes go through markDownloaded and updatePauseFlag, and rows
 * come back through cursorToDownload, which reads columns by position in the order of the columns
 * field. A download_status of 4 marks a finished download: queryDownloadTasks, countDownloaded and
 * the per-user deletes split rows on it. Several methods limit rows to the uid and main serial
 * that SessionManager holds at call time.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.BaseDao;
import com.cydeza.meicloud.entity.DownloadTask;
import com.cydeza.meicloud.util.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao extends BaseDao<DownloadTask>{
	
	private String tableName = "t_app_download";
	/**
	 * Order matters: cursorToDownload reads these columns by index, so any reorder or added column
	 * here must be mirrored there.
	 */
	private String columns = "mei_id,yunbang_sn,add_time,download_status,duration,file_id,filename,filepath,filesize,is_pause,meidiatype,savepath,orientation,is_download";
	
	static DownloadDao instance;

	private DownloadDao() {
		super(DownloadTask.class);
	}
	
	/**
	 * Created on the first call and returned on every later call.
	 */
	public static DownloadDao getInstance() {
		if (instance == null) {
			instance = new DownloadDao();
		}
		
		return instance;
	}
	public boolean deleteDownload(DownloadBean downloadItem){
		if(downloadItem == null){
			return false;
		}else{
			long Uid = downloadItem.mei_id;
			String main_sn = downloadItem.yunbang_sn;
			String file_id = downloadItem.file_id;
			String savepath = downloadItem.savepath;
			// mei_id is formatted into the text as a number while the three string keys are bound;
			// a null key binds NULL, which never satisfies = in SQL, so such an item deletes
			// nothing and the method returns false.
			String sql = String.format("DELETE FROM t_app_download WHERE mei_id=%s AND yunbang_sn=? AND file_id=? AND savepath=?",Uid);
			SQLiteStatement statement = database.compileStatement(sql);
			bindText(statement, 1, main_sn);
			bindText(statement, 2, file_id);
			bindText(statement, 3, savepath);
			if(statement.executeUpdateDelete()>0){
				return true;
			}else{
				return false;
			}
		}
		
	}
	
	/**
	 * Sets download_status to 4 and add_time to the current time for the row matching all four
	 * keys, returning the number of rows changed. Because add_time is overwritten, the finished
	 * list from queryDownloadTasks, sorted by add_time descending, shows the most recently
	 * completed download first.
	 */
	public int markDownloaded(DownloadBean downloadItem) {
		// 更新状态
		String sql = String.format(
				"UPDATE t_app_download SET download_status=%s,add_time=%s WHERE file_id=? AND mei_id=%s AND yunbang_sn=? AND savepath=?",
				4, System.currentTimeMillis(), downloadItem.mei_id);
		SQLiteStatement statement = database.compileStatement(sql);
		bindText(statement, 1, downloadItem.file_id);
		bindText(statement, 2, downloadItem.yunbang_sn);
		bindText(statement, 3, downloadItem.savepath);
		return statement.executeUpdateDelete();
	}

	/**
	 * Routes null to bindNull, since bindString rejects a null value.
	 */
	private static void bindText(SQLiteStatement statement, int index, String value) {
		if (value == null) {
			statement.bindNull(index);
		} else {
			statement.bindString(index, value);
		}
	}
	
	public int insertDownload(DownloadBean downloadItem) {
		// Rejects an item missing any key field (mei_id must be positive) and returns 0 without
		// touching the table.
		if(downloadItem==null
				||downloadItem.mei_id <=0
				||TextUtils.isEmpty(downloadItem.yunbang_sn)
				||TextUtils.isEmpty(downloadItem.savepath)
				||TextUtils.isEmpty(downloadItem.file_id)){
			return 0;
		}
		ContentValues args = toContentValues(downloadItem);
		// insert returns the new row id or -1 on failure, folded here into 1 or 0.
		return (database.insert(tableName, null, args) > 0) ? 1 : 0;
	}
	/**
	 * 将DownloadBean对象转换成ContentValue数据，注意没有做参数有效性判断
	 * 
	 * @param downloadItem
	 *            文件下载对象
	 * @return ContentValue
	 */
	private ContentValues toContentValues(DownloadBean downloadItem) {
		// Writes 13 of the 14 columns listed in columns; orientation is not set here, so a new row
		// takes the table's own value for it.
		ContentValues values = new ContentValues();
		values.put("mei_id", downloadItem.mei_id);
		values.put("yunbang_sn", downloadItem.yunbang_sn);
		values.put("add_time", downloadItem.add_time);
		values.put("download_status", downloadItem.download_status);
		values.put("duration", downloadItem.duration);
		values.put("file_id", downloadItem.file_id);
		values.put("filename", downloadItem.filename);
		values.put("filepath", downloadItem.filepath);
		values.put("filesize", downloadItem.filesize);
		// The boolean pause flag is stored as 1 or 0; cursorToDownload reads only 1 back as true.
		values.put("is_pause", (downloadItem.isPauseed)?1:0);
		values.put("meidiatype", downloadItem.mediatype);
		values.put("savepath", downloadItem.savepath);
		values.put("is_download",downloadItem.is_download);
		return values;
	}
	
	private ContentValues putDownloadPasued(DownloadBean downloadItem) {
		ContentValues values = new ContentValues();
		values.put("is_pause", (downloadItem.isPauseed)?1:0);
		return values;
	}
	/**
	 * Sets is_pause on every row of the current uid, across all serials, and returns the count
	 * changed.
	 */
	public int updatePausedForUser( int isPauseed) {
		long meid = SessionManager.getInstance().getUid();
		//更新状态
		ContentValues values = new ContentValues();
		values.put("is_pause", isPauseed);
		//更新条件
		String whereSql = String.format("mei_id=%s ", meid);
		int updatedCount = database.update(tableName, values, whereSql, null);
		return updatedCount;
	}
	/**
	 * 查询真个下载状态列表
	 * 
	 * @param start
	 *            开始索引
	 * @param length
	 *            读取数量
	 * @return
	 */
	public List<DownloadBean> queryDownloadTasks(boolean success, int start, int length) {
		String sql = "";
		String limitJuzu = DbUtils.buildLimitClause(start, length);
		// Example: success=true gives WHERE mei_id=<uid> AND download_status=4 ORDER BY add_time
		// DESC plus the limit clause, newest finished first; false gives the unfinished rows
		// oldest first.
		String whereStr = success ? "download_status=4" : "download_status!=4" ;
		String orderBy = success?"DESC":"ASC";//下载成功的按下载时间降序排列
		sql = String.format("SELECT %s FROM %s WHERE mei_id=%s AND %s ORDER BY add_time %s %s",columns,tableName,SessionManager.getInstance().getUid(),whereStr,orderBy,limitJuzu);

		Cursor cursor = null;
		List<DownloadBean> downloadList = new ArrayList<DownloadBean>();
		// Any exception is printed and the rows read so far are returned, so callers get a list,
		// possibly empty, never null.
		try {
			cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				downloadList.add(cursorToDownload(cursor));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloadList;
	}
	public int countDownloaded(){
		int num = 0;
		String sql = "";
		sql = String.format("SELECT count(mei_id) FROM %s WHERE mei_id=%s AND download_status=4 ",tableName,SessionManager.getInstance().getUid());
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, null);
			// Returns the count from the single result row; the trailing return 0 covers a failed
			// query.
			while (cursor.moveToNext()) {
				num = cursor.getInt(0);
				return num;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}
	/**
	 * 将游标转换成DownloadBean对象
	 * 
	 * @param cursor
	 *            游标
	 * @return DownloadBean
	 */
	private DownloadBean cursorToDownload(Cursor cursor) {
		DownloadBean downloadinfo = new DownloadBean();
		// index advances once per read, so this sequence must follow the order of the columns
		// field.
		int index = 0;
		downloadinfo.mei_id = cursor.getLong(index++); //"mei_id";
		downloadinfo.yunbang_sn = cursor.getString(index++); //"yunbang_sn";
		downloadinfo.add_time = cursor.getLong(index++);// "add_time";
		downloadinfo.download_status = cursor.getInt(index++);//"download_status";
		downloadinfo.duration = cursor.getLong(index++); //"duration";
		downloadinfo.file_id = cursor.getString(index++); //"file_id";
		downloadinfo.filename = cursor.getString(index++);// "filename";
		downloadinfo.filepath = cursor.getString(index++);//"filepath";
		downloadinfo.filesize = cursor.getLong(index++);//"filesize";
		downloadinfo.isPauseed = cursor.getInt(index++)==1?true:false;//"is_pause";
		downloadinfo.mediatype = cursor.getInt(index++); //"meidiatype";
		downloadinfo.savepath = cursor.getString(index++);//"savepath";
		downloadinfo.orientation = cursor.getInt(index++); //"orientation";
		downloadinfo.is_download = cursor.getInt(index++);  //"is_download";
		downloadinfo.isSuccess = (downloadinfo.download_status == 4)?true:false; //下载成功标志
		return downloadinfo;
	}
	public int updatePauseFlag(DownloadBean downloadItem){
		long mei_id = downloadItem.mei_id;
		String yunbang_sn = downloadItem.yunbang_sn;
		String file_id = downloadItem.file_id;
		String savepath = downloadItem.savepath;
		// Only is_pause is written; the four key fields select the row.
		ContentValues values = putDownloadPasued(downloadItem);
		String whereSql = String.format("mei_id=%s AND yunbang_sn=? AND file_id=? AND savepath=?", mei_id);
		int updatedCount = database.update(tableName, values, whereSql, new String[]{yunbang_sn, file_id, savepath});
		return updatedCount;
	}
	
	public int deleteDownloadedForUser(){
		long uid = SessionManager.getInstance().getUid();
		String bindedSN = SessionManager.getInstance().getMainSn();
		// Removes only finished rows of the current uid under the current main serial.
		String sql = String.format("DELETE FROM t_app_download WHERE mei_id=%s AND yunbang_sn=? AND download_status = 4", uid);
		SQLiteStatement statement = database.compileStatement(sql);
		bindText(statement, 1, bindedSN);
		return statement.executeUpdateDelete();
	}
	public int deleteUnfinishedForUser(){
		long uid = SessionManager.getInstance().getUid();
		// Unlike deleteDownloadedForUser, no serial limits this: unfinished rows of the uid under
		// any serial are removed.
		String sql = String.format("DELETE FROM t_app_download WHERE mei_id=%s  AND download_status != 4", uid);
		SQLiteStatement statement = database.compileStatement(sql);
		return statement.executeUpdateDelete();
	}
	public String querySavePath(Context context,String fileId){
		String sql = "";
		// Not limited to a user: the newest finished row with is_download=1 for this file id wins,
		// and null is returned when none matches or the query fails.
		sql = "SELECT savepath FROM t_app_download WHERE file_id =? AND download_status=4 AND is_download=1 ORDER BY add_time DESC limit 0,1";
		Cursor cursor = null;
		String savepath = null;
		try {
			cursor = database.rawQuery(sql, new String[]{fileId});
			while (cursor.moveToNext()) {
				savepath = cursor.getString(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return savepath;
	}
}
