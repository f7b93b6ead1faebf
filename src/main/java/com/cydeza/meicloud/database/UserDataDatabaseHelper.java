/*
 * Builds and migrates one SQLite database whose file name comes from a caller-supplied prefix,
 * holding eleven tables. On first open SQLiteOpenHelper calls onCreate, which runs every table
 * builder with its current schema. When the version from FileUtils.getVersionCode() is higher than
 * the stored one, it calls onUpgrade instead. onUpgrade compares the old version against a series
 * of thresholds and creates, drops, clears or alters tables so an older file ends with the layout
 * onCreate would give. Each builder runs CREATE TABLE IF NOT EXISTS, so calling it against an
 * existing table leaves that table as it is.
 */
package com.cydeza.meicloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDataDatabaseHelper extends SQLiteOpenHelper {
    private Context context;
    /**
     * Single %s placeholder filled by buildDatabaseName; the "_user_data.db" suffix is what tells
     * files made by this helper apart.
     */
    private static String NAME_FORMAT = "%s_user_data.db";

    /**
     * Opens no file itself; SQLiteOpenHelper opens or creates the database lazily on the first
     * getWritableDatabase or getReadableDatabase call, and that is when onCreate or onUpgrade
     * runs. The app version code doubles as the schema version, so any release with a higher code
     * triggers onUpgrade on existing files, and SQLiteOpenHelper rejects a version below 1.
     */
    public UserDataDatabaseHelper(Context context, String databaseNamePrefix) {
        super(context, buildDatabaseName(databaseNamePrefix), null, FileUtils.getVersionCode());
        this.context = context;
    }

    /**
     * String.format substitutes the prefix directly, e.g. "abc" becomes "abc_user_data.db"; a null
     * prefix is formatted as the text "null", giving "null_user_data.db".
     */
    public static String buildDatabaseName(String databaseNamePrefix) {
        return String.format(NAME_FORMAT, databaseNamePrefix);
    }

    /**
     * Runs only for a new file, so tables built here already carry every column the upgrade steps
     * add with ALTER TABLE, and none of those steps run for a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTables(db);
    }

    /**
     * None of the tables reference each other, so the call order carries no dependency; a new
     * table must be added both here and as a version-guarded step in onUpgrade, or upgraded users
     * never get it.
     */
    private void createAllTables(SQLiteDatabase db) {
        createGroupListTable(db);
        createChatListTable(db);
        createGroupMemberTable(db);
        createChatDbGroupingTable(db);
        createConfigsTable(db);
        createGroupUploadListTable(db);
        createWxUploadListTable(db);
        createWxUploadedListTable(db);
        createGroupUploadHitTable(db);
        createDownloadRequestTable(db);
        createUploadRequestTable(db);
    }

    /**
     * 群列表
     */
    private void createGroupListTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("t_group_list").append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // ON CONFLICT REPLACE on group_id means inserting an existing group deletes the old row
        // and inserts the new one, which gets a fresh _id and default values for any column not
        // supplied.
        sql.append("group_id").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT REPLACE,");
        sql.append("master_meiid").append(" INTEGER DEFAULT(0),");
        sql.append("group_name").append(" TEXT DEFAULT(''),");
        sql.append("group_type").append(" INTEGER DEFAULT(0),");
        sql.append("new_change").append(" INTEGER DEFAULT(0),");
        sql.append("faceurl").append(" TEXT DEFAULT(''),");
        sql.append("device_sn").append(" TEXT DEFAULT(''),");
        sql.append("role_number").append(" INTEGER DEFAULT(0),");
        sql.append("date_added").append(" INTEGER DEFAULT(0),");
        sql.append("date_modified").append(" INTEGER DEFAULT(0)");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    /**
     * 群成员
     */
    private void createGroupMemberTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("t_group_member").append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("group_id").append(" INTEGER DEFAULT(0),");
        sql.append("meiid").append(" INTEGER DEFAULT(0),");
        sql.append("role_number").append(" INTEGER DEFAULT(0),");
        sql.append("date_added").append(" INTEGER DEFAULT(0),");
        // The pair (group_id, meiid) is unique, so re-inserting the same member in the same group
        // replaces the earlier row rather than adding a duplicate.
        sql.append("  UNIQUE (").append("group_id").append(",").append("meiid").append(")  ON CONFLICT REPLACE ");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    /**
     * 聊天室列表
     */
    private void createChatListTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("t_chat_list").append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("chat_id").append(" TEXT DEFAULT('') ,");
        sql.append("target_type").append(" TEXT DEFAULT(''),");
        sql.append("faceurl").append(" TEXT DEFAULT(''),");
        sql.append("newest_msg").append(" TEXT DEFAULT(''),");
        sql.append("newest_count").append(" INTEGER DEFAULT(0),");
        sql.append("date_modified").append(" INTEGER DEFAULT(0),");
        // ON CONFLICT IGNORE keeps the first row for a (chat_id, target_type) pair and silently
        // drops later inserts of the same pair, so changes to an existing chat need an UPDATE, not
        // an insert.
        sql.append("  UNIQUE (").append("chat_id").append(",").append("target_type").append(")  ON CONFLICT IGNORE ");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    /**
     * 聊天室消息db分组
     */
    private void createChatDbGroupingTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("t_chat_db_grouping").append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // db_path is the unique key here, so one row per path; inserting the same path again
        // replaces the earlier row along with its counts and date range.
        sql.append("db_path").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT REPLACE,");
        sql.append("target_type").append(" TEXT DEFAULT('') ,");
        sql.append("target_id").append(" TEXT DEFAULT('') ,");
        sql.append("msg_total_count").append(" INTEGER DEFAULT(0),");
        sql.append("date_start").append(" INTEGER DEFAULT(0),");
        sql.append("date_end").append(" INTEGER DEFAULT(0)");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    //t_download_request新增
    private void createDownloadRequestTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("t_download_request").append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("meiid").append(" INTEGER DEFAULT(0) ,");
        // This table has two uniqueness rules: req_id alone, and the four-column set below. An
        // insert that clashes with either removes the clashing row or rows before the new one is
        // written.
        sql.append("req_id").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT REPLACE,");
        sql.append("client_req_id").append(" TEXT DEFAULT('') ,");
        sql.append("group_id").append(" TEXT DEFAULT(''),");
        sql.append("yunbang_sn").append(" TEXT DEFAULT(''),");
        sql.append("device_sn").append(" TEXT DEFAULT(''),");
        sql.append("query_type").append(" INTEGER DEFAULT(0),");
        sql.append("file_id").append(" TEXT DEFAULT(''),");
        sql.append("_data").append(" TEXT DEFAULT(''),");
        sql.append("parent_path").append(" TEXT DEFAULT(''),");
        sql.append("_display_name").append(" TEXT DEFAULT(''),");
        sql.append("is_file").append(" INTEGER DEFAULT(0),");
        sql.append("orientation").append(" INTEGER DEFAULT(0),");
        sql.append("duration").append(" INTEGER DEFAULT(0),");
        sql.append("save_path").append(" TEXT DEFAULT(''),");
        sql.append("local_file_path").append(" TEXT DEFAULT(''),");
        sql.append("local_display_file_path").append(" TEXT DEFAULT(''),");
        sql.append("_size").append(" INTEGER DEFAULT(0),");
        sql.append("status").append(" INTEGER DEFAULT(0),");
        sql.append("error_code").append(" INTEGER DEFAULT(0),");
        sql.append("media_type").append(" INTEGER DEFAULT(0),");
        sql.append("date_added").append(" INTEGER DEFAULT(0),");
        sql.append("date_modified").append(" INTEGER DEFAULT(0),");
        // Example: a second request for the same file_id from the same yunbang_sn and device_sn
        // into the same save_path replaces the first row even when its req_id differs.
        sql.append("  UNIQUE (").append("yunbang_sn").append(",")
                .append("device_sn").append(",")
                .append("file_id").append(",")
                .append("save_path").append(")  ON CONFLICT REPLACE  ");
        sql.append(");");
        db.execSQL(sql.toString());
    }
    /**
     * Created in onCreate for new files and by the oldVersion < 2020191107 step in onUpgrade for
     * older ones.
     */
    private static void createUploadRequestTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("t_upload_request").append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("meiid").append(" INTEGER DEFAULT(0) ,");
        sql.append("account_number").append(" TEXT DEFAULT('') ,");
        sql.append("user_id").append(" TEXT DEFAULT('') ,");
        sql.append("password").append(" TEXT DEFAULT('') ,");
        // As in t_download_request, both req_id and the (client_req_id, file_id, upload_path) set
        // are unique with REPLACE, so a match on either one overwrites the earlier row.
        sql.append("req_id").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT REPLACE,");
        sql.append("client_req_id").append(" TEXT DEFAULT('') ,");
        sql.append("group_id").append(" TEXT DEFAULT(''),");
        sql.append("device_sn").append(" TEXT DEFAULT(''),");
        sql.append("upload_kind").append(" INTEGER DEFAULT(0),");
        sql.append("file_id").append(" TEXT DEFAULT(''),");
        sql.append("_display_name").append(" TEXT DEFAULT(''),");
        sql.append("is_file").append(" INTEGER DEFAULT(0),");
        sql.append("upload_path").append(" TEXT DEFAULT(''),");
        sql.append("target_name").append(" TEXT DEFAULT(''),");
        sql.append("display_upload_path").append(" TEXT DEFAULT(''),");
        sql.append("local_path").append(" TEXT DEFAULT(''),");
        sql.append("_size").append(" INTEGER DEFAULT(0),");
        sql.append("status").append(" INTEGER DEFAULT(0),");
        sql.append("orientation").append(" INTEGER DEFAULT(0),");
        sql.append("duration").append(" INTEGER DEFAULT(0),");
        sql.append("error_code").append(" INTEGER DEFAULT(0),");
        sql.append("media_type").append(" INTEGER DEFAULT(0),");
        sql.append("yunbang_sn").append(" INTEGER DEFAULT(0),");
        sql.append("date_added").append(" INTEGER DEFAULT(0),");
        sql.append("date_modified").append(" INTEGER DEFAULT(0),");
        sql.append("  UNIQUE (").append("client_req_id").append(",")
                .append("file_id").append(",")
                .append("upload_path").append(")  ON CONFLICT REPLACE ");
        sql.append(");");
        db.execSQL(sql.toString());
    }
    /**
     * Built in full at onCreate, including display_path, which onUpgrade adds to older files with
     * ALTER TABLE.
     */
    private void createGroupUploadHitTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("t_group_upload_hit").append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("meiid").append(" INTEGER DEFAULT(0),");
        sql.append("yunbang_sn").append(" TEXT DEFAULT(''),");
        sql.append("group_id").append(" TEXT DEFAULT(''),");
        sql.append("group_name").append(" TEXT DEFAULT(''),");
        sql.append("file_id").append(" TEXT DEFAULT('') ,");
        sql.append("parent_path").append(" TEXT DEFAULT (''),");
        sql.append("display_path").append(" TEXT DEFAULT (''),");
        sql.append("is_file").append(" INTEGER DEFAULT(0),");
        sql.append("_data").append(" TEXT DEFAULT (''),");
        sql.append("thumb_data").append(" TEXT DEFAULT(''),");
        sql.append("local_path").append(" TEXT DEFAULT(''),");
        sql.append("device_id").append(" TEXT DEFAULT(''),");
        sql.append("_display_name").append(" TEXT DEFAULT(''),");
        sql.append("_size").append(" INTEGER DEFAULT (0),");
        sql.append("media_type").append(" INTEGER DEFAULT(0),");
        sql.append("width").append(" INTEGER DEFAULT(0),");
        sql.append("height").append(" INTEGER DEFAULT(0),");
        sql.append("latitude").append(" DOUBLE DEFAULT(0),");
        sql.append("longitude").append(" DOUBLE DEFAULT(0),");
        sql.append("datetaken").append(" INTEGER DEFAULT(0),");
        sql.append("orientation").append(" INTEGER DEFAULT(0),");
        sql.append("yeartaken").append(" INTEGER DEFAULT(0),");
        sql.append("monthtaken").append(" INTEGER DEFAULT(0),");
        sql.append("daytaken").append(" INTEGER DEFAULT(0),");
        sql.append("duration").append(" INTEGER DEFAULT(0),");
        sql.append("md5").append(" TEXT DEFAULT(''),");
        sql.append("date_added").append(" INTEGER DEFAULT(0),");
        sql.append("date_modified").append(" INTEGER DEFAULT(0),");
        sql.append("file_modified").append(" INTEGER DEFAULT(0),");
        sql.append("sync_status").append(" INTEGER DEFAULT(0),");
        // One row per (group_id, parent_path, file_id); a repeat insert replaces the earlier row
        // along with its sync_status.
        sql.append("  UNIQUE (").append("group_id").append(",").append("parent_path").append(",").append("file_id").append(")  ON CONFLICT REPLACE  ");
        sql.append(");");
        db.execSQL(sql.toString());
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block below tests oldVersion alone, so a file several releases behind runs every
        // step whose threshold it is under, in the order written.
        Logger.debug("UserDataDatabaseHelper", "开始进行数据库升级操作oldVersion:" + oldVersion + "---newVersion:" + newVersion);
        // Rebuild of t_configs: rows are read into memory first, because the DROP that follows
        // discards them.
        if (oldVersion < 2020190731) {
            Map<String, String> configMap = readConfigs(db);
            db.execSQL(String.format("DROP TABLE %s", "t_configs"));
            createConfigsTable(db);
            // readConfigs returns null when the old table has no rows or the query fails, so in
            // that case the table is simply recreated empty.
            if (null != configMap && configMap.size() > 0) {
                List<ContentValues> contentValuesList = new ArrayList<>();
                for (Map.Entry<String, String> entry : configMap.entrySet()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("config_key", entry.getKey());
                    contentValues.put("config_value", entry.getValue());
                    contentValuesList.add(contentValues);
                }
                DbUtils.insertAll(db, "t_configs", contentValuesList);
            }
            // String.format turns the last %s into a literal %, giving the LIKE pattern
            // 'key_protocol_compare_time_%', which deletes every config row whose key starts with
            // that prefix.
            db.execSQL(String.format("DELETE FROM %s WHERE %s like 'key_protocol_compare_time_%s'", "t_configs", "config_key", "%"));
        }
        // else-if: files below 2020190805 have no WeChat-upload tables yet and get them created;
        // files from 2020190805 up to but not including 2020190814 already have them and only lose
        // their rows.
        if (oldVersion < 2020190805) {
            createWxUploadListTable(db);
            createWxUploadedListTable(db);
        } else if (oldVersion < 2020190814) {
            db.execSQL(String.format("DELETE FROM %s", "t_wx_upload_list"));
            db.execSQL(String.format("DELETE FROM %s", "t_wx_uploaded_list"));
        }
        // Files below 2020190917 get t_group_upload_list dropped and rebuilt with the current
        // schema, which already has display_path and is_pause. That is why the ALTER steps sit in
        // the else branch: adding an existing column would fail.
        if (oldVersion < 2020190917) {
            db.execSQL(String.format("DROP TABLE %s", "t_group_upload_list"));
            createGroupUploadListTable(db);
        } else {
            // Example: oldVersion 2020191001 skips the rebuild, then gets display_path (under
            // 2020191016) and is_pause (under 2020191017); oldVersion 2020191016 gets only
            // is_pause.
            if (oldVersion < 2020191016) {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT('')", "t_group_upload_list", "display_path"));
            }
            if (oldVersion < 2020191017) {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT(0)", "t_group_upload_list", "is_pause"));
            }
        }
        // Unlike t_group_upload_list, t_group_upload_hit is never rebuilt here, so every file
        // below 2020191016 needs this column added.
        if (oldVersion < 2020191016) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT('')", "t_group_upload_hit", "display_path"));
        }
        // This step runs after the group-upload steps, but it touches only t_group_list, so its
        // position among the blocks has no effect on the result.
        if (oldVersion < 2020190911) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT(0)", "t_group_list", "group_type"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT(0)", "t_group_list", "date_added"));
        }
        if (oldVersion < 2020190927) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT(0)", "t_group_list", "new_change"));
        }
        // Plain create with IF NOT EXISTS, so no existing data is touched; files at or above the
        // threshold already have this table.
        if (oldVersion < 2020191019) {
            createDownloadRequestTable(db);
        }
        if (oldVersion < 2020191107) {
            createUploadRequestTable(db);
        }
    }

    // Reads the key/value pairs of the old configs table before it is recreated.
    private Map<String, String> readConfigs(SQLiteDatabase db) {
        HashMap<String, String> result = null;
        Cursor cursor = null;
        try {
            String sql = String.format("select %s,%s from %s", "key", "config_value", "t_configs");
            cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) result = new HashMap<>();
            while (cursor.moveToNext()) {
                try {
                    result.put(cursor.getString(0), cursor.getString(1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) cursor.close();
        }
        return result;
    }

    private void createConfigsTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("t_configs").append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // config_key is unique with REPLACE, so writing an existing key overwrites its value
        // instead of adding a second row, which lets the upgrade re-insert saved pairs without
        // checking for duplicates.
        sql.append("config_key").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT REPLACE,");
        sql.append("config_value").append(" TEXT DEFAULT('')");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    private void createGroupUploadListTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("t_group_upload_list").append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("yunbang_sn").append(" TEXT DEFAULT(''),");
        sql.append("group_id").append(" TEXT DEFAULT(''),");
        sql.append("file_id").append(" TEXT DEFAULT(''),");
        sql.append("share_id").append(" TEXT DEFAULT(''),");
        sql.append("display_path").append(" TEXT DEFAULT(''),");
        sql.append("parent_path").append(" TEXT DEFAULT(''),");
        sql.append("group_type").append(" INTEGER DEFAULT(0),");
        sql.append("is_pause").append(" INTEGER DEFAULT(0),");
        sql.append("date_added").append(" INTEGER DEFAULT(0),");
        sql.append("date_modified").append(" INTEGER DEFAULT(0),");
        // ON CONFLICT IGNORE on the four-column key keeps the first entry and silently skips
        // repeats, so re-queuing the same file for the same group, share and parent path adds
        // nothing.
        sql.append("  UNIQUE (").append("group_id").append(",").append("share_id").append(",").append("file_id").append(",").append("parent_path").append(")  ON CONFLICT IGNORE ");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    private void createWxUploadListTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("t_wx_upload_list").append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // NOT NULL applies its default ABORT handling, so an insert that passes an explicit null
        // here fails. The IGNORE clause below covers only the (file_id, yunbang_sn) uniqueness
        // rule.
        sql.append("yunbang_sn").append(" TEXT NOT NULL DEFAULT(''),");
        sql.append("file_id").append(" TEXT NOT NULL DEFAULT(''),");
        sql.append("date_added").append(" INTEGER DEFAULT(0),");
        sql.append("date_modified").append(" INTEGER DEFAULT(0),");
        sql.append("  UNIQUE (").append("file_id").append(",").append("yunbang_sn").append(")  ON CONFLICT IGNORE ");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    /**
     * Same layout and same IGNORE rule on (file_id, yunbang_sn) as t_wx_upload_list; onUpgrade
     * creates and clears the two tables together.
     */
    private void createWxUploadedListTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("t_wx_uploaded_list").append(" (");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("yunbang_sn").append(" TEXT NOT NULL DEFAULT(''),");
        sql.append("file_id").append(" TEXT NOT NULL DEFAULT(''),");
        sql.append("date_added").append(" INTEGER DEFAULT(0),");
        sql.append("date_modified").append(" INTEGER DEFAULT(0),");
        sql.append("  UNIQUE (").append("file_id").append(",").append("yunbang_sn").append(")  ON CONFLICT IGNORE ");
        sql.append(");");
        db.execSQL(sql.toString());
    }
}
