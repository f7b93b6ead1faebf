/*
 * Keeps a local SQLite table, t_spacefiles, of file and folder rows for the logged-in user and a
 * given yunbang_sn, and answers listing, lookup, counting, rename, move and delete requests
 * against it. Writers turn FileInfo fields into ContentValues or SQL text, and cursorToFileInfo
 * turns rows back into FileInfo. Path-keyed operations match the full path in _data, and folder
 * listings match parent_path, so these two columns must stay consistent across rename and move.
 * Every method is static and reads the current user id and main serial from SessionManager on each
 * call, so results depend on the session at call time. Most statements are built with
 * String.format, with path text passed through DbUtils.escapeSql; deleteByFileIds and
 * updateFileShareByFileIds bind parameters instead.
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
import com.cydeza.meicloud.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SpaceFilesDbManager {

    private static String TAG = "MbkSpaceFilesDbManager";

    /**
     * Every method fetches its database handle through this one accessor on each call, so changing
     * the source here redirects all reads and writes of t_spacefiles at once.
     */
    private static SQLiteDatabase getDatabase() {
        return DatabaseManager.getOldDatabase();
    }

    /**
     *
     * @param files 文件列表
     * @param yunbangSn 云盘SN
     * @return 成功插入多少条数据
     */
    public static int insertFiles(List<? extends FileInfo> files, String yunbangSn) {
        // A null or empty list returns 0 before any session or database access, so callers can
        // pass unfiltered results.
        if (files == null || files.size() == 0) return 0;

        // All rows are built first and written together by DbUtils.insertAll, whose return value
        // becomes this method's result.
        ArrayList<ContentValues> cvList = new ArrayList<>();
        // The user id is read once and stamped on every row, so the whole batch belongs to the
        // session user at call time.
        long meiid = SessionManager.getInstance().getUid();
        for (FileInfo file : files) {
            ContentValues cv = new ContentValues();
            cv.put("meiid",meiid);
            cv.put("yunbang_sn",yunbangSn);
            cv.put("file_id",file.fileid);

            // Fills parentPath on the caller's FileInfo object as a side effect, so the caller
            // sees the derived value afterwards. For example, a filepath of /photos/2020/a.jpg
            // gives a parent of /photos/2020. In this batch path filepath must be non-null
            // whenever parentPath is empty, because new File rejects null.
            if (TextUtils.isEmpty(file.parentPath)) {
                file.parentPath = new File(file.filepath).getParent();
            }
            cv.put("parent_path",file.parentPath);
            cv.put("is_file",file.is_file);

            // The favorite flag is not taken from the FileInfo. It is looked up per file in
            // FavoriteDao, which costs one lookup per row, and is stored as 1 or 0.
            boolean alreadyCollect = FavoriteDao.getInstance().isFavorite(file.fileid);
            cv.put("already_collect", (alreadyCollect ? 1 : 0));
            cv.put("_data",file.filepath);
            cv.put("thumb_data",file.thumbpath);
            cv.put("local_path",file.localpath);
            cv.put("device_id",file.deviceid);
            cv.put("_display_name",file.filename);
            cv.put("_size",file.filesize);
            cv.put("media_type",file.mediatype);
            cv.put("width",file.width);
            cv.put("height",file.height);
            cv.put("latitude",file.latitude);
            cv.put("longitude",file.longitude);
            cv.put("datetaken",file.datetaken);
            cv.put("yeartaken", file.year);
            cv.put("monthtaken", file.month);
            cv.put("daytaken", file.day);
            cv.put("duration",file.duration);
            cv.put("orientation",file.orientation);
            cv.put("md5",file.md5);
            cv.put("date_added",file.dateadded);
            cv.put("date_modified",file.datemodified);
            cv.put("file_modified",file.file_modified);
            cv.put("sync_status",file.sync_status);

            // Column values mirror those in insertFile. A new column must be added in both methods
            // and read back in cursorToFileInfo.
            cvList.add(cv);
        }

        return DbUtils.insertAll(getDatabase(), "t_spacefiles", cvList);
    }

    public static int insertFile(FileInfo file) {
        if (file == null) return 0;

        // Unlike insertFiles, the serial comes from the FileInfo itself and falls back to the
        // session's main serial when it is empty.
        long meiid = SessionManager.getInstance().getUid();
        String yunbangSn = file.yunbang_sn;
        if (TextUtils.isEmpty(yunbangSn)){
            yunbangSn = SessionManager.getInstance().getMainSn();
        }

        ContentValues cv = new ContentValues();
        cv.put("meiid",meiid);
        cv.put("yunbang_sn",yunbangSn);
        cv.put("file_id",file.fileid);

        // The null check on filepath lets a file with neither parentPath nor filepath be stored
        // with an empty parent_path instead of failing.
        if (TextUtils.isEmpty(file.parentPath) && file.filepath != null) {
            file.parentPath = new File(file.filepath).getParent();
        }
        cv.put("parent_path",file.parentPath);
        cv.put("is_file",file.is_file);

        boolean alreadyCollect = FavoriteDao.getInstance().isFavorite(file.fileid);
        cv.put("already_collect", (alreadyCollect ? 1 : 0));
        cv.put("_data",file.filepath);
        cv.put("thumb_data",file.thumbpath);
        cv.put("local_path",file.localpath);
        cv.put("device_id",file.deviceid);
        cv.put("_display_name",file.filename);
        cv.put("_size",file.filesize);
        cv.put("media_type",file.mediatype);
        cv.put("width",file.width);
        cv.put("height",file.height);
        cv.put("latitude",file.latitude);
        cv.put("longitude",file.longitude);
        cv.put("datetaken",file.datetaken);
        cv.put("yeartaken", file.year);
        cv.put("monthtaken", file.month);
        cv.put("daytaken", file.day);
        cv.put("duration",file.duration);
        cv.put("orientation",file.orientation);
        cv.put("md5",file.md5);
        cv.put("date_added",file.dateadded);
        cv.put("date_modified",file.datemodified);
        cv.put("file_modified",file.file_modified);
        cv.put("sync_status",file.sync_status);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure. The method maps any
        // positive id to 1 and anything else to 0, to match the count returned by insertFiles.
        long result = getDatabase().insert("t_spacefiles",null,cv);
        return result > 0 ? 1 : 0;
    }

    /**
     * Lists the direct children of folder filepath, that is, rows whose parent_path equals it, for
     * the session user and the given serial. A maxcount of 0 means no limit.
     */
    public static List<FileInfo> queryFiles(String yunbang_sn, String filepath, int offset, int maxcount, int order) {
        String LIMIT = "";
        if (maxcount != 0) {
            // SQLite reads LIMIT a,b as skip a rows, then take b. For example, offset 20 and
            // maxcount 10 give " LIMIT 20,10", which returns rows 21 to 30.
            LIMIT = String.format(" LIMIT %s,%s", offset, maxcount);
        }
		/*
		 * 4 按file_modified旧到新
		 * 5 按file_modified新到旧
		 * 其他 按名称排序
		 */
        String ORDER = "";
        // Every ordering sorts by is_file ascending first, so rows with a lower is_file value come
        // before those with a higher one. Order 0 and any unlisted value both fall back to a
        // case-insensitive name sort.
        switch (order) {
            case 0:
                ORDER = String.format("ORDER BY is_file ASC,lower(%s) ASC", "_display_name");
                break;
            case 4:
                ORDER = String.format("ORDER BY is_file ASC,%s ASC", "file_modified");
                break;
            case 5:
                ORDER = String.format("ORDER BY is_file ASC,%s DESC", "file_modified");
                break;
            default:
                ORDER = String.format("ORDER BY is_file ASC,lower(%s) ASC", "_display_name");
                break;
        }
        // Only the path is escaped. The user id is numeric, and yunbang_sn is inserted as given,
        // so it must not contain a single quote.
        String sql = String.format("SELECT * FROM t_spacefiles WHERE meiid=%s AND yunbang_sn='%s' AND parent_path='%s' %s %s",
                SessionManager.getInstance().getUid(),yunbang_sn,DbUtils.escapeSql(filepath),ORDER,LIMIT);
        List<FileInfo> list = new ArrayList<>();
        final SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql,null);
            while (cursor.moveToNext()) {
                FileInfo info = cursorToFileInfo(cursor);
                list.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Looks up a row by exact path and serial, with no user-id filter. It returns the first match,
     * or null when there is none or the query fails.
     */
    public static FileInfo queryFile(String yunbang_sn, String filepath) {
        String sql = String.format("SELECT * FROM %s WHERE %s='%s' AND %s='%s'",
                "t_spacefiles",
                "yunbang_sn",yunbang_sn,
                "_data",DbUtils.escapeSql(filepath));
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql,null);
            // The loop body returns on the first row, so the while acts as a single if. The
            // finally block still closes the cursor on that early return.
            while (cursor.moveToNext()) {
                FileInfo info = cursorToFileInfo(cursor);
                return info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns null for null or empty input but an empty list when nothing matches, so callers must
     * handle both. The ids come back in SQLite's row order, not input order, and a path matching
     * several rows adds several ids.
     */
    public static List<String> queryFileIds(List<String> paths) {
        if (paths == null || paths.size() == 0) {
            return null;
        }
        List<String> fileIds = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Builds a quoted, comma-separated list such as 'a','b' for the IN clause, escaping each
        // path so an embedded quote stays inside its literal.
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("'");
            sb.append(DbUtils.escapeSql(paths.get(i)));
            sb.append("'");
        }
        // Matches on _data across all users and serials, since no meiid or yunbang_sn filter is
        // applied.
        String sql = String.format("SELECT file_id FROM t_spacefiles WHERE _data IN (%s)",
                sb.toString());
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql,null);
            while (cursor.moveToNext()) {
                String fileId = cursor.getString(0);
                fileIds.add(fileId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileIds;
    }

    /**
     * Reads the row at the cursor's current position, which the caller must have moved onto a
     * valid row. Columns are looked up by name, so the query must select every column read here,
     * as SELECT * does. A missing column gives index -1 and a failing read.
     */
    public static FileInfo cursorToFileInfo(Cursor cursor) {
        FileInfo info = new FileInfo();
        String yunbang_sn = cursor.getString(cursor.getColumnIndex("yunbang_sn"));
        String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
        String parentPath = cursor.getString(cursor.getColumnIndex("parent_path"));
        int is_file = cursor.getInt(cursor.getColumnIndex("is_file"));
        int alreadyCollect = cursor.getInt(cursor.getColumnIndex("already_collect"));
        // is_fileshare is read back here but is written only by the two updateFileShare methods,
        // never by the insert methods.
        int isFileShare = cursor.getInt(cursor.getColumnIndex("is_fileshare"));
        String data = cursor.getString(cursor.getColumnIndex("_data"));
        String thumbData = cursor.getString(cursor.getColumnIndex("thumb_data"));
        String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        String displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
        long size = cursor.getLong(cursor.getColumnIndex("_size"));
        int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
        int width = cursor.getInt(cursor.getColumnIndex("width"));
        int height = cursor.getInt(cursor.getColumnIndex("height"));
        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        long dateTaken = cursor.getLong(cursor.getColumnIndex("datetaken"));
        int orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
        int year = cursor.getInt(cursor.getColumnIndex("yeartaken"));
        int month = cursor.getInt(cursor.getColumnIndex("monthtaken"));
        int day = cursor.getInt(cursor.getColumnIndex("daytaken"));
        long duration = cursor.getLong(cursor.getColumnIndex("duration"));
        String md5 = cursor.getString(cursor.getColumnIndex("md5"));
        long dateAdded = cursor.getLong(cursor.getColumnIndex("date_added"));
        long dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
        long fileModified = cursor.getLong(cursor.getColumnIndex("file_modified"));
        int syncStatus = cursor.getInt(cursor.getColumnIndex("sync_status"));

        info.fileid = fileId;
        info.parentPath = parentPath;
        info.is_file = is_file;
        // Flag columns are stored as integers, so only an exact 1 maps to true. NULL reads as 0
        // and therefore false.
        info.alreadyCollect = alreadyCollect == 1;
        info.isFileShare = isFileShare == 1;
        info.filepath = data;
        info.thumbpath = thumbData;
        info.localpath = localPath;
        info.deviceid = deviceId;
        info.filename = displayName;
        info.filesize = size;
        info.mediatype = mediaType;
        info.width = width;
        info.height = height;
        info.latitude = latitude;
        info.longitude = longitude;
        info.datetaken = dateTaken;
        info.orientation = orientation;
        info.year = year;
        info.yunbang_sn = yunbang_sn;
        info.month = month;
        info.day = day;
        info.duration = duration;
        info.md5 = md5;
        info.dateadded = dateAdded;
        info.datemodified = dateModified;
        info.file_modified = fileModified;
        info.sync_status = syncStatus;

        return info;
    }

    /**
     * 根据parent_path删除数据
     */
    public static int deleteByParentPath(String parentPath){
        // Removes only the direct children of one folder, across all users and serials. Rows
        // deeper in the tree keep their own parent_path and are not deleted. The result is the
        // number of rows removed.
        String sql = String.format("DELETE FROM t_spacefiles WHERE parent_path='%s'",
                DbUtils.escapeSql(parentPath));
        SQLiteDatabase db = getDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);
        int result = stmt.executeUpdateDelete();
        return result;
    }

    /**
     * 根据路径批量删除数据
     */
    public static int deleteByPaths(List<String> paths){
        // Empty input returns 0 without touching the database, which also avoids an IN clause with
        // an empty list.
        if (paths == null || paths.size() == 0) {
            return 0;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("'");
            sb.append(DbUtils.escapeSql(paths.get(i)));
            sb.append("'");
        }

        // Paths are matched exactly against _data, so each path removes only its own row, not the
        // children under a folder path.
        String sql = String.format("DELETE FROM t_spacefiles WHERE _data IN (%s)",
                sb.toString());
        SQLiteDatabase db = getDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);
        int result = stmt.executeUpdateDelete();
        return result;
    }

    /**
     * Deletes the row or rows whose _data equals the path exactly, with no user or serial filter,
     * and returns the number removed.
     */
    public static int deleteByPath(String path){
        String sql = String.format("DELETE FROM t_spacefiles WHERE _data='%s'",
                DbUtils.escapeSql(path));
        SQLiteDatabase db = getDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);
        int result = stmt.executeUpdateDelete();
        return result;
    }

    /**
     * Uses one ? placeholder per id and binds them in order. Bind indexes are 1-based, hence i +
     * 1. For three ids the clause becomes IN (?,?,?).
     */
    public static int deleteByFileIds(List<String> fileIds) {
        if (fileIds == null || fileIds.size() == 0) {
            return 0;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fileIds.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }

        String sql = String.format("DELETE FROM t_spacefiles WHERE file_id IN (%s)",
                sb.toString());
        SQLiteDatabase db = getDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);
        for (int i = 0; i < fileIds.size(); i++) {
            String fileId = fileIds.get(i);
            // A null id is bound as SQL NULL. file_id IN (NULL) is never true, so a null entry
            // matches no row instead of failing the bind.
            if (fileId == null) {
                stmt.bindNull(i + 1);
            } else {
                stmt.bindString(i + 1, fileId);
            }
        }
        int result = stmt.executeUpdateDelete();
        return result;
    }

    /**
     * Creates a folder row at parent_path + separator + folder_name, so parent /a and name b give
     * the path /a/b. It gets a fresh UUID as file_id and the current time as file_modified.
     * is_file and media_type are not set. It returns the new row id, or -1 on failure.
     */
    public static long insertFolder(String parent_path, String folder_name) {
        long meiid = SessionManager.getInstance().getUid();
        String yunbangSn = SessionManager.getInstance().getMainSn();
        SQLiteDatabase db = getDatabase();
        long now = System.currentTimeMillis();
        String folder_path = parent_path + File.separator + folder_name;
        ContentValues cv = new ContentValues();
        cv.put("meiid",meiid);
        cv.put("yunbang_sn",yunbangSn);
        cv.put("file_id",FileUtils.generateUuid());
        cv.put("_data",folder_path);//文件夹路径
        cv.put("parent_path",parent_path);
        cv.put("_display_name",folder_name);
        cv.put("file_modified",now);
        long result = db.insert("t_spacefiles",null,cv);
        return result;
    }

    /**
     * Renames one file within its current folder. The new path is the old parent joined with the
     * new name, so parent_path stays correct and needs no update. For example, /a/x.txt renamed to
     * y.png becomes /a/y.png.
     */
    public static int renameFile(String filePath, String newname) {
        SQLiteDatabase db = getDatabase();
        File file = new File(filePath);
        File parentFile = file.getParentFile();
        File newFile = new File(parentFile,newname);
        String newpath = newFile.getAbsolutePath();

        // media_type is recomputed from the new name, so changing the extension can move the file
        // between the media classes used by queryMediaCursor.
        int fileType = FileTypes.getFileType(newname);
        long now = System.currentTimeMillis();

        String sql2 = String.format("UPDATE t_spacefiles SET _data='%s',_display_name='%s',date_modified=%s,media_type=%s WHERE _data='%s'",
                DbUtils.escapeSql(newpath),
                DbUtils.escapeSql(newname),
                now,
                fileType,
                DbUtils.escapeSql(filePath));
        // Returns the number of rows whose _data matched the old path exactly. 0 means no row had
        // that path.
        int result2 = db.compileStatement(sql2).executeUpdateDelete();
        return result2;
    }

    /**
     * Renames a folder in two steps. The first updates the folder's own row. The second rewrites
     * parent_path and _data for every row inside it at any depth. The result is the sum of both
     * update counts.
     */
    public static int renameFolder(String oldFolderPath, String newName) {
        SQLiteDatabase db = getDatabase();
        File folder = new File(oldFolderPath);
        File parentFile = folder.getParentFile();
        File newFile = new File(parentFile,newName);
        String newFolderPath = newFile.getAbsolutePath();
        int allCount = 0;
        String sql1 = String.format("UPDATE t_spacefiles SET _data='%s',_display_name='%s',date_modified=%s,media_type=%s WHERE _data='%s'",
                DbUtils.escapeSql(newFolderPath),
                DbUtils.escapeSql(newName),
                System.currentTimeMillis(),
                0,
                DbUtils.escapeSql(oldFolderPath));
        int result1 = db.compileStatement(sql1).executeUpdateDelete();
        allCount += result1;
        // SQLite substr is 1-based, so starting at the old length + 1 keeps the text from the
        // separator onward. For old /a/b (length 4, iStart 5), a parent_path of /a/b/c gives
        // substr /c, and a new folder /a/z gives /a/z/c. A parent_path equal to /a/b gives an
        // empty substr and becomes /a/z.
        int iStart = oldFolderPath.length() + 1;
        // 只更新该文件夹自身及其子目录下的数据，不影响同前缀的其他文件夹
        String sql2 = String.format("UPDATE t_spacefiles SET parent_path='%s'||substr(parent_path,%s),date_modified=%s,_data='%s'||substr(_data,%s) WHERE parent_path='%s' OR parent_path LIKE '%s'",
                DbUtils.escapeSql(newFolderPath),iStart,
                System.currentTimeMillis(),
                DbUtils.escapeSql(newFolderPath),iStart,
                DbUtils.escapeSql(oldFolderPath),
                DbUtils.escapeSql(oldFolderPath) + File.separator + "%");
        // This second update relies on the first having changed only the folder's own row. The
        // folder row's parent_path is its own parent and does not match this WHERE, so it is not
        // rewritten twice.
        int result2 = db.compileStatement(sql2).executeUpdateDelete();
        allCount += result2;
        return allCount;
    }

    /**
     * Changes only the stored display name. The path in _data stays the same, so path lookups
     * still find the row. The update is limited to the session's main serial and applies to any
     * user.
     */
    public static int updateDisplayName(String filepath, String alias) {
        SQLiteDatabase db = getDatabase();
        String whereClause = String.format("%s='%s' AND %s='%s'",
                "yunbang_sn",SessionManager.getInstance().getMainSn(),
                "_data",DbUtils.escapeSql(filepath));
        ContentValues cv = new ContentValues();
        cv.put("_display_name",alias);
        int result = db.update("t_spacefiles", cv, whereClause, null);
        return result;
    }

    /**
     * Returns an open cursor over all rows of one media class for the session user and the given
     * serial. The caller must close the cursor. An unknown mediaClass returns null before any
     * query runs.
     */
    public static Cursor queryMediaCursor(int mediaClass, int offset, int maxCount, int sortType, String yunbangSn) {
        String SORT = "";
        // sortType 1 orders newest first by taken year, month, day, taken time and then file_id as
        // a tiebreak. Values outside 1 to 5 leave SORT empty, so SQLite's row order is
        // unspecified.
        switch (sortType) {
            case 1:
                SORT = String.format("ORDER BY %s DESC,%s DESC,%s DESC,%s DESC,%s DESC", "yeartaken", "monthtaken",
                        "daytaken", "datetaken", "file_id");
                break;
            case 2:
                SORT = String.format("ORDER BY %s ASC", "date_modified");
                break;
            case  3:
                SORT = String.format("ORDER BY lower(%s) ASC", "_display_name");
                break;
            case 4://文件修改时间---旧到新
                SORT = String.format("ORDER BY %s ASC", "file_modified");
                break;
            case 5://文件修改时间---新到旧
                SORT = String.format("ORDER BY %s DESC", "file_modified");
                break;
        }
        String limitStr = "";
        // Unlike queryFiles, only a positive maxCount adds a LIMIT. Zero or negative returns all
        // matching rows.
        if (maxCount > 0) {
            limitStr = String.format(" LIMIT %s,%s", String.valueOf(offset), String.valueOf(maxCount));
        }
        String WHERECLAUSE = "";
        // mediaClass 0 selects rows with is_file = 1 rather than a media type. Class 5 combines
        // the media types of classes 1 and 4. Class 8 covers media types 7 to 11, which classes 20
        // to 24 select one at a time. This mapping must match the one in countMedia.
        switch (mediaClass) {
            case 0:
                WHERECLAUSE = String.format(" %s=%s", "is_file", 1);
                break;
            case 1:
                WHERECLAUSE = String.format(" %s IN (%s)", "media_type", 1);
                break;
            case 2:
                WHERECLAUSE = String.format(" %s=%s", "media_type", 2);
                break;
            case 4:
                WHERECLAUSE = String.format(" %s=%s", "media_type", 3);
                break;
            case 5:
                WHERECLAUSE = String.format(" %s IN (%s,%s)", "media_type", 1, 3);
                break;
            case 8:
                WHERECLAUSE = String.format(" %s IN(%s,%s,%s,%s,%s)", "media_type", 8, 10, 9, 11, 7);
                break;
            case 16:
                WHERECLAUSE = String.format(" %s=%s", "media_type", 6);
                break;
            case 20:
                WHERECLAUSE = String.format(" %s=%s","media_type",7);
                break;
            case 21:
                WHERECLAUSE = String.format(" %s=%s","media_type",8);
                break;
            case 22:
                WHERECLAUSE = String.format(" %s=%s","media_type",9);
                break;
            case 23:
                WHERECLAUSE = String.format(" %s=%s","media_type",10);
                break;
            case 24:
                WHERECLAUSE = String.format(" %s=%s","media_type",11);
                break;
            default:
                return null;
        }
        long meiid = SessionManager.getInstance().getUid();
        String sql = String.format("SELECT * FROM t_spacefiles WHERE meiid=%s AND yunbang_sn='%s' AND %s %s %s",
                meiid,yunbangSn,WHERECLAUSE, SORT, limitStr);
        Cursor cursor = getDatabase().rawQuery(sql,null);
        return cursor;
    }

    /**
     * Counts rows using the same mediaClass mapping as queryMediaCursor but without sorting or
     * paging. An unknown class returns 0, which callers cannot tell apart from an empty class.
     */
    public static int countMedia(int mediaClass, String yunbangSn) {
        String WHERECLAUSE;
        switch (mediaClass) {
            case 0:
                WHERECLAUSE = String.format(" %s=%s", "is_file", 1);
                break;
            case 1:
                WHERECLAUSE = String.format(" %s IN (%s)", "media_type", 1);
                break;
            case 2:
                WHERECLAUSE = String.format(" %s=%s", "media_type", 2);
                break;
            case 4:
                WHERECLAUSE = String.format(" %s=%s", "media_type", 3);
                break;
            case 5:
                WHERECLAUSE = String.format(" %s IN (%s,%s)", "media_type", 1, 3);
                break;
            case 8:
                WHERECLAUSE = String.format(" %s IN(%s,%s,%s,%s,%s)", "media_type", 8, 10, 9, 11, 7);
                break;
            case 16:
                WHERECLAUSE = String.format(" %s=%s", "media_type", 6);
                break;
            case 20:
                WHERECLAUSE = String.format(" %s=%s", "media_type", 7);
                break;
            case 21:
                WHERECLAUSE = String.format(" %s=%s", "media_type", 8);
                break;
            case 22:
                WHERECLAUSE = String.format(" %s=%s", "media_type", 9);
                break;
            case 23:
                WHERECLAUSE = String.format(" %s=%s", "media_type", 10);
                break;
            case 24:
                WHERECLAUSE = String.format(" %s=%s", "media_type", 11);
                break;
            default:
                return 0;
        }
        long meiid = SessionManager.getInstance().getUid();
        SQLiteDatabase db = getDatabase();
        String sql = String.format("SELECT count(%s) FROM t_spacefiles WHERE meiid=%s AND yunbang_sn='%s' AND %s", "_id",
                meiid,yunbangSn,WHERECLAUSE);
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql,null);
            // count() always yields exactly one row, so the first row read is returned at once.
            // The final return handles only a failed query, where count is still 0.
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * newName is the full destination path, not a bare name. Its parent becomes the moved row's
     * parent_path. The steps mirror renameFolder: the first update moves the row itself, and the
     * second rewrites any descendants when the path is a folder.
     */
    public static void moveFile(String old_file_path, String newName) {
        SQLiteDatabase db = getDatabase();
        File newFile = new File(newName);
        String newParentPath = newFile.getParent();

        String sql1 = String.format("UPDATE t_spacefiles SET parent_path='%s',_data='%s',date_modified=%s WHERE _data='%s'",
                DbUtils.escapeSql(newParentPath),
                DbUtils.escapeSql(newName),
                System.currentTimeMillis(),
                DbUtils.escapeSql(old_file_path));
        db.compileStatement(sql1).executeUpdateDelete();

        // Uses the same 1-based substr prefix swap as renameFolder. Moving /a/b to /c/b gives
        // iStart 5, so a child parent_path of /a/b/d becomes /c/b + /d. For a plain file no row
        // has it as a parent, and this update changes nothing.
        int iStart = old_file_path.length() + 1;
        // 只更新该文件夹自身及其子目录下的数据，不影响同前缀的其他文件夹
        String sql2 = String.format("UPDATE t_spacefiles SET parent_path='%s'||substr(parent_path,%s),date_modified=%s,_data='%s'||substr(_data,%s) WHERE parent_path='%s' OR parent_path LIKE '%s'",
                DbUtils.escapeSql(newName),iStart,
                System.currentTimeMillis(),
                DbUtils.escapeSql(newName),iStart,
                DbUtils.escapeSql(old_file_path),
                DbUtils.escapeSql(old_file_path) + File.separator + "%");
        db.compileStatement(sql2).executeUpdateDelete();
    }

    /**
     * 清空当前账号在本地数据库中的文件数据
     */
    public static int deleteAllFiles() {
        // Removes every row for the session user under the session's main serial. Rows for other
        // serials of the same user are kept. It returns the number deleted.
        SQLiteDatabase db = getDatabase();
        long meiid = SessionManager.getInstance().getUid();
        String yunbang_sn = SessionManager.getInstance().getMainSn();

        String sql = String.format("DELETE FROM t_spacefiles WHERE meiid=%s AND yunbang_sn='%s'",
                meiid,
                yunbang_sn);
        SQLiteStatement stmt = db.compileStatement(sql);
        return stmt.executeUpdateDelete();
    }

    /**
     * fileIdsSql is inserted verbatim inside IN (...). The caller must pass a ready SQL list, such
     * as 'id1','id2', with the values already quoted and escaped. flag is stored directly in
     * already_collect.
     */
    public static int updateAlreadyCollect(final String fileIdsSql, final int flag) {
        String updateSql = String.format("UPDATE t_spacefiles SET already_collect=%s WHERE file_id IN (%s)",
                flag,
                fileIdsSql);
        return getDatabase().compileStatement(updateSql).executeUpdateDelete();
    }

    /**
     * Sets is_fileshare on rows matched by exact path, limited to the session user and main
     * serial. It returns the number of rows changed, or 0 for empty input.
     */
    public static int updateFileShare(List<String> filepaths, int alreadyShared) {
        if (filepaths == null || filepaths.size() == 0) {
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filepaths.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("'");
            sb.append(DbUtils.escapeSql(filepaths.get(i)));
            sb.append("'");
        }
        long meiid = SessionManager.getInstance().getUid();
        String yunbangSn = SessionManager.getInstance().getMainSn();
        String sql = String.format("UPDATE t_spacefiles SET is_fileshare=%s WHERE meiid=%s AND yunbang_sn='%s' AND _data IN (%s)",
                alreadyShared,
                meiid,
                yunbangSn,
                sb.toString());
        return getDatabase().compileStatement(sql).executeUpdateDelete();
    }

    /**
     * Placeholder 1 holds the share flag, so the ids bind from index 2. For two ids the statement
     * reads SET is_fileshare=? WHERE file_id IN (?,?), bound as flag, id1, id2. Unlike the
     * path-based version, no user or serial filter applies.
     */
    public static int updateFileShareByFileIds(List<String> fileIds, int alreadyShared) {
        if (fileIds == null || fileIds.size() == 0) {
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fileIds.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        SQLiteStatement stmt = getDatabase().compileStatement(
                String.format("UPDATE t_spacefiles SET is_fileshare=? WHERE file_id IN (%s)", sb.toString()));
        stmt.bindLong(1, alreadyShared);
        for (int i = 0; i < fileIds.size(); i++) {
            stmt.bindString(i + 2, fileIds.get(i));
        }
        return stmt.executeUpdateDelete();
    }

}
