/*
 * Stores records of the phone's local media files in t_app_local_files through a singleton BaseDao
 * subclass. saveLocalFile writes one record and falls back to an update by local_path when the
 * insert gives no row id. insertLocalFiles and insertFileInfos write batches from two source
 * types. Reads go through queryBySql, which skips records whose path no longer exists on disk and
 * then deletes them. The public methods are synchronized on the instance, so calls through this
 * manager run one at a time.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.database.BaseDao;
import com.cydeza.meicloud.entity.LocalFile;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.log.image.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 手机本地的媒体文件列表数据库管理
 */
public class LocalFileDbManager extends BaseDao<LocalFile> {
	static LocalFileDbManager instance;
	/**
	 * Its order also drives the positional binds 1 to 17 in insertLocalFiles. parent_path is last,
	 * and baseSelectSql does not read it back.
	 */
	private String columnList = "file_id,local_path, mediatype, latitude, longitude, datetaken, orientation, yeartaken, monthtaken, daytaken, " +
			"deviceid,filename, extentname, file_size, md5, duration," +
			"parent_path";	//如果要改某一项 在index 的位置也要改 [保持一致]




	private LocalFileDbManager() {
		super(LocalFile.class);
	}

	public static LocalFileDbManager getInstance() {
		// Created lazily on the first call.
		if (instance == null) {
			instance = new LocalFileDbManager();
		}
		return instance;
	}



