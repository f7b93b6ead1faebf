/*
 * Stores and reads the uploaded-history table, a list of local paths per user and device that
 * counts as already uploaded; the queue manager's insert skips those paths. Single rows are added
 * with bound arguments. Deletes and page queries build the SQL text with escaped values. Reads are
 * scoped to the session's current user and main device, and return null instead of an empty list
 * when a page has no rows.
 */
package com.cydeza.meicloud.db;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.BaseDao;
import com.cydeza.meicloud.database.DatabaseHelper;
import com.cydeza.meicloud.entity.UploadedHistory;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * 已上传历史记录表的操作
 * 添加、删除和查询该表中的记录
 */
@SuppressLint("DefaultLocale")
public class UploadedHisDBManager extends BaseDao<UploadedHistory> {

    /**
     * Shared singleton, created lazily by getInstance on first use.
     */
    static UploadedHisDBManager instance;
    /**
     * The column order here must match the bound argument order in insertRecord.
     */
    private String columns = " mei_id,yunbang_sn,local_path,md5 ";

    private UploadedHisDBManager() {
        super(UploadedHistory.class);
    }

    public static UploadedHisDBManager getInstance() {
        if (instance == null)
            instance = new UploadedHisDBManager();
        return instance;
    }

    /**
     * 添加一条
     */
    public void insertRecord(long meiId, String yunbangSn, String localPath, String md5) {
        // Paths that are empty are ignored; an empty md5 or serial is still inserted as given.
        if (TimeStringUtils.isEmpty(localPath)) {
            return;
        }
        String sql = "INSERT INTO t_app_uploadedhis (" + columns + ") values (?, ?, ?, ?)";
        DatabaseHelper.execSql(sql, new String[]{meiId + "", yunbangSn, localPath, md5});


    }

    /**
     * 删除一条
     */
    public int removeByLocalPath(String localPath) {
        if (TextUtils.isEmpty(localPath)) return 0;
        String delete = "DELETE FROM t_app_uploadedHis WHERE local_path='%s'";
        // Single quotes are doubled inline, e.g. "it's.jpg" becomes 'it''s.jpg'. SQLite matches
        // table names case-insensitively, so t_app_uploadedHis and t_app_uploadedhis refer to the
        // same table.
        String sql = String.format(delete, localPath.replaceAll("'", "''"));
        // Deletes the path for every user and device that has it in history.
        int count = database.compileStatement(sql).executeUpdateDelete();
        return count;
    }

    /**
     * 批量删除
     */
    public int removeByLocalPaths(List<String> list) {
        if (list == null || list.size() == 0) {
            return 0;
        }
        StringBuilder builder = new StringBuilder();
        // Builds a quoted IN list, e.g. ["/a","/b"] becomes "'/a','/b'".
        for (int i = 0; i < list.size(); i++) {
            if (i > 0)
                builder.append(",");
            builder.append("'")
                    .append(DbUtils.escapeSql(list.get(i)))
                    .append("'");
        }
        String delete = "DELETE FROM t_app_uploadedHis WHERE local_path IN (%s)";
        String sql = String.format(delete, builder.toString());
        int count = database.compileStatement(sql).executeUpdateDelete();
        return count;
    }

    public void clearCurrentUser() {

        long meiId = SessionManager.getInstance().getUid();
        String yunbangSn = SessionManager.getInstance().getMainSn();
        String sql = "delete from t_app_uploadedhis where mei_id=? and yunbang_sn=? ";
        // Removes all history for the current user and main device, so insertFromLocalFiles will
        // queue those paths again.
        DatabaseHelper.execSql(sql, new String[]{meiId + "", yunbangSn});
    }

    public List<File> getFiles(int pageIndex, int pageCount) {
        // The paging clause comes from DbUtils.buildLimitClause and is appended as-is after the
        // WHERE clause.
        String limit = DbUtils.buildLimitClause(pageIndex, pageCount);
        long meiId = SessionManager.getInstance().getUid();
        String yunbangSn = SessionManager.getInstance().getMainSn();
        String sql = "SELECT local_path FROM t_app_uploadedHis WHERE mei_id=%s AND yunbang_sn='%s' %s";
        sql = String.format(sql, meiId, DbUtils.escapeSql(yunbangSn), limit);
        Cursor cursor = null;
        List<File> fileList = null;
        try {
            cursor = database.rawQuery(sql, null);
            // The list is created only when the page has rows, so an empty page returns null.
            if (cursor.getCount() > 0) {
                fileList = new ArrayList<>();
            }
            while (cursor.moveToNext()) {
                String localPath = cursor.getString(0);
                // Empty paths are skipped, so the list can be shorter than the page size.
                if (!TextUtils.isEmpty(localPath)) {
                    fileList.add(new File(localPath));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileList;
    }

    public List<String> getLocalPaths(int pageIndex, int pageCount) {
        String limit = DbUtils.buildLimitClause(pageIndex, pageCount);
        long meiId = SessionManager.getInstance().getUid();
        String yunbangSn = SessionManager.getInstance().getMainSn();
        String sql = "SELECT local_path FROM t_app_uploadedHis WHERE mei_id=%s AND yunbang_sn='%s' %s";
        // Same query and paging as getFiles, but the raw path strings are returned instead of File
        // objects.
        sql = String.format(sql, meiId, DbUtils.escapeSql(yunbangSn), limit);
        Cursor cursor = null;
        List<String> filePaths = null;
        try {
            cursor = database.rawQuery(sql, null);
            // As in getFiles, an empty page returns null rather than an empty list.
            if (cursor.getCount() > 0) {
                filePaths = new ArrayList<>();
            }
            while (cursor.moveToNext()) {
                String localPath = cursor.getString(0);
                if (!TextUtils.isEmpty(localPath)) {
                    filePaths.add(localPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePaths;
    }

}
