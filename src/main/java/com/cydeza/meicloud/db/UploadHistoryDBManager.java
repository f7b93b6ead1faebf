package com.cydeza.meicloud.db;

import android.database.Cursor;

import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.util.DbUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the current user's rows of t_app_uploadlist (written by UploadListDBManager) by priority.
 */
public class UploadHistoryDBManager {
    private static UploadHistoryDBManager instance;

    public static UploadHistoryDBManager getInstance() {
        if (instance == null)
            instance = new UploadHistoryDBManager();
        return instance;
    }

    /**
     * Rows of one upload_prior (-1 for all), newest first; page counts from 0 and a count of 0
     * returns every row.
     */
    public List<Entity3160> queryByPrior(int prior, int page, int count) {
        String query = "SELECT a.file_id,a.local_path,b.yeartaken,b.monthtaken,b.daytaken,b.datetaken,b.latitude,b.longitude,b.filename,b.extentname,b.file_size,b.md5,b.deviceid,b.orientation,b.duration,a.upload_path,a.upload_prior,a.yunbang_sn,a.is_pause,a.date_added,a.local_display_upload_path,a.yunbang_sn"
                + " FROM t_app_uploadlist AS a LEFT OUTER JOIN t_app_local_files AS b ON a.local_path = b.local_path WHERE a.mei_id=?"
                + (prior == -1 ? "" : " AND a.upload_prior=?") + " ORDER BY a.date_added DESC " + DbUtils.buildLimitClause(page * count, count);
        String uid = String.valueOf(SessionManager.getInstance().getUid());
        String[] args = prior == -1 ? new String[]{uid} : new String[]{uid, String.valueOf(prior)};
        ArrayList<Entity3160> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getOldDatabase().rawQuery(query, args);
            while (cursor.moveToNext()) {
                UploadListDBManager.getInstance().readEntity(cursor, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