	public synchronized boolean saveLocalFile(Entity3160 localFile) {
        String sql = "INSERT INTO t_app_local_files " +
                "("+columnList+") VALUES" +
                "(?,?,?,?,?,?,?,?,?,?," +
                        "?,?,?,?,?,?,?)";
		// The values follow columnList order exactly. The last value is the parent directory taken
		// from localpath.
		Object[] args = new Object[]{
                localFile.getImageid(), localFile.localpath,localFile.mediaType,localFile.latitude,localFile.longitude,localFile.getPhototime(),localFile.orientation,localFile.year,localFile.month,localFile.day,
                localFile.deviceid,localFile.filename,localFile.extenname,localFile.getFilesize(),localFile.md5,localFile.duration,
                (new File(localFile.localpath)).getParent()
        };
        SQLiteStatement st = database.compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            // bindObjectToProgram picks the bind type from each value's Java type, and bind
            // indexes start at 1.
            DatabaseUtils.bindObjectToProgram(st, i + 1, args[i]);
        }
       long res = st.executeInsert();
        Logger.debug("MbkLocalFileDBManager", "插入是否成功:"+res);
        // Returns true only when the insert yields a positive row id, so callers can tell a new
        // record from a refreshed one.
        if(res > 0)
        {
            return true;
        }else{
            /**
             * 插入失败则按 local_path 更新已有记录
             */
            ContentValues values = new ContentValues();
            values.put("mediatype", localFile.mediaType);
            values.put("latitude",localFile.latitude);
            values.put("longitude",localFile.longitude);
            values.put("datetaken",localFile.getPhototime());
            values.put("orientation",localFile.orientation);
            values.put("yeartaken",localFile.year);
            values.put("monthtaken",localFile.month);
            values.put("daytaken",localFile.day);
            values.put("deviceid",localFile.deviceid);
            values.put("filename",localFile.filename);
            values.put("extentname",localFile.extenname);
            values.put("file_size",localFile.getFilesize());
            values.put("md5",localFile.md5);
            values.put("duration",localFile.duration);
            String whereClause = String.format("%s=?", "local_path");
            // Matched by local_path. file_id, local_path and parent_path keep their stored values,
            // and the method still returns false after updating.
            database.update("t_app_local_files", values, whereClause, new String[]{localFile.localpath});
            return false;
        }
	}

	/**
	 * 依次插入一批本地媒体文件
	 * @param localFiles
	 */
	public synchronized int insertLocalFiles(List<Entity3160> localFiles) {
        // Counts only rows that got a positive row id, and skipped entries are not counted.
        int res = 0;
		try {
			// All inserts share one transaction. If any step throws, setTransactionSuccessful is
			// never reached and the batch rolls back.
			dao.db.beginTransaction();

            String sql = "INSERT INTO t_app_local_files (" + columnList + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

            // One compiled statement is reused, and each entry's binds overwrite the previous
            // entry's values.
            SQLiteStatement statement = dao.db.compileStatement(sql);

            for (Entity3160 localFile: localFiles){
                int fileType = FileTypes.getFileType(localFile.localpath);
                // Entries whose computed type equals -999 are skipped without being bound.
                if(fileType == -999){
                    continue;
                }
                statement.bindString(1, localFile.getImageid() == null ? "" : localFile.getImageid());
                statement.bindString(2, localFile.localpath == null ? "" : localFile.localpath);
                // The mediatype column stores the type computed from the path, not the entity's
                // own mediaType.
                statement.bindLong(3, fileType);
                statement.bindDouble(4, localFile.getLatitude());
                statement.bindDouble(5, localFile.getLongitude());

                /**
                 * 不足11位的时间改用年月日解析
                 */
                int length = String.valueOf(localFile.getPhototime()).length();
                // For example, a phototime of 0 has length 1, so the date is rebuilt from
                // year-month-day, while a 13-digit value is bound unchanged.
                if(length<11){
                    statement.bindLong(6, MediaUtils.parseDateToMillis(localFile.getYear() + "-" + localFile.getMonth() + "-" + localFile.getDay()));
                }else{
                    statement.bindLong(6, localFile.getPhototime());
                }
                statement.bindLong(7, localFile.getOrientation());
                statement.bindLong(8, localFile.getYear());
                statement.bindLong(9, localFile.getMonth());
                statement.bindLong(10, localFile.getDay());
                statement.bindString(11, localFile.getDeviceid() == null ? "" : localFile.getDeviceid());
                statement.bindString(12, localFile.getFilename() == null ? "" : localFile.getFilename());
                statement.bindString(13, localFile.getExtenname() == null ? "" : localFile.getExtenname());
                statement.bindLong(14, localFile.getFilesize());
                statement.bindString(15, localFile.getMd5() == null ? "" : localFile.getMd5());
                statement.bindLong(16, localFile.getDuration());
                statement.bindString(17, (new File(localFile.localpath)).getParent());

                long r  = statement.executeInsert();
                if(r>0){
                    res++;
                    Logger.debug("MbkLocalFileDBManager", "自动扫描插入返回值:" +r);
                }
            }

			dao.db.setTransactionSuccessful();
		} catch (Exception e) {
			// Reset to 0 because the rollback undoes any rows already inserted.
			res = 0;
			Logger.error("MbkLocalFileDBManager", "", e);
		} finally {
			// Errors from ending the transaction are swallowed, so the count above is still
			// returned.
			try {
				if (dao.db != null) {
					dao.db.endTransaction();
				}
			} catch (Exception e) {
			}
		}
        return res;
	}

	/**
	 * 从fileinfo中获取数据
	 * @param fileInfoList
	 * @return
	 */
	public synchronized int insertFileInfos(List<FileInfo> fileInfoList) {
		// A null or empty list returns 0. Each FileInfo is mapped to columns by name, and
		// DbUtils.insertAll does the writing and supplies the return value.
		if(fileInfoList == null ||fileInfoList.size() == 0){
			return 0;
		}
		List<ContentValues> list = new ArrayList<>();
		for (FileInfo fileInfo : fileInfoList) {
			ContentValues cv = new ContentValues();
			cv.put("datetaken",fileInfo.datetaken);
			cv.put("daytaken",fileInfo.day);
			cv.put("deviceid",fileInfo.deviceid);
			cv.put("duration",fileInfo.duration);
			cv.put("extentname",fileInfo.extendname);
			cv.put("file_id",fileInfo.fileid);
			cv.put("file_size",fileInfo.filesize);
			cv.put("filename",fileInfo.filename);
			cv.put("latitude",fileInfo.latitude);
			cv.put("local_path",fileInfo.localpath);
			cv.put("longitude",fileInfo.longitude);
			cv.put("md5",fileInfo.md5);
			cv.put("mediatype",fileInfo.mediatype);
			cv.put("monthtaken",fileInfo.month);
			cv.put("orientation",fileInfo.orientation);
			cv.put("yeartaken",fileInfo.year);

			// parent_path is derived from localpath here as well, matching the other insert paths.
			cv.put("parent_path", (new File(fileInfo.localpath)).getParent());

			list.add(cv);
		}
		return DbUtils.insertAll(database, "t_app_local_files", list);
	}

	/**
	 * 根据本地文件路径 删除本地文件记录
	 * @param localPath
	 */
	public synchronized void deleteByLocalPath(String localPath){
		// Single quotes in the path are doubled before it is embedded in the SQL.
		String sql = "delete from t_app_local_files where local_path='" + (localPath == null ? null : localPath.replace("'", "''")) + "'";
		dao.execute(sql, new String[0]);
		// The same path is also removed from the upload list, upload history and uploaded list
		// managers, in that order.
		UploadListDBManager.getInstance().removeByLocalPath(localPath);
		UploadedHisDBManager.getInstance().removeByLocalPath(localPath);
		UploadedListDb.getInstance().deleteByLocalPath(localPath);
	}

	/**
	 * 根据文件路径删除本地文件
	 * @param localPaths
	 */
	public synchronized void deleteByLocalPaths(List<String> localPaths){
		// Returns before opening a transaction when there is nothing to delete.
		if(localPaths == null || localPaths.size()==0)
		{
			return;
		}
		// All deletes share one transaction, so an exception rolls back every delete in the call
		// and is only logged.
		dao.db.beginTransaction();
		try {
			for (String localPath : localPaths) {
				String sql = "DELETE FROM t_app_local_files WHERE local_path = ? ";
				SQLiteStatement st = dao.db.compileStatement(sql);
				// String.valueOf turns a null entry into the text "null", so a null entry matches
				// no real path.
				st.bindString(1, String.valueOf(localPath));
				st.executeUpdateDelete();
			}
			dao.db.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.error("MbkLocalFileDBManager", "", e);
		} finally {
			dao.db.endTransaction();
		}
	}

	public synchronized List<LocalFile> getAllLocalFiles() {
		// A null map yields an empty clause, so every row is returned.
		String where = buildWhereClause(null);
		return queryBySql(baseSelectSql() + where);
	}

	private synchronized List<LocalFile> queryBySql(String sql) {
		// The default order is added only when the text "desc" appears nowhere in the SQL; the
		// check is a case-sensitive substring match.
		if (!sql.contains("desc")) {
			sql = sql + "  order by datetaken desc";
		}
		List<LocalFile> list = new ArrayList<LocalFile>();

		//收集文件列表 已不存在的文件
		List<String> hasDel = new ArrayList<>();

		// Cursor indexes 0 to 15 follow the column order in baseSelectSql.
		Cursor cursor = dao.db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				LocalFile localFile = new LocalFile();
				try {
					localFile.file_id=cursor.getString(0);
					localFile.local_path=cursor.getString(1);
					//判断文件是否存在 不存在、损坏等情况将记录数据库存在的路径列表记录下来以便删除
					if(!(new File(localFile.local_path)).exists())
					{
						hasDel.add(localFile.local_path);
						// Missing files are left out of the result and collected for deletion.
						continue;
					}
					localFile.mediatype=cursor.getInt(2);
					localFile.latitude=cursor.getDouble(3);
					localFile.longitude=cursor.getDouble(4);
					localFile.datetaken=cursor.getLong(5);
					localFile.orientation=cursor.getInt(6);
					localFile.yeartaken=cursor.getInt(7);
					localFile.monthtaken=cursor.getInt(8);
					localFile.daytaken=cursor.getInt(9);
					localFile.deviceid=cursor.getString(10);

					localFile.filename=cursor.getString(11);
					localFile.extentname=cursor.getString(12);
					localFile.file_size=cursor.getLong(13);
					localFile.md5=cursor.getString(14);
					localFile.duration=cursor.getLong(15);

					list.add(localFile);
				} catch (Exception e) {
				}
			}

			if (cursor != null) {
				cursor.close();
			}
		}

        //批量清除不存在的文件记录
		deleteByLocalPaths(hasDel);
		return list;
	}

	/**
	 * For example, a map {a=1, b=2} gives " where a='1' and b='2' ", with the pair order taken
	 * from the map's key iteration. A null or empty map gives an empty string.
	 */
	private String buildWhereClause(Map<String, String> whereCondition) {
		if (whereCondition == null || whereCondition.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" where ");
		Iterator<String> it = whereCondition.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = whereCondition.get(key);

			if (it.hasNext()) {
				sb.append(key + "='");
				sb.append(value + "' and ");
			} else {
				sb.append(key + "='");
				sb.append(value + "' ");
			}

		}
		return sb.toString();
	}

	private String baseSelectSql() {
		// queryBySql reads these columns by position, so this order must match its indexes, and
		// parent_path is not selected.
		String sql = "select file_id, local_path, mediatype, latitude, longitude, datetaken, orientation, yeartaken, monthtaken, daytaken, deviceid," +
				"filename, extentname, file_size, md5, duration from t_app_local_files ";
		return sql;
	}
	
}
