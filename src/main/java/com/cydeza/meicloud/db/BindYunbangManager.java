/*
 * Keeps the list of bound yunbang devices for each account in one SQLite table, reached through a
 * lazily created shared instance. Devices from the protocol layer are turned into ContentValues
 * for bulk inserts, and cursor rows are read back into YunbangEntity objects or FileInfo entries.
 * Rows are keyed by meiid plus yunbang_sn, while master_meiid links a device to its main account.
 * Every query closes its cursor in a finally block, and most log errors and return null, empty or
 * zero instead of throwing.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.protocol.bmodel.Entity1106;
import com.cydeza.meicloud.protocol.model.YunbangEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 绑定的云棒表
 */

public class BindYunbangManager {
    /**
     * The private constructor means getInstance is the only way to get an object, so all callers
     * share the same fields.
     */
    private BindYunbangManager() {
    }

    /**
     * Fetched on each call instead of cached, so every operation uses whatever base-info database
     * DatabaseManager currently returns.
     */
    public SQLiteDatabase getDatabase() {
        return DatabaseManager.getBaseInfoDatabase();
    }

    /**
     * Stays null until the first getInstance call creates it.
     */
    static BindYunbangManager instance;
    public String tableName = "t_app_bindyunbangs";
    /**
     * The order here fixes the cursor indexes used by queryBySn, queryByMasterMeiid and
     * queryAllByMeiid: index 0 is meiid and index 12 is master_meiid. Inserting or moving a name
     * means changing every getX(n) call that follows.
     */
    public String columns = "meiid" +
            ",yunbang_sn" +
            ",inner_ip" +
            ",inner_ssid" +
            ",last_time" +
            ",meios_versioncode" +
            ",meios_versionname" +
            ",outer_ip" +
            ",outer_ssid" +
            ",yunbang_name" +
            ",yunbang_classify" +
            ",yunbang_status" +
            ",master_meiid";

    /**
     * There is no locking, so the check and the assignment are not atomic when called from several
     * threads at once.
     */
    public static BindYunbangManager getInstance() {
        if (instance == null) {
            instance = new BindYunbangManager();
        }
        return instance;
    }

    /**
     * 插入云棒
     */
    public int insertYunbangs(List<YunbangEntity> objs) {
        // A null or empty list returns 0 without opening the database.
        if (objs != null && objs.size() != 0) {
            List<ContentValues> list = new ArrayList<ContentValues>();
            for (YunbangEntity obj : objs) {
                list.add(toContentValues(obj));
            }
            // Returns whatever count DbUtils.insertAll reports for the ContentValues built by
            // toContentValues.
            return DbUtils.insertAll(getDatabase(), tableName, list);
        }
        return 0;
    }

    /**
     * 更新云棒信息
     */
    public void updateYunbangInfo(long meiid, String sn, Entity1106 rspData) {
        ContentValues values = new ContentValues();
        values.put("yunbang_name", rspData.getMainsn_name());
        values.put("meios_versionname", rspData.getMeios_version());
        values.put("meios_versioncode", rspData.getMeios_inversion());
        values.put("yunbang_status", 1);
        // meiid is formatted straight into the SQL because it is a long, while sn goes through a
        // bound argument. String.valueOf turns a null sn into the text "null", so such a call
        // matches no real row.
        String condition = String.format("meiid=%s AND yunbang_sn=?", meiid);
        // The status is always set to 1 here, whatever the stored value was, and only the name and
        // version fields come from rspData.
        getDatabase().update("t_app_bindyunbangs", values, condition, new String[]{String.valueOf(sn)});
    }

    /**
     * 转ContentValues
     */
    private ContentValues toContentValues(YunbangEntity o) {
        // Keys match the column names in columns, but the field names differ, for example mainsn
        // goes to yunbang_sn and version_code to meios_versioncode.
        ContentValues values = new ContentValues();
        values.put("meiid", o.meiid);
        values.put("yunbang_sn", o.mainsn);
        values.put("inner_ip", o.inner_ip);
        values.put("inner_ssid", o.inner_ssid);
        values.put("last_time", o.last_time);
        values.put("meios_versioncode", o.version_code);
        values.put("meios_versionname", o.meios_versionname);
        values.put("outer_ip", o.outer_ip);
        values.put("outer_ssid", o.outer_ssid);
        values.put("yunbang_name", o.yunbangname);
        values.put("yunbang_classify", o.yunbangclassify);
        values.put("yunbang_status", o.yunbangstatus);
        values.put("master_meiid", o.master_meiid);
        return values;
    }


    public int deleteByMeiid(long meiid) {
        // Removes every device bound to this meiid and returns the number of rows deleted.
        String sql = String.format("DELETE FROM t_app_bindyunbangs WHERE meiid=%s", meiid);
        SQLiteStatement stmt = getDatabase().compileStatement(sql);
        return stmt.executeUpdateDelete();
    }

