/*
 * Keeps the current session's recent upload and download records in t_app_lately and serves them
 * as day-level groups with a few preview files each. The save methods write one row per record,
 * split date_added into year, month and day columns, and give every file of unknown type its own
 * non-zero file_group_kind, while all other files share group 0. getLatelyItems groups the rows,
 * then getFileList joins each group with t_spacefiles to fetch its files. A group with no joined
 * files triggers one removeOrphans pass and a single reload. Every read filters by the uid and
 * main sn from SessionManager.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LatelyBean;
import com.cydeza.meicloud.bean.LatelyItemBean;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LatelyManager {


    private static LatelyManager instance;

    /**
     * Used by the delete and insert calls; the raw SQL strings name the same table directly, so
     * both must change together.
     */
    private String tableName = "t_app_lately";

    /**
     * Checks for null again inside the class lock, so a caller that waited on the lock reuses the
     * instance the previous holder created.
     */
    public static LatelyManager getInstance() {
        if (instance == null) {
            synchronized (LatelyManager.class) {
                if (instance == null) {
                    instance = new LatelyManager();
                }
            }
        }
        return instance;
    }

    private static String logTag = "MbkLatelyManager";

    private LatelyManager() {
    }


    public List<LatelyItemBean> getLatelyItems(int index, int size)
    {
        // Starts with orphansRemoved false, which allows exactly one cleanup-and-reload pass per
        // call.
        return getLatelyItems(index, size, false);
    }

    private List<LatelyItemBean> getLatelyItems(int index, int size, boolean orphansRemoved)
    {

        List<LatelyItemBean> result = new ArrayList<>();

        long meiId = SessionManager.getInstance().getUid();
        String yunbangSn =  SessionManager.getInstance().getMainSn();
        /**
         * 1.日期  2.操作类型：上传或下载 3.设备类型
         */

        String limit = DbUtils.buildLimitClause(index, size);
        // Fills result with one LatelyItemBean per group, newest group first, and each bean
        // carries the key fields that getFileList needs.
        loadLatelyItems(limit, result, meiId, yunbangSn);

        /**
         * 查询每个组对应的文件
         */
        for(LatelyItemBean it : result)
        {
            // Group 0 holds every known-type file of a day, so it previews up to 4 files; any
            // other kind was allocated to a single unknown-type file, so 1 is enough.
            int fileSize = it.file_group_kind ==0? 4 : 1;
            List<FileInfo> fileInfos = getFileList(it, 0, fileSize);
            // An empty list means the group's rows point at file_ids that are missing from
            // t_spacefiles. The whole page is reloaded after the cleanup because deleted rows
            // change the groups and counts. On the second pass orphansRemoved is true, so a group
            // that is still empty is kept with an empty fileList instead of recursing again.
            if(fileInfos.size()==0 && !orphansRemoved)
            {
                /**
                 * 删除所有无效的缓存
                 */
                removeOrphans();
                return getLatelyItems(index, size, true);
            }
            it.fileList = fileInfos;
        }
        return result;
    }

    /**
     * 加载分组信息 期望返回这种数据结果：  日期  操作类型  是否媒体文件  时间戳 数量
     * @param limit
     * @param result
     * @param meiId
     * @param yunbangSn
     */
    private void loadLatelyItems(String limit, List<LatelyItemBean> result, long meiId, String yunbangSn) {
        // Cursor indexes 0 to 7 below follow this column order. MAX(date_added) orders groups by
        // their newest record, and count(_id) becomes totalFileNumber.
        String filterSql = "SELECT device_type,action_kind,MAX(date_added),yeartaken,monthtaken,daytaken,file_group_kind,count(_id) FROM t_app_lately WHERE meiid=%s AND yunbang_sn='%s' GROUP BY yeartaken,monthtaken,daytaken,action_kind,file_group_kind,device_type ORDER BY MAX(date_added) DESC %s";
        filterSql = String.format(filterSql, meiId, yunbangSn, limit);
        SQLiteDatabase db = DatabaseManager.getOldDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(filterSql, null);
            while (cursor.moveToNext()) {
                LatelyItemBean b = new LatelyItemBean();
                b.deviceType = cursor.getInt(0);
                b.actionKind = cursor.getInt(1);
                b.lastDateAdded = cursor.getLong(2);
                b.year = cursor.getInt(3);
                b.month = cursor.getInt(4);
                b.day = cursor.getInt(5);
                b.file_group_kind = cursor.getInt(6);
                b.totalFileNumber = cursor.getInt(7);
                result.add(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 抓取某人近期上传或下载的内容
     * @param index
     * @param size
     * @return
     */
    public List<LatelyBean> getLatelyBeans(int index, int size, boolean deletePhoneLately)
    {
        String limit = DbUtils.buildLimitClause(index, size);

        String field = "lately_id,action_kind,file_id,meiid,yunbang_sn,date_added,date_modified,device_type,yeartaken,monthtaken,daytaken,is_media_file";
        // Selects only two columns, and the cursor branch below must read exactly those two
        // indexes.
        if(deletePhoneLately)
        {
            field = "lately_id,date_modified";
        }
        String filterSql = "SELECT %s FROM t_app_lately WHERE meiid=%s AND yunbang_sn='%s' ORDER BY date_added desc %s";
        long meiId = SessionManager.getInstance().getUid();
        String yunbangSn =  SessionManager.getInstance().getMainSn();

        List<LatelyBean> res = new ArrayList<LatelyBean>();
        filterSql = String.format(filterSql,field,meiId,yunbangSn, limit);

        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getOldDatabase().rawQuery(filterSql,null);
            while (cursor.moveToNext()) {
                LatelyBean b = new LatelyBean();
                if(deletePhoneLately)
                {
                    b.lately_id = cursor.getLong(0);
                    b.datemodified = cursor.getLong(1);
                }else{
                    b.lately_id = cursor.getLong(0);
                    b.action_kind = cursor.getInt(1);
                    b.fileid = cursor.getString(2);
                    b.meiid = cursor.getLong(3);
                    b.yunbang_sn = cursor.getString(4);
                    b.dateadded = cursor.getLong(5);
                    b.datemodified = cursor.getLong(6);
                    b.device_type = cursor.getInt(7);
                    b.year = cursor.getInt(8);
                    b.month = cursor.getInt(9);
                    b.day = cursor.getInt(10);
                    b.is_media_file = cursor.getInt(11);
                }

                res.add(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return res;
    }


    public int deleteByIds(List<Long> ids)
    {
        // A null or empty list returns 0 without touching the database.
        if(ids == null || ids.size()==0)
        {
            return 0;
        }

        long uid = SessionManager.getInstance().getUid();
        String mainSn = SessionManager.getInstance().getMainSn();
        StringBuilder sb = new StringBuilder();
        // Joins the ids with commas; for example, [3, 7] becomes "3,7" inside IN(...).
        for(int i=0;i<ids.size();i++) {
            if(i>0)
            {
                sb.append(",");
            }
            sb.append(ids.get(i));
        }
        String whereClause = " %s=%s AND %s='%s' AND %s IN(%s)";
        // Limited to the current uid and main sn, so ids belonging to other sessions are left in
        // place. Returns the number of rows deleted.
        whereClause = String.format(whereClause, "meiid", uid, "yunbang_sn", mainSn, "lately_id", sb.toString());
        return DatabaseManager.getOldDatabase().delete(tableName, whereClause, null);
    }

    /**
     * 根据fileid删除
     * @param fileIds
     * @return
     */
    public static int deleteByFileIds(List<String> fileIds)
    {
        // Static, and unlike deleteByIds it is not limited to the session: every row whose file_id
        // is listed is deleted. A null or empty list returns 0.
        if(fileIds == null || fileIds.size() ==0)return  0;
        //fileids 是多个 做拼接
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i< fileIds.size(); i++){
            if(i > 0) sb.append(",");
            sb.append("'");
            String fileId = fileIds.get(i);
            // Doubles single quotes before wrapping the id; for example, ["a'b", "c"] becomes
            // 'a''b','c'.
            sb.append(fileId == null ? null : fileId.replace("'", "''"));
            sb.append("'");
        }
        String sql = "DELETE FROM t_app_lately WHERE file_id IN (%s)";
        sql = String.format(sql, sb.toString());
        SQLiteDatabase db = DatabaseManager.getOldDatabase();
        SQLiteStatement st = db.compileStatement(sql);
        // Returns the number of rows removed.
        int res = st.executeUpdateDelete();
        return res;
    }


    public int saveLatelyBeans(List<LatelyBean> list, String yunbangSn)
    {

        // A null or empty list returns 0 before any write.
        if(list ==null || list.size() ==0) {return  0;}

        // Stores the file records first, so the join in getFileList can find these file_ids. Only
        // insertFiles receives the yunbangSn argument; the rows below are stored under the
        // session's main sn.
        SpaceFilesDbManager.insertFiles(list,yunbangSn);

        long uid = SessionManager.getInstance().getUid();
        String mainSn = SessionManager.getInstance().getMainSn();
        SQLiteDatabase db = DatabaseManager.getOldDatabase();

        int res = 0;

        for (LatelyBean b : list) {
            ContentValues values  = new ContentValues();
            values.put("lately_id",b.lately_id);
            values.put("action_kind",b.action_kind);
            values.put("file_id", b.fileid);
            values.put("meiid", uid);
            values.put("yunbang_sn", mainSn);
            values.put("date_added",b.lately_dateadded);
            values.put("date_modified",b.lately_datemodified);
            values.put("device_type",b.device_type);

            // Splits the formatted yyyy-MM-dd string on '-' into three ints; Integer.valueOf drops
            // leading zeros from the month and day.
            String t = DateUtils.formatTime(b.lately_dateadded,"yyyy-MM-dd");
            String[] parts = t.split("-");
            int y = Integer.valueOf(parts[0]);
            int m = Integer.valueOf(parts[1]);
            int d = Integer.valueOf(parts[2]);

            // Every non-unknown file shares group 0 for its day, action and device.
            int file_group = 0;


            int fileType = FileTypes.getFileType(b.filename);
            /**
             * 不该把未知类型加进去！
             */
            boolean isUnknown = FileUtils.isUnknownType(fileType);
            // Each unknown-type file gets a group number that is unused for the same day, action
            // and device, so it shows as its own group.
            if(isUnknown) {
                file_group = generateFileGroupKind(uid, mainSn, b, y, m, d);
            }



            values.put("yeartaken",y);
            values.put("monthtaken",m);
            values.put("daytaken",d);
            values.put("file_group_kind", file_group);


            // CONFLICT_REPLACE swaps out any row that clashes on a unique key. Only positive row
            // ids are counted.
            long r = db.insertWithOnConflict(tableName,null,values, SQLiteDatabase.CONFLICT_REPLACE);
            if(r > 0){
                res++;
            }
        }
        return res;
    }


    /**
     * 更新
     * @param yunbangSn
     * @param b
     * @return
     */
    public int saveLatelyBean(String yunbangSn, LatelyBean b)
    {
        // Mirrors saveLatelyBeans for one bean, but it stores the yunbangSn argument and does not
        // call insertFiles. It returns 1 on a positive row id and 0 otherwise.
        if(b ==null) return  0;
        int res = 0;
        long uid = SessionManager.getInstance().getUid();
        SQLiteDatabase db = DatabaseManager.getOldDatabase();
        ContentValues values  = new ContentValues();
        values.put("meiid", uid);
        values.put("yunbang_sn", yunbangSn);

        values.put("lately_id",b.lately_id);
        values.put("action_kind",b.action_kind);
        values.put("file_id", b.fileid);
        values.put("date_added",b.lately_dateadded);
        values.put("date_modified",b.lately_datemodified);
        values.put("device_type",b.device_type);

        String t = DateUtils.formatTime(b.lately_dateadded,"yyyy-MM-dd");
        String[] parts = t.split("-");
        int y = Integer.valueOf(parts[0]);
        int m = Integer.valueOf(parts[1]);
        int d = Integer.valueOf(parts[2]);

        int file_group = 0;
        int fileType = FileTypes.getFileType(b.filename);
        /**
         * 不该把未知类型加进去！
         */
        boolean isUnknown = FileUtils.isUnknownType(fileType);
        if(isUnknown) {
            file_group = generateFileGroupKind(uid, yunbangSn, b, y, m, d);
        }


        values.put("yeartaken",y);
        values.put("monthtaken",m);
        values.put("daytaken",d);
        values.put("file_group_kind", file_group);

        long good = db.insertWithOnConflict(tableName,null,values, SQLiteDatabase.CONFLICT_REPLACE);
        if(good > 0){
            res++;
        }

        return res;
    }

    /**
     * Draws random candidates until one matches no row for the same uid, sn, action, device and
     * day, then returns that candidate. The +1 keeps the result at 1 or more, so it never collides
     * with the shared group 0.
     */
    private int generateFileGroupKind(long uid, String yunbangSn, LatelyBean b, int y, int m, int d)
    {
        int res = 0;
        Random random = new Random();
        int r = 0;
        String sql = "SELECT %s FROM t_app_lately WHERE meiid=%s AND yunbang_sn='%s' AND action_kind=%s AND device_type=%s AND yeartaken=%s AND monthtaken=%s AND daytaken=%s AND file_group_kind=%s";

        SQLiteDatabase db = DatabaseManager.getOldDatabase();
        while (true)
        {

            // The search range grows by 100 on each attempt: candidates fall in 1..100 first, then
            // 1..200, and so on, which makes free numbers easier to hit as the day fills up.
            r +=100;
            // When the sum overflows to a negative number it is clamped to Integer.MAX_VALUE, so
            // the argument to nextInt stays positive.
            if(r < 0)
            {
                r = Integer.MAX_VALUE;
            }
            res = random.nextInt(r)+1;

            String testSql  = String.format(sql, "_id", uid, yunbangSn, b.action_kind,b.device_type,y,m,d, res );
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(testSql,null);
                int count = cursor.getCount();
                if (count == 0) {
                    return res;
                }
            } catch (Exception e) {
                // A failed query prints the error and the loop tries another candidate.
                e.printStackTrace();
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
    }


    public void removeOrphans()
    {
        // Applies to every user and sn, not just the current session: it drops each row whose
        // file_id is absent from t_spacefiles.
        String sql = "DELETE FROM t_app_lately WHERE file_id NOT IN(SELECT file_id FROM t_spacefiles)";
        SQLiteDatabase db = DatabaseManager.getOldDatabase();
        db.execSQL(sql);
    }

    public List<FileInfo> getFileList(LatelyItemBean latelyItemBean, int offset, int size)
    {
        long meiId = SessionManager.getInstance().getUid();
        String yunbangSn =  SessionManager.getInstance().getMainSn();
        // Uses the same group key that loadLatelyItems grouped by, and returns only t_spacefiles
        // columns, newest record first.
        String filterSql = " SELECT A.* FROM t_spacefiles AS A JOIN t_app_lately AS B USING(file_id) WHERE B.meiid=%s AND B.yunbang_sn='%s' " +
                "AND B.action_kind=%s AND B.device_type=%s AND B.yeartaken=%s AND B.monthtaken=%s AND B.daytaken=%s AND B.file_group_kind=%s " +
                "ORDER BY B.date_added DESC %s";
        String limit = DbUtils.buildLimitClause(0, size);
        filterSql = String.format(filterSql, meiId, yunbangSn, latelyItemBean.actionKind, latelyItemBean.deviceType, latelyItemBean.year, latelyItemBean.month, latelyItemBean.day, latelyItemBean.file_group_kind, limit);
        Logger.debug(logTag, "sql语句为:" + filterSql);
        List<FileInfo> fileInfos = new ArrayList<FileInfo>();
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getOldDatabase().rawQuery(filterSql, null);

            while (cursor.moveToNext()) {
                // Can read rows straight into FileInfo because A.* selects only the t_spacefiles
                // columns.
                FileInfo fileInfo = SpaceFilesDbManager.cursorToFileInfo(cursor);
                fileInfos.add(fileInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return fileInfos;
    }

}
