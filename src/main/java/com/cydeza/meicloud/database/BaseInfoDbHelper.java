/*
 * Creates and upgrades baseinfo.db through SQLiteOpenHelper, using the app version code as the
 * schema version. onCreate builds every table in its latest form, while onUpgrade adds the later
 * tables and column only for the steps the stored version predates. Most tables declare UNIQUE
 * keys with ON CONFLICT REPLACE, so inserting a row whose key already exists deletes the old row
 * and stores the new one with a new _id. The notice table instead keeps the first row. Every table
 * and index uses IF NOT EXISTS, so running a create step twice is harmless.
 */
package com.cydeza.meicloud.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

public class BaseInfoDbHelper extends SQLiteOpenHelper {

    private Context context;
    private static String dbName = "baseinfo.db";

    public BaseInfoDbHelper(Context context) {
        // SQLiteOpenHelper rejects versions below 1, and it calls onUpgrade whenever the stored
        // version is lower than this code.
        super(context, dbName, null, FileUtils.getVersionCode());
        this.context = context;
    }

    /**
     * Static, so callers can get the file name without an instance.
     */
    public static String getDbName() {
        return dbName;
    }

    @Override
    public void onCreate(SQLiteDatabase databse) {
        // Runs only when the file has no schema yet. Because it builds every table in its latest
        // layout, onUpgrade is not called afterwards for the same version.
        createTables(databse);
    }

    private void createTables(SQLiteDatabase databse) {
        // Order does not matter here: none of these tables declares a foreign key to another.
        createAppBangMemberTable(databse);
        createBindYunbangsTable(databse);
        createUserDetailTable(databse);
        createMemberInviteListTable(databse);
        createNoticeTable(databse);
        createFriendTable(databse);
        createContactsTable(databse);
        createNewFriendTable(databse);
        createUserTable(databse);
    }

    private void createAppBangMemberTable(SQLiteDatabase databse) {
        StringBuffer sql = new StringBuffer();
        // One row per meiid and yunbang_sn pair; saving the same pair again replaces the earlier
        // row and its _id.
        sql.append("CREATE TABLE IF NOT EXISTS t_app_bang_member").append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid INTEGER DEFAULT(0),")
                .append("yunbang_sn TEXT DEFAULT(''),")
                .append("faceurl TEXT DEFAULT(''),")
                .append("is_master TEXT DEFAULT(''),")
                .append("joindate TEXT DEFAULT(''),")
                .append("userid TEXT DEFAULT(''),")
                .append("username TEXT DEFAULT(''),")
                .append("  UNIQUE (meiid,yunbang_sn)  ON CONFLICT REPLACE ")
                .append(");");
        databse.execSQL(sql.toString());
    }

    private void createBindYunbangsTable(SQLiteDatabase databse) {
        StringBuffer sql = new StringBuffer();
        // Keyed by the same meiid and yunbang_sn pair as t_app_bang_member. A re-save replaces the
        // whole row, so columns left out of the insert fall back to their defaults.
        sql.append("CREATE TABLE IF NOT EXISTS t_app_bindyunbangs").append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid INTEGER DEFAULT(0),")
                .append("yunbang_sn TEXT DEFAULT(''),")
                .append("inner_ip TEXT DEFAULT(''),")
                .append("inner_ssid TEXT DEFAULT(''),")
                .append("last_time INTEGER DEFAULT(0),")
                .append("meios_versioncode INTEGER DEFAULT(0),")
                .append("meios_versionname TEXT DEFAULT(''),")
                .append("outer_ip TEXT DEFAULT(''),")
                .append("outer_ssid TEXT DEFAULT(''),")
                .append("yunbang_name TEXT DEFAULT(''),")
                .append("yunbang_classify INTEGER DEFAULT(0),")
                .append("yunbang_status INTEGER DEFAULT(0),")
                .append("master_meiid INTEGER DEFAULT(0),")
                .append("  UNIQUE (meiid,yunbang_sn)  ON CONFLICT REPLACE ")
                .append(");");
        databse.execSQL(sql.toString());
    }

    private void createUserDetailTable(SQLiteDatabase databse) {
        StringBuffer sql = new StringBuffer();
        // Only meiid is unique here, so each meiid has one row. This layout already includes
        // account_number, which onUpgrade adds by ALTER TABLE for older files.
        sql.append("CREATE TABLE IF NOT EXISTS t_app_userdetail").append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid INTEGER DEFAULT(0),")
                .append("userid TEXT DEFAULT(''),")
                .append("account_number TEXT DEFAULT(''),")
                .append("username TEXT DEFAULT(''),")
                .append("password TEXT DEFAULT(''),")
                .append("display_password TEXT DEFAULT(''),")
                .append("accounttype TEXT DEFAULT(''),")
                .append("email TEXT DEFAULT(''),")
                .append("mobile TEXT DEFAULT(''),")
                .append("faceurl TEXT DEFAULT(''),")
                .append("sessionkey TEXT DEFAULT(''),")
                .append("time TEXT DEFAULT(''),")
                .append("authip TEXT DEFAULT(''),")
                .append("  UNIQUE (meiid)  ON CONFLICT REPLACE ")
                .append(");");
        databse.execSQL(sql.toString());
    }