    public int deleteByMeiidAndSn(long meiid, String sn) {
        // Deletes only the one device matching both keys, so the result is normally 0 or 1.
        String sql = String.format("DELETE FROM t_app_bindyunbangs WHERE meiid=%s AND yunbang_sn=?", meiid);
        SQLiteStatement stmt = getDatabase().compileStatement(sql);
        stmt.bindString(1, String.valueOf(sn));
        return stmt.executeUpdateDelete();
    }

    /**
     * 根据meiid和sn 查询云棒
     */
    public YunbangEntity queryBySn(long meiid, String sn) {
        // meiid is formatted into the SQL and the sn is bound, so an sn holding quotes cannot
        // change the statement.
        String sql = String.format(
                " SELECT %s" +
                        " FROM t_app_bindyunbangs" +
                        " WHERE meiid=%s AND yunbang_sn=?", columns, meiid);
        Cursor c = null;
        YunbangEntity result = null;
        try {
            c = getDatabase().rawQuery(sql, new String[]{String.valueOf(sn)});
            // If several rows match, each one replaces result, so the last row read is returned.
            // No rows, or an exception, gives null.
            while (c.moveToNext()) {
                YunbangEntity obj = new YunbangEntity();
                result = obj;
                obj.meiid = c.getLong(0);
                obj.mainsn = c.getString(1);
                obj.inner_ip = c.getString(2);
                obj.inner_ssid = c.getString(3);
                obj.last_time = c.getLong(4);
                obj.version_code = c.getInt(5);
                obj.meios_versionname = c.getString(6);
                obj.outer_ip = c.getString(7);
                obj.outer_ssid = c.getString(8);
                obj.yunbangname = c.getString(9);
                obj.yunbangclassify = c.getInt(10);
                obj.yunbangstatus = c.getInt(11);
                obj.master_meiid = c.getLong(12);
            }
        } catch (Exception e) {
            Logger.error("MbkBindsDBManager", "发生异常：", e);
        } finally {
            // Closing in finally releases the cursor even after a read error or an early return.
            if (c != null)
                c.close();
        }
        return result;
    }


