/*
 * Manages the upload queue table for the current user and device, keyed by mei_id and yunbang_sn.
 * Rows enter the queue in three ways, each with its own upload_prior value: 0 for bulk selection
 * from the local media index, 1 for explicitly picked paths, and 5 for FileInfo batches. Reads
 * join the queue to t_app_local_files and pass each row through readEntity to build Entity3160
 * objects. clearAll and clearHighPriority always copy priority-0 rows into the uploaded-history
 * tables before deleting. Most values come from SessionManager and are spliced into the SQL text
 * after DbUtils.escapeSql.
 */
package com.cydeza.meicloud.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.BaseDao;
import com.cydeza.meicloud.database.DatabaseHelper;
import com.cydeza.meicloud.entity.UploadQueueItem;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.log.image.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传表的操作大全
 * 添加文件。
 * 移除所有队列中的文件。
 */
@SuppressLint("DefaultLocale")
public class UploadListDBManager extends BaseDao<UploadQueueItem> {
    /**
     * Shared singleton, created lazily by getInstance on first use.
     */
    static UploadListDBManager instance;
    /**
     * Target table for the ContentValues-based insert, update, delete and count helpers below; the
     * raw SQL strings spell the name out instead.
     */
    private String tableName = "t_app_uploadlist";


    private UploadListDBManager() {
        super(UploadQueueItem.class);
    }

    public static UploadListDBManager getInstance() {
        if (instance == null)
            instance = new UploadListDBManager();
        return instance;
    }