    private void createFriendTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        // Two separate keys apply: a clash on single_id or on the meiid and friend_meiid pair
        // triggers replacement. A new row that clashes with two different rows removes both.
        sql.append("CREATE TABLE IF NOT EXISTS t_friend").append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid INTEGER DEFAULT(0),")
                .append("single_id INTEGER DEFAULT(0) UNIQUE ON CONFLICT REPLACE,")
                .append("friend_meiid INTEGER DEFAULT(0),")
                .append("remark TEXT DEFAULT(''),")
                .append("update_time INTEGER DEFAULT(0),")
                .append("  UNIQUE (meiid,friend_meiid)  ON CONFLICT REPLACE ")
                .append(");");
        db.execSQL(sql.toString());
    }

    private void createContactsTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        // phone_number is unique across the whole table, not per meiid, so the same number saved
        // under another meiid replaces the first row.
        sql.append("CREATE TABLE IF NOT EXISTS t_contacts").append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid INTEGER DEFAULT(0),")
                .append("phone_number INTEGER DEFAULT(0) UNIQUE ON CONFLICT REPLACE,")
                .append("contacts_name TEXT DEFAULT(''),")
                .append("contacts_meiid INTEGER DEFAULT(0),")
                .append("remark TEXT DEFAULT(''),")
                .append("update_time INTEGER DEFAULT(0),")
                .append("is_friend INTEGER DEFAULT(0)")
                .append(");");
        db.execSQL(sql.toString());
    }

    private void createNewFriendTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        // is_unread defaults to 1, so a new row counts as unread until it is updated. Re-adding
        // the same meiid and friend_meiid pair replaces the row and resets those defaults unless
        // new values are given.
        sql.append("CREATE TABLE IF NOT EXISTS t_new_friend").append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid INTEGER DEFAULT(0),")
                .append("friend_meiid INTEGER DEFAULT(0),")
                .append("is_unread INTEGER DEFAULT(1),")
                .append("date_added INTEGER DEFAULT(0),")
                .append("  UNIQUE (meiid,friend_meiid)  ON CONFLICT REPLACE ")
                .append(");");
        db.execSQL(sql.toString());
    }

    private void createUserTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        // meiid is the only key and is declared on the column itself, so one row is kept per
        // meiid.
        sql.append("CREATE TABLE IF NOT EXISTS t_user").append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid INTEGER DEFAULT(0) UNIQUE ON CONFLICT REPLACE,")
                .append("account_number TEXT DEFAULT(''),")
                .append("mobile TEXT DEFAULT(''),")
                .append("email TEXT DEFAULT(''),")
                .append("username TEXT DEFAULT(''),")
                .append("faceurl TEXT DEFAULT('')")
                .append(");");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("BaseInfoDatabaseHelper", "开始进行数据库升级操作oldVersion:" + oldVersion + "---newVersion:" + newVersion);
        // Each threshold is tested on its own, so an old file runs every later step in order. For
        // example, a stored version below this first threshold drops t_app_wallet and then runs
        // the steps for the three later thresholds.
        if (oldVersion < 2018081320) {
            db.execSQL("DROP TABLE IF EXISTS " + "t_app_wallet");
        }
        if (oldVersion < 2020190107) {
            createMemberInviteListTable(db);
        }
        if (oldVersion < 2020190327) {
            createNoticeTable(db);
        }
        if (oldVersion < 2020190727) {
            createFriendTable(db);
            createContactsTable(db);
            createNewFriendTable(db);
            createUserTable(db);
            // Adding a column that already exists raises SQLException. It is caught so the rest of
            // the upgrade is not aborted, for example when the table already has account_number.
            try {
                String sql = String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT('')",
                        "t_app_userdetail", "account_number");
                db.execSQL(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void createNoticeTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        // A repeated notice_id is ignored rather than replacing the row, so the first stored copy
        // of a notice is kept and later inserts of it are dropped.
        sql.append("CREATE TABLE IF NOT EXISTS t_notice").append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("notice_id INTEGER DEFAULT(0) UNIQUE ON CONFLICT IGNORE,")
                .append("title TEXT DEFAULT(''),")
                .append("notice_content TEXT DEFAULT(''),")
                .append("notice_type INTEGER DEFAULT(0),")
                .append("stop_timestamp INTEGER DEFAULT(0),")
                .append("stop_flg INTEGER DEFAULT(0)")
                .append(");");
        db.execSQL(sql.toString());

        // 创建索引
        String indexSQL = String.format("CREATE INDEX IF NOT EXISTS %s_common_index on %s(%s);",
                "t_notice", "t_notice", "notice_id");
        // Builds the name t_notice_common_index from the same pattern the chat table uses; IF NOT
        // EXISTS lets onUpgrade call this method again.
        db.execSQL(indexSQL);
    }

    private void createMemberInviteListTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        // Keyed by meiid and device_id, so one invite row is kept per pair. invite_id, status and
        // invite_meiid have INTEGER type with an empty-string default.
        sql.append("CREATE TABLE IF NOT EXISTS t_member_invite_list").append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid INTEGER DEFAULT(0),")
                .append("invite_id INTEGER DEFAULT(''),")
                .append("status INTEGER DEFAULT(''),")
                .append("invite_meiid INTEGER DEFAULT(''),")
                .append("userid TEXT DEFAULT(''),")
                .append("username TEXT DEFAULT(''),")
                .append("faceurl TEXT DEFAULT(''),")
                .append("device_id TEXT DEFAULT(''),")
                .append("device_name TEXT DEFAULT(''),")
                .append("subjoin_info TEXT DEFAULT(''),")
                .append("  UNIQUE (meiid,device_id)  ON CONFLICT REPLACE ")
                .append(");");
        db.execSQL(sql.toString());
    }
}
