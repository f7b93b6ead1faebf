/*
 * Mirrors a file-share listing into table t_app_fileshare of the database from
 * DatabaseManager.getOldDatabase(). saveFileInfos turns FileInfo objects into rows tagged with the
 * session's uid and main SN, and queryFileInfos reads one folder's rows back through readFileInfo.
 * The delete, rename and favourite methods then change those rows in place. Inserts, queries and
 * existsByPath are limited to the current session's uid and SN, while deletes, renames and
 * updateAlreadyCollect match on path or id alone, whoever owns the row.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileShareDbManager {

  /**
   * Tag for the SQL debug line written by queryFileInfos.
   */
  private static String logTag = "MbkFileShareDbManager";

  /**
   * 往t_app_fileshare表保存列表中的文件信息
   */
  public static int saveFileInfos(List<? extends FileInfo> infoList) {
    // A null or empty list returns 0 before the session or database is touched.
    if (infoList == null || infoList.size() == 0) {
      return 0;//如果列表为空，则不需要保存
    }
    ArrayList<ContentValues> vList = new ArrayList<ContentValues>();
    // Read once before the loop, so every row in one batch gets the same owner even if the session
    // changes during the call.
    long mmid = SessionManager.getInstance().getUid();
    String yunbangsn = SessionManager.getInstance().getMainSn();
    for (FileInfo fileInfo : infoList) {
      ContentValues values = new ContentValues();

      // 网盘用的ID
      values.put("meiid", mmid);
      // 云棒SN
      values.put("yunbang_sn", yunbangsn);

      // 客户端定义的fileid
      values.put("file_id", fileInfo.fileid);
      // 父级本地路径
      if (TextUtils.isEmpty(fileInfo.parentPath)) {
        // The parent is derived from filepath and also written back into the caller's object, e.g.
        // "/a/b/c.jpg" gives "/a/b"; a path with no separator gives null.
        File parentFile = new File(fileInfo.filepath);
        fileInfo.parentPath = parentFile.getParent();
      }
      values.put("parent_path", fileInfo.parentPath);
      // 是否是文件
      values.put("is_file", fileInfo.is_file);
      // 是否已收藏
      int isCollect = FavoriteDao.getInstance().isFavorite(fileInfo.fileid) ? 1 : 0;
      values.put("already_collect", isCollect);
      // 本地绝对路径
      values.put("_data", fileInfo.filepath);
      // 缩略图本地路径
      values.put("thumb_data", fileInfo.thumbpath);
      values.put("local_path", fileInfo.localpath);
      // 设备ID
      values.put("device_id", fileInfo.deviceid);
      // 显示的文件名
      values.put("_display_name", fileInfo.filename);
      // 文件大小
      values.put("_size", fileInfo.filesize);
      // 文件类型
      values.put("media_type", fileInfo.mediatype);
      // 图片宽
      values.put("width", fileInfo.width);
      // 图片高
      values.put("height", fileInfo.height);
      // 纬度
      values.put("latitude", fileInfo.latitude);

      // 经度
      values.put("longitude", fileInfo.longitude);
      // 拍摄日期时间
      values.put("datetaken", fileInfo.datetaken);
      values.put("yeartaken", fileInfo.year);
      values.put("monthtaken", fileInfo.month);
      values.put("daytaken", fileInfo.day);
      // 音视频时长
      values.put("duration", fileInfo.duration);
      // 图片方向
      values.put("orientation", fileInfo.orientation);
      // 文件的md5
      values.put("md5", fileInfo.md5);
      // 加入日期
      values.put("date_added", fileInfo.dateadded);
      // 修改日期
      values.put("date_modified", fileInfo.datemodified);

      // file_modified字段，用于文件排序
      values.put("file_modified", fileInfo.file_modified);

      vList.add(values);
    }
    // The result is whatever DbUtils.insertAll returns for the batch.
    return DbUtils.insertAll(DatabaseManager.getOldDatabase(), "t_app_fileshare", vList);
  }

  /**
   * 获取某个父级目录下的文件列表
   */
  public static List<FileInfo> queryFileInfos(String pParentPath, int offset, int row_count,
      int sort_type) {
    // A row_count of 0 means no LIMIT, and offset is then ignored; offset 20 with row_count 10
    // gives " LIMIT 20,10", which skips 20 rows and returns up to 10.
    String limit = row_count == 0 ? "" : String.format(" LIMIT %s,%s", offset, row_count);
    String sort;
    // Every order sorts by is_file ascending first, so rows with the lower is_file value come
    // first. Types 4 and 5 then sort by file_modified; any other value sorts by lower-cased
    // display name.
    switch (sort_type) {
      case 4:// 按文件修改时间排序
        sort = String.format("ORDER BY is_file ASC,%s ASC", "file_modified");
        break;

      case 5:// 按文件修改时间逆序排序
        sort = String.format("ORDER BY is_file ASC,%s DESC", "file_modified");
        break;

      default:// 按文件名排序
        sort = String.format("ORDER BY is_file ASC,lower(%s) ASC", "_display_name");
        break;
    }
    long mmid = SessionManager.getInstance().getUid();
    String yunbangsn = SessionManager.getInstance().getMainSn();
    // Only rows whose parent_path equals the argument exactly are matched, so only direct children
    // come back, not deeper descendants.
    String sql = String.format("SELECT * FROM %s WHERE meiid=%s AND yunbang_sn='%s' AND "
            + "parent_path='%s' %s %s", "t_app_fileshare", mmid, yunbangsn,
        DbUtils.escapeSql(pParentPath), sort, limit);
    Logger.debug(logTag, "查询sql语句为:" + sql);
    List<FileInfo> list = new ArrayList<FileInfo>();
    SQLiteDatabase db = DatabaseManager.getOldDatabase();
    Cursor cursor = null;
    // Any exception is printed and the rows read so far are returned, so a failure looks the same
    // as a short or empty folder.
    try {
      cursor = db.rawQuery(sql, null);
      while (cursor.moveToNext()) {
        list.add(readFileInfo(cursor));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) cursor.close();
    }
    return list;
  }

  /**
   * The cursor must sit on a row that has every column named below, as a SELECT * on this table
   * does. NULL numeric columns come back as 0 from getInt, getLong and getDouble.
   */
  public static FileInfo readFileInfo(Cursor cursor) {
    FileInfo fileInfo = new FileInfo();
    String fileid_ = cursor.getString(cursor.getColumnIndex("file_id"));
    String parentpath_ = cursor.getString(cursor.getColumnIndex("parent_path"));
    int is_file_ = cursor.getInt(cursor.getColumnIndex("is_file"));
    // 标识是否已经收藏 1:已收藏;其他:未收藏
    int isfavorite = cursor.getInt(cursor.getColumnIndex("already_collect"));
    String filepath_ = cursor.getString(cursor.getColumnIndex("_data"));
    String thumbpath_ = cursor.getString(cursor.getColumnIndex("thumb_data"));
    String localpath_ = cursor.getString(cursor.getColumnIndex("local_path"));
    String deviceid_ = cursor.getString(cursor.getColumnIndex("device_id"));
    String filename_ = cursor.getString(cursor.getColumnIndex("_display_name"));
    long filesize_ = cursor.getLong(cursor.getColumnIndex("_size"));
    int mediatype_ = cursor.getInt(cursor.getColumnIndex("media_type"));
    int width_ = cursor.getInt(cursor.getColumnIndex("width"));
    int height_ = cursor.getInt(cursor.getColumnIndex("height"));
    double latitude_ = cursor.getDouble(cursor.getColumnIndex("latitude"));
    double longitude_ = cursor.getDouble(cursor.getColumnIndex("longitude"));
    long datetaken_ = cursor.getLong(cursor.getColumnIndex("datetaken"));
    int orientation_ = cursor.getInt(cursor.getColumnIndex("orientation"));
    int yeartaken_ = cursor.getInt(cursor.getColumnIndex("yeartaken"));
    int monthtaken_ = cursor.getInt(cursor.getColumnIndex("monthtaken"));
    int daytaken_ = cursor.getInt(cursor.getColumnIndex("daytaken"));
    long duration_ = cursor.getLong(cursor.getColumnIndex("duration"));
    String md5_ = cursor.getString(cursor.getColumnIndex("md5"));
    long date_added_ = cursor.getLong(cursor.getColumnIndex("date_added"));
    long date_modified_ = cursor.getLong(cursor.getColumnIndex("date_modified"));
    long file_modified = cursor.getLong(cursor.getColumnIndex("file_modified"));

    fileInfo.fileid = fileid_;
    fileInfo.parentPath = parentpath_;
    fileInfo.is_file = is_file_;
    fileInfo.alreadyCollect = isfavorite == 1;
    fileInfo.filepath = filepath_;
    fileInfo.thumbpath = thumbpath_;
    fileInfo.localpath = localpath_;
    fileInfo.deviceid = deviceid_;
    fileInfo.filename = filename_;
    fileInfo.filesize = filesize_;
    fileInfo.mediatype = mediatype_;
    fileInfo.width = width_;
    fileInfo.height = height_;
    fileInfo.latitude = latitude_;
    fileInfo.longitude = longitude_;
    fileInfo.datetaken = datetaken_;
    fileInfo.orientation = orientation_;
    fileInfo.year = yeartaken_;
    fileInfo.month = monthtaken_;
    fileInfo.day = daytaken_;
    fileInfo.duration = duration_;
    fileInfo.md5 = md5_;
    fileInfo.dateadded = date_added_;
    fileInfo.datemodified = date_modified_;
    fileInfo.file_modified = file_modified;
    // Marks the object as read from this table rather than built elsewhere.
    fileInfo.isFileShare = true;
    return fileInfo;
  }

  /**
   * 删除表t_app_fileshare中指定路径的文件和文件夹
   */
  public static int deleteByPaths(List<String> paths) {
    if (paths == null || paths.size() == 0) {
      return 0;// 如果列表为空，不需要删除
    }
    // Builds a quoted, escaped list of paths; ["/a", "/b"] becomes '/a','/b'.
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < paths.size(); i++) {
      if (i > 0) {
        builder.append(",");
      }
      builder.append("'");
      builder.append(DbUtils.escapeSql(paths.get(i)));
      builder.append("'");
    }
    // Rows are matched only by exact _data, so the files under a folder are removed only if their
    // own paths are in the list.
    String sql = String.format("DELETE FROM t_app_fileshare WHERE _data IN (%s)",
        builder.toString());
    SQLiteStatement stmt = DatabaseManager.getOldDatabase().compileStatement(sql);
    return stmt.executeUpdateDelete();
  }

  /**
   * 根据文件ID列表，删除文件
   */
  public static int deleteByFileIds(List<String> fileIds) {
    if (fileIds == null || fileIds.size() == 0) {
      return 0;// 如果列表为空，不需要删除
    }
    // One ? is added per id and bound by position 1..n below; three ids give "?,?,?".
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < fileIds.size(); i++) {
      if (i > 0) {
        builder.append(",");
      }
      builder.append("?");
    }
    String sql = String.format("DELETE FROM t_app_fileshare WHERE file_id IN (%s)",
        builder.toString());
    SQLiteStatement stmt = DatabaseManager.getOldDatabase().compileStatement(sql);
    for (int i = 0; i < fileIds.size(); i++) {
      // String.valueOf turns a null id into the text "null" instead of throwing.
      stmt.bindString(i + 1, String.valueOf(fileIds.get(i)));
    }
    return stmt.executeUpdateDelete();
  }

  /**
   * 在表t_app_fileshare中重命名文件
   */
  public static int renameFile(String oldPath, String newFileName) {
    //更新表t_app_fileshare中的数据
    SQLiteDatabase db = DatabaseManager.getOldDatabase();
    // The new path keeps the old parent directory; "/a/b/old.txt" renamed to "new.txt" gives
    // "/a/b/new.txt".
    File newFile = new File(new File(oldPath).getParent(), newFileName);
    String filepath = newFile.getAbsolutePath();
    // Media type is worked out again from the new name, because the extension may have changed.
    int mediatype = FileTypes.getFileType(newFileName);
    // date_modified gets the current time, but file_modified is left alone, so sorting by
    // modification time keeps the old position.
    String sql = String.format(
        "UPDATE t_app_fileshare SET _data='%s',_display_name='%s',date_modified=%s,media_type=%s "
            + "WHERE _data='%s'",

        DbUtils.escapeSql(filepath), DbUtils.escapeSql(newFileName), System.currentTimeMillis(),
        mediatype, DbUtils.escapeSql(oldPath));

    SQLiteStatement stmt = db.compileStatement(sql);
    // Returns the number of rows changed, which is 0 when no row has _data equal to oldPath.
    return stmt.executeUpdateDelete();
  }

  /**
   * 重命名一个文件夹
   */
  public static int renameFolder(String oldPath, String newFileName) {
    SQLiteDatabase db = DatabaseManager.getOldDatabase();
    int affectNum = 0;

    // The folder's own row gets the new path and name, with media_type 0.
    File newFile = new File(new File(oldPath).getParent(), newFileName);
    String filepath = newFile.getAbsolutePath();

    //更新t_app_fileshare
    String sql = String.format(
        "UPDATE t_app_fileshare SET _data='%s',_display_name='%s',date_modified=%s,media_type=%s "
            + "WHERE _data='%s'",

        DbUtils.escapeSql(filepath), DbUtils.escapeSql(newFileName), System.currentTimeMillis(), 0,
        DbUtils.escapeSql(oldPath));

    SQLiteStatement stmt = db.compileStatement(sql);
    affectNum += stmt.executeUpdateDelete();

    // 更新表中所有以此文件夹路径开头的父级路径和本地路径

    int i = oldPath.length();
    //更新t_app_fileshare
    sql = String.format("UPDATE t_app_fileshare SET parent_path='%s'||substr(parent_path,%s),"
            + "date_modified=%s,"
            + "_data='%s'||substr(_data,%s) WHERE parent_path=? OR substr(parent_path,1,?)=?",

        DbUtils.escapeSql(filepath), i + 1, System.currentTimeMillis(),
        DbUtils.escapeSql(filepath), i + 1);

    // Rewrites every row whose parent_path equals oldPath or starts with oldPath + "/". The first
    // i characters of both parent_path and _data are swapped for the new path, using SQLite's
    // 1-based substr. With oldPath "/a/old" (i=6) and new path "/a/new", parent_path "/a/old/sub"
    // keeps substr from 7, "/sub", and becomes "/a/new/sub". A _data of "/a/old/sub/x.jpg"
    // likewise becomes "/a/new/sub/x.jpg". The trailing "/" keeps "/a/older" from matching.
    stmt = db.compileStatement(sql);
    stmt.bindString(1, oldPath);
    stmt.bindLong(2, i + 1);
    stmt.bindString(3, oldPath + "/");
    // The total counts the folder row plus every descendant row changed.
    affectNum += stmt.executeUpdateDelete();

    return affectNum;
  }

  /**
   * fileIdList goes into IN (...) exactly as given, so the caller must pass an SQL-ready list such
   * as 'id1','id2'. readFileInfo reads the stored value 1 as collected. No owner filter is
   * applied.
   */
  public static int updateAlreadyCollect(String fileIdList, int alreadyCollect) {
    String sql = String.format("UPDATE t_app_fileshare SET already_collect=%s WHERE file_id IN "
        + "(%s)", alreadyCollect, fileIdList);
    SQLiteStatement stmt = DatabaseManager.getOldDatabase().compileStatement(sql);
    return stmt.executeUpdateDelete();
  }

  /**
   * 判断表t_app_fileshare中是否存在指定的文件
   */
  public static boolean existsByPath(String path) {
    // The lookup is limited to the current session's uid and SN. The first matching row returns
    // true; no match or any exception returns false.
    long mmid = SessionManager.getInstance().getUid();
    String yunbangsn = SessionManager.getInstance().getMainSn();
    String sql = String.format("SELECT _id FROM t_app_fileshare WHERE meiid=%s AND yunbang_sn='%s'"
            + " AND  _data='%s'", mmid, yunbangsn,
        DbUtils.escapeSql(path));

    SQLiteDatabase db = DatabaseManager.getOldDatabase();
    Cursor cursor = null;
    try {
      cursor = db.rawQuery(sql, null);
      if (cursor.moveToNext()) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) cursor.close();
    }
    return false;
  }

}