    /**
     * 初始化,将本地多媒体文件添加至上传队列
     *
     * @param uploadPath 本地目录，为空时使用共享目录列表
     */
    @SuppressLint("DefaultLocale")
    public boolean insertFromLocalFiles(final long meiId, final String yunbangSn, String uploadPath) {
        // Becomes true only when the INSERT...SELECT reports a positive row id.
        boolean result = false;
        // A device serial is required, because every inserted row and both exclusion subqueries
        // are scoped by it.
        if (TextUtils.isEmpty(yunbangSn)) return false;
        String paths = "";

        // With no explicit directory, the IN list is built from every shared path, e.g.
        // ["/a","/b"] becomes "'/a','/b'"; an empty or null list inserts nothing.
        if (TextUtils.isEmpty(uploadPath)) {
            List<String> list = SessionManager.getInstance().getSharedPathList();
            if (list == null || list.size() == 0) return false;
            // 将本地路径都插入
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0)
                    sb.append(",");
                sb.append("'");
                sb.append(DbUtils.escapeSql(list.get(i)));
                sb.append("'");
            }
            paths = sb.toString();
        } else {
            paths = "'" + DbUtils.escapeSql(uploadPath) + "'";
        }

        // The IN list is lowercased to match lower(parent_path) in the query, so directory
        // matching ignores case; this happens after escaping and does not affect the quoting.
        paths = paths.toLowerCase();

		/*
         * 过滤掉上传过的文件和已在队列中的文件
		 */
        String sqlInsert = "INSERT INTO t_app_uploadlist (%s) SELECT file_id,%d,'%s',local_path,md5,0,0,%d,parent_path FROM t_app_local_files WHERE mediatype IN (1,3) AND lower(parent_path) IN (%s) AND local_path NOT IN (SELECT local_path FROM t_app_uploadedhis WHERE mei_id=%d AND yunbang_sn='%s') AND local_path NOT IN (SELECT local_path FROM t_app_uploadlist  WHERE mei_id=%d AND yunbang_sn='%s') ";

        long count = 0;
        // Copies matching local media rows straight into the queue in one statement, with
        // upload_status 0, upload_prior 0 and the current time as date_added. Paths already in the
        // uploaded history or already queued for the same user and device are skipped, so a repeat
        // call adds only new files.
        String where = String.format(sqlInsert, "file_id,mei_id,yunbang_sn,local_path,md5,upload_status,upload_prior,date_added,parent_path",
                meiId, DbUtils.escapeSql(yunbangSn), System.currentTimeMillis(), paths, meiId, DbUtils.escapeSql(yunbangSn), meiId, DbUtils.escapeSql(yunbangSn), meiId, DbUtils.escapeSql(yunbangSn));

        // executeInsert reports the id of the last inserted row, so a count greater than zero
        // means at least one row went in.
        count = DatabaseHelper.database.compileStatement(where).executeInsert();
        if (count > 0) {

            result = true;
        }

        return result;
    }

    /***
     * 批量添加本地图片或者视频
     */
    public int addLocalPaths(final List<String> paths, String uploadToPath, String displayPath) {
        // Null or empty input returns 0 without touching the session.
        if (paths == null || paths.size() == 0) {
            return 0;
        }
        SessionManager sm = SessionManager.getInstance();
        // Rows are always queued for the logged-in user and main device. Without a main serial,
        // nothing is inserted.
        final long meiId = sm.getUid();
        final String yunbangSn = sm.getMainSn();
        int count = 0;

        if (TextUtils.isEmpty(yunbangSn)) {
            return 0;
        }
        List<ContentValues> contentValues = new ArrayList<ContentValues>();
        for (String localpath : paths) {
            // Null paths and files that no longer exist on disk are silently dropped, so the
            // return value can be smaller than paths.size().
            if (localpath == null) continue;
            File localFile = new File(localpath);
            if (!localFile.exists()) continue;

            //如果是本地展示目录，为空或者localpath路径为空则不展示
            String displayUploadPath;
            // The display path is the display folder plus the file's own name, e.g. displayPath
            // "/show" and localpath "/dcim/a.jpg" give "/show/a.jpg"; an empty displayPath stores
            // "".
            if (TextUtils.isEmpty(displayPath) || TextUtils.isEmpty(localpath)) {
                displayUploadPath = "";
            } else {
                displayUploadPath = new File(displayPath, localFile.getName()).getAbsolutePath();
            }

            ContentValues v = new ContentValues();
            // Each entry gets a fresh id from FileUtils.generateUuid, so queuing the same path
            // twice produces two separate rows.
            v.put("file_id", FileUtils.generateUuid());
            v.put("local_path", localpath);
            v.put("parent_path", localFile.getParent());
            v.put("mei_id", meiId);
            v.put("yunbang_sn", yunbangSn);
            v.put("upload_path", uploadToPath);
            // Priority 1 marks user-picked items. readEntity maps this value to upload_kind 8, and
            // clearHighPriority and getUploadsByPaths select rows by it.
            v.put("upload_prior", 1);
            v.put("upload_status", 0);
            v.put("date_added", System.currentTimeMillis());
            v.put("is_pause", 0);
            v.put("md5", "");
            v.put("local_display_upload_path", displayUploadPath);
            contentValues.add(v);
        }
        // Returns whatever DbUtils.insertAll reports for the batch.
        count = DbUtils.insertAll(DatabaseHelper.database, tableName, contentValues);

        return count;
    }

    /**
     * 批量添加文件信息到上传队列
     */
    public int addFileInfos(final long meiId, final String yunbangSn, final List<FileInfo> path) {
        if (path == null || path.size() == 0) {
            return 0;
        }
        int count = 0;
        // A zero user id is rejected here too, unlike addLocalPaths, which reads the id from the
        // session.
        if (TextUtils.isEmpty(yunbangSn) || meiId == 0) {
            return 0;
        }
        List<ContentValues> contentValues = new ArrayList<ContentValues>();
        for (FileInfo file : path) {
            if (file.localpath == null) continue;
            File localFile = new File(file.localpath);
            if (!localFile.exists()) continue;
            ContentValues v = new ContentValues();
            // Keeps the caller's own file id, unlike addLocalPaths, which generates one; no
            // upload_path or display path is stored.
            v.put("file_id", file.fileid);
            v.put("local_path", file.localpath);
            v.put("parent_path", localFile.getParent());
            v.put("mei_id", meiId);
            v.put("yunbang_sn", yunbangSn);
            // Priority 5 maps to upload_kind 20 in readEntity, is excluded from setPauseAll, and
            // is removed as a group by deleteByPriority.
            v.put("upload_prior", 5);
            v.put("upload_status", 0);
            v.put("date_added", System.currentTimeMillis());
            v.put("is_pause", 0);
            v.put("md5", "");
            contentValues.add(v);
        }
        count = DbUtils.insertAll(DatabaseHelper.database, tableName, contentValues);
        return count;
    }

    /**
     * 删除所有
     */
    public void clearAll() {
        // Priority-0 rows must be copied to history before the DELETE, otherwise they would be
        // lost without ever reaching the history tables.
        transferToHistory();
        SessionManager sm = SessionManager.getInstance();
        long meiId = sm.getUid();
        String yunbangSn = sm.getMainSn();
        String deleteAll = "DELETE FROM t_app_uploadlist WHERE mei_id=%s AND yunbang_sn='%s'";
        String sql = String.format(deleteAll, meiId, DbUtils.escapeSql(yunbangSn));
        // Removes every priority for this user and device, including rows from addFileInfos.
        database.execSQL(sql);
    }


    /**
     * 删除当前用户 upload_prior=1 的记录
     */
    public void clearHighPriority() {
        // Archives the priority-0 rows first, but the DELETE then removes only priority-1 rows for
        // this user across all devices, so the archived rows stay in the queue.
        transferToHistory();
        String deleteAll = "DELETE FROM t_app_uploadlist WHERE mei_id=%s AND upload_prior=1";
        long meiId = SessionManager.getInstance().getUid();
        String sql = String.format(deleteAll, meiId);
        database.execSQL(sql);
    }


    //将当前用户 upload_prior=0 的队列记录分页转存到已上传历史表
    private void transferToHistory() {
        SessionManager sm = SessionManager.getInstance();
        long meiId = sm.getUid();
        String yunbangSn = sm.getMainSn();
        // The loop keeps going until a page returns no rows; the starting value of 100 only makes
        // sure the first page is read.
        int cout = 100;
        int pos = 0;
        List<ContentValues> contentValues = new ArrayList<ContentValues>();
        while (cout > 0) {
            // Reads one page of 100 rows at offset pos. Nothing is deleted from the queue here, so
            // the offsets stay valid across pages: e.g. 250 rows are read at offsets 0, 100 and
            // 200, then the page at 300 is empty and the loop ends.
            String where = String.format("SELECT local_path,md5,mei_id,yunbang_sn FROM t_app_uploadlist WHERE mei_id=%s AND yunbang_sn='%s' AND upload_prior=0 limit %s,100", meiId, DbUtils.escapeSql(yunbangSn), pos);
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(where, null);
                while (cursor.moveToNext()) {
                    ContentValues v = new ContentValues();
                    v.put(cursor.getColumnName(0), cursor.getString(0));
                    v.put(cursor.getColumnName(1), cursor.getString(1));
                    v.put(cursor.getColumnName(2), cursor.getLong(2));
                    v.put(cursor.getColumnName(3), cursor.getString(3));
                    contentValues.add(v);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            cout = contentValues.size();
            pos += cout;
            //插入全部纪录表，登录表
            DbUtils.insertAll(database, "t_app_uploadedHis", contentValues);
            //插入本地纪录表
            if (UploadedListDb.getInstance().database != null) {
                // A second copy goes into UploadedListDb's own history table, but only while that
                // database is open.
                DbUtils.insertAll(UploadedListDb.getInstance().database, "t_app_uploadedHis", contentValues);
            }
            // The list is reused for the next page and must be emptied, or rows would be
            // re-inserted and cout would never reach 0.
            contentValues.clear();
        }
    }

    /**
     * 移除某条
     */
    public boolean removeItem(long meiId, String yunbangSn, String localPath) {
        // Both a device serial and a path are required; meiId is not checked.
        if (TimeStringUtils.isEmpty(yunbangSn) || TimeStringUtils.isEmpty(localPath)) {
            return false;
        }
        String delete = "DELETE FROM t_app_uploadlist WHERE mei_id=%s AND local_path='%s' AND yunbang_sn='%s'";
        String sql = String.format(delete, meiId, DbUtils.escapeSql(localPath), DbUtils.escapeSql(yunbangSn));
        int count = database.compileStatement(sql).executeUpdateDelete();
        // True when at least one queued row for this user, device and path was removed.
        return count > 0;
    }

    /**
     * 移除上传队列指定记录
     */
    public int removeByLocalPath(String localPath) {
        if (TextUtils.isEmpty(localPath)) return 0;
        // Matches on path alone, so the row is removed for every user and device that queued it.
        String delete = "DELETE FROM t_app_uploadlist WHERE local_path='%s'";
        String sql = String.format(delete, DbUtils.escapeSql(localPath));
        int count = database.compileStatement(sql).executeUpdateDelete();
        return count;
    }

    public void clearCurrentUser() {
        // Uses bound arguments, so the user id and serial need no escaping here.
        DatabaseHelper.execSql("delete from t_app_uploadlist where mei_id=? and yunbang_sn=? ", new String[]{SessionManager.getInstance().getUid() + "", SessionManager.getInstance().getMainSn()});
    }

    /**
     * 更新指定文件的 file_id
     */
    public int updateFileId(long meiId, String yunbangSn, String localPath, String fileId) {
        ContentValues values = new ContentValues();
        values.put("file_id", fileId);
        // The whole condition is built as text with escaped values, which is why the where-args
        // array is null.
        String where = String.format(" %s=%s AND %s='%s' AND %s='%s'", "mei_id", meiId, "yunbang_sn", DbUtils.escapeSql(yunbangSn), "local_path", DbUtils.escapeSql(localPath));
        // Returns the number of queue rows updated; 0 means no row matched the user, device and
        // path.
        int count = DatabaseHelper.database.update("t_app_uploadlist", values, where, null);
        return count;
    }

    /**
     * 删除 upload_prior=5 的记录
     */
    public int deleteByPriority(long meiId, String yunbangSn) {
        String delete = "mei_id=%s AND yunbang_sn='%s' AND upload_prior=5";
        String where = String.format(delete, meiId, DbUtils.escapeSql(yunbangSn));
        // Removes only the rows added by addFileInfos for the given user and device.
        return database.delete(this.tableName, where, null);
    }


    /**
     * Turns one cursor row into an Entity3160 and appends it to result. The column indexes depend
     * on the exact SELECT order used in getAllUploads and getUploadsByPaths. Column 9 (extentname)
     * is never read; the extension is taken from the path instead. Any exception is swallowed, so
     * a bad row is skipped and the caller keeps iterating.
     */
    void readEntity(Cursor cursor, ArrayList<Entity3160> result) {
        try {
            // select a.file_id,
            // a.local_path,
            // b.yeartaken,
            // b.monthtaken,
            // b.daytaken,
            // b.datetaken,
            // b.latitude,
            // b.longitude,
            // b.filename,
            // b.extentname,
            // b.file_size,
            // b.md5,
            // b.deviceid,
            // b.orientation,
            // b.duration,
            // a.upload_path,
            // a.upload_prior,
            // a.yunbang_sn,
            // a.is_pause,
            // a.date_added,
            // a.local_display_upload_path ,
            // a.yunbang_sn
            Entity3160 entity = new Entity3160();
            entity.setMeiid(SessionManager.getInstance().getUid());
            String fileId = cursor.getString(0);
            // A row without a file id, as LEFT JOIN nulls can produce, gets a fresh id from
            // MediaUtils.generateUuid.
            entity.fileid = TimeStringUtils.isEmpty(fileId) ? MediaUtils.generateUuid() : fileId;
            entity.setLocalPath(cursor.getString(1));
            entity.setYear(cursor.getInt(2));
            entity.setMonth(cursor.getInt(3));
            entity.setDay(cursor.getInt(4));
            entity.setPhototime(cursor.getLong(5));
            entity.setLatitude(cursor.getDouble(6));
            entity.setLongitude(cursor.getDouble(7));
            entity.setFilename(cursor.getString(8));
            if (entity.getLocalPath().lastIndexOf(".") >= 0) {
                // Takes the text from the last dot onward, e.g. "/dcim/a.jpg" gives ".jpg"; a path
                // with no dot leaves the extension unset.
                entity.setExtenname(entity.getLocalPath().substring(entity.getLocalPath().lastIndexOf(".")));
            }
            entity.setFilesize(cursor.getLong(10));
            entity.setMd5(cursor.getString(11));
            entity.setDeviceid(cursor.getString(12));
            entity.setOrientation(cursor.getShort(13));
            entity.setDuration(cursor.getLong(14));
            // Column 15 is the queue's upload_path; updatePause later matches it again through
            // folder_path.
            entity.setFolder_path(cursor.getString(15));
            entity.upload_prior = cursor.getInt(16);
            entity.yunbang_sn = cursor.getString(17);
            entity.isPauseed = cursor.getInt(18) == 1;
            entity.date_added = cursor.getLong(19);
            entity.local_display_path = cursor.getString(20);
            // Column 21 repeats a.yunbang_sn, so the device serial and yunbang_sn hold the same
            // value.
            entity.setDeviceSn(cursor.getString(21));

            int upload_kind = 0;
            // Maps queue priority to upload kind: 5 gives 20, 1 gives 8, and anything else,
            // including 0, gives 0.
            switch (entity.upload_prior) {
                case 5:
                    upload_kind = 20;
                    break;
                case 1:
                    upload_kind = 8;
                    break;
                default:
                    break;
            }
            entity.setUpload_kind(upload_kind);

            // 设置文件类型
            entity.mediaType = FileTypes.getFileType(entity.getLocalPath());

            // When the joined media row is missing, filename comes back empty, so the name and
            // size are read from the file on disk; a missing file gives length 0.
            if (TextUtils.isEmpty(entity.filename)) {
                File file = new File(entity.getLocalPath());
                entity.filename = file.getName();
                entity.filesize = file.length();
            }
            result.add(entity);
        } catch (Exception e) {
        }
    }

    /**
     * 获取所有上传的信息
     */
    public ArrayList<Entity3160> getAllUploads() {
        SessionManager sm = SessionManager.getInstance();
        // The column order here is the contract readEntity reads by index. The LEFT JOIN keeps
        // queue rows that have no local media entry, with their b columns left null.
        String query = "SELECT a.file_id,a.local_path,b.yeartaken,b.monthtaken,b.daytaken,b.datetaken,b.latitude,b.longitude,b.filename,b.extentname,b.file_size,b.md5,b.deviceid,b.orientation,b.duration,a.upload_path,a.upload_prior,a.yunbang_sn,a.is_pause,a.date_added,a.local_display_upload_path,a.yunbang_sn"
                + " from t_app_uploadlist as a LEFT OUTER JOIN t_app_local_files as b on a.local_path = b.local_path"
                + " WHERE a.mei_id=%d AND a.upload_status IN (0,1,2)";

        // Filters by user only, not by device serial, so queued rows for every device of this user
        // are returned. Only upload_status 0, 1 and 2 are included.
        query = String.format(query, sm.getUid());

        Cursor cursor = null;
        ArrayList<Entity3160> result = new ArrayList<Entity3160>();

        try {
            cursor = DatabaseHelper.database.rawQuery(query, null);

            while (cursor.moveToNext()) {
                readEntity(cursor, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a failure part-way through, the rows read so far are still returned.
            Logger.error("MbkUploadListDBManager", "查询发生异常：", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * 根据本地路径列表和上传目录，查询 upload_prior=1 的上传记录
     */

    public ArrayList<Entity3160> getUploadsByPaths(List<String> sysPaths, String casualFolderPath) {

        // Returns null rather than an empty list when no paths are given, so callers must check
        // for null.
        if (sysPaths == null || sysPaths.size() == 0) return null;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sysPaths.size(); i++) {
            if (i > 0)
                builder.append(",");
            builder.append("'").append(DbUtils.escapeSql(sysPaths.get(i))).append("'");
        }
        String folderPath = DbUtils.escapeSql(casualFolderPath);

        // Restricted to priority-1 rows whose local path is in the given list and whose
        // upload_path equals the folder, newest taken first within status and priority.
        String query = "SELECT a.file_id,a.local_path,b.yeartaken,b.monthtaken,b.daytaken,b.datetaken,b.latitude,b.longitude,b.filename,b.extentname,b.file_size,b.md5,b.deviceid,b.orientation,b.duration,a.upload_path,a.upload_prior,a.yunbang_sn,a.is_pause,a.date_added,a.local_display_upload_path,a.yunbang_sn FROM t_app_uploadlist AS a LEFT OUTER JOIN t_app_local_files AS b ON a.local_path = b.local_path WHERE a.mei_id=%d AND a.upload_status IN (0,1,2) AND a.upload_prior=1 AND a.%s IN(%s) AND a.upload_path='%s' ORDER BY a.upload_status DESC,a.upload_prior DESC,b.datetaken DESC";
        query = String.format(query, SessionManager.getInstance().getUid(), "local_path", builder.toString(), folderPath);
        Cursor cursor = DatabaseHelper.database.rawQuery(query, null);
        // A null cursor returns null, while no matches returns an empty list.
        if (cursor == null) return null;
        ArrayList<Entity3160> result = new ArrayList<Entity3160>();
        while (cursor.moveToNext()) {
            readEntity(cursor, result);
        }

        cursor.close();
        return result;
    }


    /**
     * 全部暂停或者开启
     */
    public int setPauseAll(int ispause) {
        long meiId = SessionManager.getInstance().getUid();
        ContentValues values = new ContentValues();
        // Only rows whose priority is not 0 or 5 are paused or resumed, so in practice the
        // user-picked priority-1 items; the flag is written as given.
        String where = String.format("mei_id=%s AND upload_prior NOT IN (0,5)", meiId);
        values.put("is_pause", ispause);
        return database.update(tableName, values, where, null);
    }

    /**
     * 更新暂停,用户手动点击暂停按钮时使用
     */
    public int updatePause(final Entity3160 entity3161) {
        // Writes the entity's current pause state; the caller toggles isPauseed before calling.
        int pause = entity3161.isPauseed ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put("is_pause", pause);
        long meiId = SessionManager.getInstance().getUid();
        // Priority-0 rows are matched by user, device, path and priority. Other priorities also
        // need upload_path, since one path can be queued into several folders.
        String delete = entity3161.upload_prior == 0 ?
                "mei_id=%s AND yunbang_sn='%s' AND local_path='%s' AND upload_prior=%s " :
                "mei_id=%s AND yunbang_sn='%s' AND local_path='%s' AND upload_prior=%s AND upload_path='%s'";

        String where = entity3161.upload_prior == 0 ?
                String.format(delete, meiId, DbUtils.escapeSql(entity3161.yunbang_sn), DbUtils.escapeSql(entity3161.localpath), entity3161.upload_prior) :
                String.format(delete, meiId, DbUtils.escapeSql(entity3161.yunbang_sn), DbUtils.escapeSql(entity3161.localpath), entity3161.upload_prior, DbUtils.escapeSql(entity3161.folder_path));


        return database.update(tableName, values, where, null);
    }

    /**
     * 删除指定父目录下 upload_prior=0 的记录
     */
    public int deleteByParentPath(long meiId, String yunbangSn, String parentPath) {
        if (TextUtils.isEmpty(parentPath)) return 0;
        // Both the argument and the column are lowercased, so "/DCIM/Camera" also deletes rows
        // stored as "/dcim/camera".
        parentPath = parentPath.toLowerCase();

        // Deletes only priority-0 rows, leaving explicitly added files in that directory queued.
        String delete = "DELETE FROM %s WHERE upload_prior=0 and mei_id=%s AND yunbang_sn='%s' AND lower(parent_path) ='%s'";
        delete = String.format(delete, tableName, meiId, DbUtils.escapeSql(yunbangSn), DbUtils.escapeSql(parentPath));
        SQLiteStatement state = database.compileStatement(delete);
        int count = state.executeUpdateDelete();
        return count;
    }

    /**
     * 统计指定优先级的记录数
     */
    public int countByPriority(int priority) {
        long meiId = SessionManager.getInstance().getUid();
        String yunbangSn = SessionManager.getInstance().getMainSn();
        String sql = "SELECT count(file_id) FROM %s WHERE mei_id=%d AND yunbang_sn='%s' AND upload_prior=%d";
        sql = String.format(sql, tableName, meiId, DbUtils.escapeSql(yunbangSn), priority);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            // The aggregate yields one row, so the first value is returned; 0 is returned on error
            // or when no cursor row exists.
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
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
}
