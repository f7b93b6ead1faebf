/*
 * Keeps the current user's favorites in t_app_myfavorites, where each row links a favorite_id to a
 * file_id in t_spacefiles and is limited by the uid and main serial that SessionManager holds at
 * call time. Reads join the two tables, so a favorite only appears, and is only counted, when its
 * file row exists. addFavorites and removeFavorites first push a collected flag of 1 or 0 to
 * SpaceFilesDbManager and FileShareDbManager with a quoted id list and then write the favorites
 * table, while insertFavorites writes favorite rows and then hands the full file data to
 * SpaceFilesDbManager.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cydeza.meicloud.bean.FavoriteInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.BaseDao;
import com.cydeza.meicloud.entity.Favorite;
import com.cydeza.meicloud.util.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDao extends BaseDao<Favorite>{
	static FavoriteDao instance;
	
	private FavoriteDao() {
		super(Favorite.class);
	}
	
	/**
	 * Created on the first call and returned on every later call.
	 */
	public static FavoriteDao getInstance() {
		if (instance == null) {
			instance = new FavoriteDao();
		}
		
		return instance;
	}
	
	
	
	public void deleteAllForUser( ) {
		long uid = SessionManager.getInstance().getUid();
		String mainSn = SessionManager.getInstance().getMainSn();
		
		String sql = "delete from t_app_myfavorites where mei_id=? and yunbang_sn=?";
		
		// The uid is turned into text so both values travel in the string parameter array of
		// dao.execute; only rows of the current serial are deleted.
		String[] params = {""+uid,mainSn};
		
		dao.execute(sql, params);
	}
	private Cursor queryJoinedCursor(int start, int length) {
		String limitJuzu = DbUtils.buildLimitClause(start, length);
		long uid = SessionManager.getInstance().getUid();
		String mainSn = SessionManager.getInstance().getMainSn();

		// The favorite's own timestamps are aliased so they do not clash with the date_added and
		// date_modified that B.* brings from the file row; rows come newest favorite first,
		// followed by the limit clause from buildLimitClause.
		String sql = String.format(
				"SELECT A.date_added AS favorite_date_added,A.date_modified AS favorite_date_modified,B.* FROM t_app_myfavorites AS A JOIN t_spacefiles AS B ON A.favorite_id=B.file_id WHERE a.mei_id=%s AND a.yunbang_sn=? ORDER BY a.date_added DESC %s",
				uid, limitJuzu);
		
		return database.rawQuery(sql,new String[]{mainSn});
	}
	public int countFavorites(){
		int count = 0;
		long uid = SessionManager.getInstance().getUid();
		String mainSn = SessionManager.getInstance().getMainSn();
		// Counts joined rows rather than favorites rows, matching what queryFavorites can return;
		// a favorite with no t_spacefiles row is not counted.
		String sql = String.format(
				"SELECT count(B._id) FROM t_app_myfavorites AS A JOIN t_spacefiles AS B ON A.favorite_id=B.file_id WHERE a.mei_id=%s AND a.yunbang_sn=? ",
				uid);
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql,new String[]{mainSn});
			if(cursor.moveToNext()){
				count = cursor.getInt(0);
			}
			// 0 is returned when the query yields no row or throws.
			return count;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return 0;
	}
	/**
	 * Returns raw favorites rows with no join and no ordering; the caller owns the cursor and must
	 * close it.
	 */
	public  Cursor queryFavoriteCursor(int start, int length) {
		String limitJuzu = DbUtils.buildLimitClause(start, length);
		long uid = SessionManager.getInstance().getUid();
		String mainSn = SessionManager.getInstance().getMainSn();
		String sql = String.format("SELECT * FROM t_app_myfavorites WHERE mei_id=%s AND yunbang_sn=? %s",uid,limitJuzu);
		return database.rawQuery(sql, new String[]{mainSn});
	}
	
	
	public   List<FavoriteInfo> queryFavorites(int start, int length) {
		List<FavoriteInfo> favoriteList = null;
		FavoriteInfo fileInfo = null;
		Cursor cursor = null;
		try {
			cursor = queryJoinedCursor(start, length);
			// The list is created only when rows exist, so an empty result, or an exception before
			// this point, returns null rather than an empty list.
			if(cursor.getCount()>0){
				favoriteList = new ArrayList<FavoriteInfo>();
			}
			String fileid;
			String yunbang_sn;
			String parent_path;
			int is_file;
			String _data;
			String thumb_data;
			int orientation;
			String local_path;
			String device_id;
			String _display_name;
			long _size;
			int media_type;
			int width;
			int height;
			double latitude;
			double longitude;
			long datetaken;
			int yeartaken;
			int monthtaken;
			int daytaken;
			long duration;
			String md5;
			long date_added;
			long date_modified;
			long file_modified;
			long  favorite_date_added;
			long  favorite_date_modified;
			while (cursor.moveToNext()) {
				fileInfo = new FavoriteInfo();
				// Columns are looked up by name, so the column order of B.* does not matter here.
				fileid = cursor.getString(cursor.getColumnIndex("file_id"));
				yunbang_sn = cursor.getString(cursor.getColumnIndex("yunbang_sn"));
				parent_path = cursor.getString(cursor.getColumnIndex("parent_path"));
				is_file = cursor.getInt(cursor.getColumnIndex("is_file"));
				orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
				_data = cursor.getString(cursor.getColumnIndex("_data"));
				thumb_data = cursor.getString(cursor.getColumnIndex("thumb_data"));
				local_path = cursor.getString(cursor.getColumnIndex("local_path"));
				device_id = cursor.getString(cursor.getColumnIndex("device_id"));
				_display_name = cursor.getString(cursor.getColumnIndex("_display_name"));
				_size = cursor.getLong(cursor.getColumnIndex("_size"));
				media_type = cursor.getInt(cursor.getColumnIndex("media_type"));
				width = cursor.getInt(cursor.getColumnIndex("width"));
				height = cursor.getInt(cursor.getColumnIndex("height"));
				latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				datetaken = cursor.getLong(cursor.getColumnIndex("datetaken"));
				yeartaken = cursor.getInt(cursor.getColumnIndex("yeartaken"));
				monthtaken = cursor.getInt(cursor.getColumnIndex("monthtaken"));
				daytaken = cursor.getInt(cursor.getColumnIndex("daytaken"));
				duration = cursor.getLong(cursor.getColumnIndex("duration"));
				md5 = cursor.getString(cursor.getColumnIndex("md5"));
				// These date_added and date_modified values are the file's, from B; the favorite's
				// own come from the aliased columns below.
				date_added = cursor.getLong(cursor.getColumnIndex("date_added"));
				date_modified = cursor.getLong(cursor.getColumnIndex("date_modified"));
				file_modified = cursor.getLong(cursor.getColumnIndex("file_modified"));
				favorite_date_added = cursor.getLong(cursor.getColumnIndex("favorite_date_added"));
				favorite_date_modified = cursor.getLong(cursor.getColumnIndex("favorite_date_modified"));
				
				//封装到对象中
				fileInfo.fileid = fileid;
				fileInfo.yunbang_sn=yunbang_sn;
				fileInfo.parentPath=parent_path;
				fileInfo.is_file= is_file;
				fileInfo.filepath= _data;
				fileInfo.thumbpath= thumb_data;
				fileInfo.orientation= orientation;
				fileInfo.localpath= local_path;
				fileInfo.deviceid= device_id;
				fileInfo.filename= _display_name;
				fileInfo.filesize= _size;
				fileInfo.mediatype = media_type;
				fileInfo.width= width;
				fileInfo.height= height;
				fileInfo.latitude= latitude;
				fileInfo.longitude= longitude;
				fileInfo.datetaken= datetaken;
				fileInfo.year= yeartaken;
				fileInfo.month = monthtaken;
				fileInfo.day = daytaken;
				fileInfo.duration =  duration;
				fileInfo.md5 = md5;
				fileInfo.dateadded = date_added;
				fileInfo.datemodified = date_modified;
				fileInfo.file_modified = file_modified;
				fileInfo.favorite_date_added=favorite_date_added;
				fileInfo.favorite_date_modified=favorite_date_modified;
				// Every row of this join is a favorite, so the flag is set for each one.
				fileInfo.alreadyCollect = true;
				
				favoriteList.add(fileInfo);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return favoriteList;
	}
	/**
	 * 插入或更新收藏的所有 文件,只是要把favoriteinfo 转换成shareFileInfo 插入或更新到t_spacefiles中
	 * 
	 * @param documents
	 *            需要插入的文件列表
	 * @return int
	 */
	public int insertFavorites(List<FavoriteInfo> documents, String principalUsername) {
		// A null or empty list writes nothing and returns 0.
		if(documents == null || documents.size() == 0){
			return 0;
		}
		int count = 0;
		long uid = SessionManager.getInstance().getUid();
		String mainSn = SessionManager.getInstance().getMainSn();
		
		List<ContentValues> allValues = new ArrayList<ContentValues>();
		ContentValues values;
		for (FavoriteInfo doc : documents) {
			values = new ContentValues();
			//保存收藏的文件信息
			values.put("date_added",doc.favorite_date_added);
			values.put("date_modified",doc.favorite_date_modified);
			values.put("favorite_id",doc.fileid);
			values.put("mei_id", uid);
			values.put("yunbang_sn", mainSn);
			allValues.add(values);
		} // for
		// Favorites rows go in first, then the file data; only the favorites insert count is
		// returned.
		count = DbUtils.insertAll(database, "t_app_myfavorites", allValues);
		SpaceFilesDbManager.insertFiles(documents,principalUsername);
		return count;
	}

	/**
	 * 添加收藏 收藏之前肯定已经存在fileInfo文件信息，只是要把favoriteinfo 转换成shareFileInfo 插入或更新到t_spacefiles中
	 * 
	 * @param docFileIds
	 *            需要收藏的文件ID列表
	 * @return int
	 */
	public int addFavorites(List<String> docFileIds) {
		if(docFileIds == null || docFileIds.size() == 0){
			return 0;
		}
		int count = 0;
		long uid = SessionManager.getInstance().getUid();
		String mainSn = SessionManager.getInstance().getMainSn();
		
		List<ContentValues> allValues = new ArrayList<ContentValues>();
		ContentValues values;
		// One timestamp is shared by every id in the batch, so the batch sorts together in
		// queryJoinedCursor.
		long currentTimes = System.currentTimeMillis();
		//批量更新spacefiles F :收藏    T :添加收藏
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < docFileIds.size(); i++) {
			String fileId = docFileIds.get(i);
			//保存收藏的文件信息
			if(i > 0){
				ids.append(",");
			}
			// Each id is escaped and single-quoted, so ids a and b give 'a','b', the form both
			// updateAlreadyCollect calls receive.
			ids.append("'").append(DbUtils.escapeSql(fileId)).append("'");
			values = new ContentValues();
			values.put("date_added",currentTimes);
			values.put("date_modified",currentTimes);
			values.put("favorite_id",fileId);
			values.put("mei_id", uid);
			values.put("yunbang_sn", mainSn);
			allValues.add(values);
		} // for
		// 执行sql语句 更新收藏文件信息
		SpaceFilesDbManager.updateAlreadyCollect(ids.toString(),1);
		//更新共享文件状态 t_app_shareinfos 
		FileShareDbManager.updateAlreadyCollect(ids.toString(),1);
		//插入收藏表
		count = DbUtils.insertAll(database, "t_app_myfavorites", allValues);
		return count;
	}
	/**
	 * 移除收藏
	 * @param docFileIds 需要移除的文件ID列表
	 * @return int
	 */
	public int removeFavorites(List<String> docFileIds) {
		if(docFileIds == null || docFileIds.size() == 0){
			return 0;
		}
		//批量更新spacefiles F :收藏    T :添加收藏
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < docFileIds.size(); i++) {
			String fileId = docFileIds.get(i);
			
			if(i > 0){
				ids.append(",");
			}
			ids.append("'").append(DbUtils.escapeSql(fileId)).append("'");
		}
		
		// The same quoted list sets the flag to 0 in both tables before the favorites rows are
		// deleted.
		SpaceFilesDbManager.updateAlreadyCollect(ids.toString(),0);
		//更新共享文件状态 t_app_shareinfos 
		FileShareDbManager.updateAlreadyCollect(ids.toString(),0);
		
		//从收藏表删除
		long uid = SessionManager.getInstance().getUid();
		String mainSn = SessionManager.getInstance().getMainSn();
		// The quoted list is placed straight into the IN clause while uid and serial are bound;
		// two ids a and b give IN ('a','b').
		String sql = String.format("DELETE FROM t_app_myfavorites WHERE mei_id=? AND yunbang_sn=? AND favorite_id IN (%s)", ids.toString());
		SQLiteStatement statement = database.compileStatement(sql);
		statement.bindLong(1, uid);
		statement.bindString(2, mainSn);
		int count = statement.executeUpdateDelete();
		return count;
	}
	public boolean isFavorite(String fileId){
		long uid = SessionManager.getInstance().getUid();
		String mainSn = SessionManager.getInstance().getMainSn();
		String sql = String.format("SELECT favorite_id FROM t_app_myfavorites WHERE mei_id=%s AND yunbang_sn=? AND favorite_id=?",uid);
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql,new String[]{mainSn, fileId});
			// Any matching row means the file is a favorite; no row or a failed query gives false.
			if(cursor.moveToNext()){
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return false;
	}
}