    /**
     * 根据主设备meiid 查询所有的云棒
     */
    public List<YunbangEntity> queryByMasterMeiid(long masterMeiid) {
        // Both meiid and master_meiid must equal the same argument, so only devices whose own
        // meiid is also their master are returned.
        String sql = String.format(
                " SELECT %s" +
                        " FROM t_app_bindyunbangs" +
                        " WHERE meiid=%s AND master_meiid=%s ",
                columns, masterMeiid, masterMeiid);
        Cursor c = null;
        ArrayList<YunbangEntity> result = null;
        try {
            c = getDatabase().rawQuery(sql, null);
            // The list is made only when rows exist, so callers get null, not an empty list, when
            // nothing matches.
            if (c.getCount() > 0)
                result = new ArrayList<YunbangEntity>();
            while (c.moveToNext()) {
                YunbangEntity obj = new YunbangEntity();
                obj.meiid = c.getLong(0);
                obj.mainsn = c.getString(1);
                obj.inner_ip = c.getString(2);
                obj.inner_ssid = c.getString(3);
                obj.last_time = c.getLong(4);
                obj.version_code = c.getInt(5);
                obj.meios_versionname = c.getString(6);
                obj.outer_ip = c.getString(7);
                obj.outer_ssid = c.getString(8);
                obj.yunbangname = c.getString(9);
                obj.yunbangclassify = c.getInt(10);
                obj.yunbangstatus = c.getInt(11);
                obj.master_meiid = c.getLong(12);
                result.add(obj);
            }
        } catch (Exception e) {
            Logger.error("MbkBindsDBManager", "发生异常：", e);
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    public int countByMasterMeiid(long masterMeiid) {
        // Uses the same meiid and master_meiid condition as queryByMasterMeiid, so the count
        // matches that list's size. It returns 0 on an empty table or on an error.
        String sql = String.format(
                " SELECT count(yunbang_sn)" +
                        " FROM t_app_bindyunbangs" +
                        " WHERE meiid=%s AND master_meiid=%s ",
                masterMeiid, masterMeiid);
        Cursor c = null;
        try {
            c = getDatabase().rawQuery(sql, null);
            // A count query gives one row, so the first row is returned and the loop body never
            // runs twice.
            while (c.moveToNext()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            Logger.error("MbkBindsDBManager", "发生异常：", e);
        } finally {
            if (c != null)
                c.close();
        }
        return 0;
    }


    public List<FileInfo> queryFileInfos(long meiid, String sn) {
        // An empty or null sn drops the filter and leaves args null, giving all devices for the
        // account. Otherwise the sn is bound as the one placeholder.
        String filter = TextUtils.isEmpty(sn) ? "" : "AND yunbang_sn=?";
        String[] args = TextUtils.isEmpty(sn) ? null : new String[]{sn};
        String sql = String.format(
                " SELECT yunbang_sn,yunbang_name" +
                        " FROM t_app_bindyunbangs" +
                        " WHERE meiid=%s AND master_meiid=%s %s ",
                meiid, meiid, filter);
        Cursor c = null;
        ArrayList<FileInfo> result = null;
        try {
            c = getDatabase().rawQuery(sql, args);
            if (c.getCount() > 0)
                result = new ArrayList<FileInfo>();
            while (c.moveToNext()) {
                FileInfo obj = new FileInfo();
                obj.yunbang_sn = c.getString(0);
                obj.filename = c.getString(1);
                // Every entry built here gets mediatype 30, and the yunbang name fills filename.
                obj.mediatype = 30;
                result.add(obj);
            }
        } catch (Exception e) {
            Logger.error("MbkBindsDBManager", "发生异常：", e);
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * 查询第一个sn
     */
    public String queryFirstSn(long meiid) {
        // LIMIT 0,1 with the ascending name order picks the sn of the device whose name sorts
        // first. It returns null when the account has no devices or the query fails.
        String sql = String.format("SELECT yunbang_sn" +
                " FROM t_app_bindyunbangs" +
                " WHERE meiid=%s ORDER BY yunbang_name ASC LIMIT 0,1", meiid);
        Cursor c = null;
        try {
            c = getDatabase().rawQuery(sql, null);
            while (c.moveToNext()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    public List<YunbangEntity> queryAllByMeiid(long meiid) {
        String sql = String.format(
                " SELECT %s" +
                        " FROM t_app_bindyunbangs" +
                        " WHERE meiid=%s ORDER BY yunbang_name ASC",
                columns, meiid);
        Cursor c = null;
        // Made before the query, so this method returns an empty list instead of null when nothing
        // matches or an error occurs.
        List<YunbangEntity> list = new ArrayList<YunbangEntity>();
        try {
            c = getDatabase().rawQuery(sql, null);
            while (c.moveToNext()) {
                YunbangEntity obj = new YunbangEntity();
                obj.meiid = c.getLong(0);
                obj.mainsn = c.getString(1);
                obj.inner_ip = c.getString(2);
                obj.inner_ssid = c.getString(3);
                obj.last_time = c.getLong(4);
                obj.version_code = c.getInt(5);
                obj.meios_versionname = c.getString(6);
                obj.outer_ip = c.getString(7);
                obj.outer_ssid = c.getString(8);
                obj.yunbangname = c.getString(9);
                obj.yunbangclassify = c.getInt(10);
                obj.yunbangstatus = c.getInt(11);
                obj.master_meiid = c.getLong(12);
                list.add(obj);
            }
        } catch (Exception e) {
            Logger.error("MbkBindsDBManager", "发生异常：", e);
        } finally {
            if (c != null)
                c.close();
        }
        return list;
    }


    /**
     * 更新对应子设备的主设备id
     */
    public int updateMasterMeiid(String sn, long mianMeiid) {
        // The WHERE clause filters only on yunbang_sn, so every row with this sn gets the new
        // master, whatever its meiid.
        String sql = String.format("UPDATE %s SET master_meiid=%s WHERE yunbang_sn=?", tableName, mianMeiid);
        SQLiteStatement stmt = getDatabase().compileStatement(sql);
        stmt.bindString(1, String.valueOf(sn));
        return stmt.executeUpdateDelete();
    }


    /**
     * 更新云棒的昵称
     */
    public int updateYunbangName(String sn, String name) {
        // An empty or null name returns 0 before any database access.
        if (TextUtils.isEmpty(name))
            return 0;
        // The row to rename is found by the session uid, not by a caller-supplied meiid, so this
        // only changes devices bound to the logged-in account.
        long uid = SessionManager.getInstance().getUid();

        SQLiteDatabase db = getDatabase();

        ContentValues values = new ContentValues();
        values.put("yunbang_name", name);

        String whereClause = String.format("meiid=%s AND yunbang_sn=?", uid);

        int update = db.update(tableName, values, whereClause, new String[]{String.valueOf(sn)});
        return update;
    }

    /**
     * 更新云棒状态
     */
    public int updateStatus(long meiid, String sn, int status) {
        // status and meiid are ints formatted into the SQL, and only the sn is bound. The return
        // value is the number of rows changed, which is 0 when the device is not bound to this
        // meiid.
        String sql = String.format("UPDATE t_app_bindyunbangs SET yunbang_status=%s WHERE meiid=%s AND yunbang_sn=?", status, meiid);
        SQLiteStatement stmt = getDatabase().compileStatement(sql);
        stmt.bindString(1, String.valueOf(sn));
        return stmt.executeUpdateDelete();
    }
}
