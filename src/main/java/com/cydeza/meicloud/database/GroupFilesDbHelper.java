/*
 * Manages one SQLite database of group file data per user, named by getDbName from a numeric id
 * and a name string. onCreateTables builds four tables: shares keyed by share_id, child files
 * keyed by share_id with file_id, users keyed by meiid, and share-space files with two uniqueness
 * rules and an index on _data. onUpgradeTables picks at most one migration branch from the stored
 * old version. Every builder uses CREATE ... IF NOT EXISTS, so running one against a database that
 * already has that table changes nothing.
 */
package com.cydeza.meicloud.database;

import android.database.sqlite.SQLiteDatabase;

public class GroupFilesDbHelper extends BaseDbHelper {
    private String TAG = "GroupFilesDbhelper";

    public GroupFilesDbHelper(String dbName) {
        super(dbName);
    }


    /**
     * Builds the name by plain formatting with no escaping: meiid 42 and lcname "abc" give
     * "42_abc_group_files.db", and a null lcname prints as "null".
     */
    public static String getDbName(long meiid, String lcname) {
        return String.format("%s_%s_group_files.db", meiid, lcname);
    }

    @Override
    public void onCreateTables(SQLiteDatabase db) {
        createParentFilesTable(db);
        createChildFilesTable(db);
        createUsersTable(db);
        createShareSpaceFilesTable(db);
    }

    @Override
    public void onUpgradeTables(SQLiteDatabase db, int oldVersion, int version) {
        // The branches exclude each other, which works because a database below 2020190913 gets
        // the share-space table created with new_change already in it, so it needs no ALTER. For
        // example, oldVersion 2020190920 fails the first test and passes the second, so it adds
        // new_change with default 0. oldVersion 2020190930 passes neither test and nothing
        // changes.
        if (oldVersion < 2020190913) {
            createShareSpaceFilesTable(db);
        } else if (oldVersion < 2020190928) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT(0)", "t_share_space_files", "new_change"));
        }
    }

    /**
     * share_id is UNIQUE ON CONFLICT REPLACE, so inserting a stored share_id deletes the old row
     * and writes the new one under a fresh _id. date_modified is TEXT here, while date_added is
     * INTEGER.
     */
    private void createParentFilesTable(SQLiteDatabase db) {
        String sql = new StringBuffer()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("t_group_parent_files").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("share_id").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT REPLACE,")
                .append("meiid").append(" INTEGER DEFAULT(0),")
                .append("file_count").append(" INTEGER DEFAULT(0) ,")
                .append("icon_path").append(" TEXT DEFAULT(''),")
                .append("msg_status").append(" INTEGER DEFAULT(0),")
                .append("date_added").append(" INTEGER DEFAULT(0),")
                .append("date_modified").append(" TEXT DEFAULT('')")
                .append(");")
                .toString();
        db.execSQL(sql);
    }

    /**
     * The table-level UNIQUE(share_id, file_id) ON CONFLICT REPLACE lets one file_id appear under
     * several shares, but a repeated pair deletes the earlier row. Columns the new insert leaves
     * out take their defaults instead of the old values.
     */
    private void createChildFilesTable(SQLiteDatabase db) {
        String sql = new StringBuffer()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("t_group_child_files").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("share_id").append(" TEXT DEFAULT(''),")
                .append("meiid").append(" INTEGER DEFAULT(0),")
                .append("file_id").append(" TEXT DEFAULT('') ,")
                .append("yunbang_sn").append(" TEXT DEFAULT('') ,")
                .append("msg_status").append(" INTEGER DEFAULT(0),")
                .append("parent_path").append(" TEXT DEFAULT ('')," +
                "")
                .append("is_file").append(" INTEGER DEFAULT(0),")
                .append("_data").append(" TEXT DEFAULT ('')," +
                "")
                .append("thumb_data").append(" TEXT DEFAULT(''),")
                .append("local_path").append(" TEXT DEFAULT(''),")
                .append("device_id").append(" TEXT DEFAULT(''),")
                .append("_display_name").append(" TEXT DEFAULT(''),")
                .append("_size").append(" INTEGER DEFAULT (0),")
                .append("media_type").append(" INTEGER DEFAULT(0),")
                .append("width").append(" INTEGER DEFAULT(0),")
                .append("height").append(" INTEGER DEFAULT(0),")
                .append("latitude").append(" DOUBLE DEFAULT(0),")
                .append("longitude").append(" DOUBLE DEFAULT(0),")
                .append("datetaken").append(" INTEGER DEFAULT(0),")
                .append("orientation").append(" INTEGER DEFAULT(0),")
                .append("yeartaken").append(" INTEGER DEFAULT(0),")
                .append("monthtaken").append(" INTEGER DEFAULT(0),")
                .append("daytaken").append(" INTEGER DEFAULT(0),")
                .append("duration").append(" INTEGER DEFAULT(0),")
                .append("md5").append(" TEXT DEFAULT(''),")
                .append("date_added").append(" INTEGER DEFAULT(0),")
                .append("date_modified").append(" INTEGER DEFAULT(0)," +
                "")
                .append("file_modified").append(" INTEGER DEFAULT(0),")
                .append(" ").append(" UNIQUE (").append("share_id").append(",").append("file_id").append(") ").append(" ON CONFLICT REPLACE ")
                .append(");")
                .toString();
        db.execSQL(sql);
    }

    /**
     * meiid is NOT NULL and UNIQUE ON CONFLICT REPLACE, so re-inserting a meiid replaces that
     * user's row. An insert without meiid stores 0.
     */
    private void createUsersTable(SQLiteDatabase db) {
        String sql = new StringBuffer()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("t_group_users").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid").append(" INTEGER NOT NULL DEFAULT(0) UNIQUE ON CONFLICT REPLACE,")
                .append("date_added").append(" INTEGER DEFAULT(0),")
                .append("date_modified").append(" TEXT DEFAULT('')")
                .append(");")
                .toString();
        db.execSQL(sql);
    }

    /**
     * Both table-level UNIQUE rules use ON CONFLICT REPLACE. A new row matching an old one on
     * (parent_path, file_id) or on (parent_path, _display_name) removes that old row first. One
     * insert can therefore remove two rows: one with the same file_id and another with the same
     * name in that folder.
     */
    private void createShareSpaceFilesTable(SQLiteDatabase db) {
        String sql = new StringBuffer()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("t_share_space_files").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid").append(" INTEGER DEFAULT(0),")
                .append("yunbang_sn").append(" TEXT DEFAULT(''),")
                .append("file_id").append(" TEXT DEFAULT('') ,")
                .append("parent_path").append(" TEXT DEFAULT ('')," +
                "")
                .append("is_file").append(" INTEGER DEFAULT(0),")
                .append("_data").append(" TEXT DEFAULT ('')," +
                "")
                .append("thumb_data").append(" TEXT DEFAULT(''),")
                .append("local_path").append(" TEXT DEFAULT(''),")
                .append("device_id").append(" TEXT DEFAULT(''),")
                .append("_display_name").append(" TEXT DEFAULT(''),")
                .append("_size").append(" INTEGER DEFAULT (0),")
                .append("media_type").append(" INTEGER DEFAULT(0),")
                .append("width").append(" INTEGER DEFAULT(0),")
                .append("height").append(" INTEGER DEFAULT(0),")
                .append("latitude").append(" DOUBLE DEFAULT(0),")
                .append("longitude").append(" DOUBLE DEFAULT(0),")
                .append("datetaken").append(" INTEGER DEFAULT(0),")
                .append("orientation").append(" INTEGER DEFAULT(0),")
                .append("yeartaken").append(" INTEGER DEFAULT(0),")
                .append("monthtaken").append(" INTEGER DEFAULT(0),")
                .append("daytaken").append(" INTEGER DEFAULT(0),")
                .append("duration").append(" INTEGER DEFAULT(0),")
                .append("md5").append(" TEXT DEFAULT(''),")
                .append("date_added").append(" INTEGER DEFAULT(0),")
                .append("date_modified").append(" INTEGER DEFAULT(0),")
                .append("file_modified").append(" INTEGER DEFAULT(0),")
                .append("sync_status").append(" INTEGER DEFAULT(0),")
                .append("new_change").append(" INTEGER DEFAULT(0),")
                .append(" ").append(" UNIQUE (").append("parent_path").append(",").append("file_id").append(") ").append(" ON CONFLICT REPLACE , ")
                .append(" ").append(" UNIQUE (").append("parent_path").append(",").append("_display_name").append(") ").append(" ON CONFLICT REPLACE ")
                .append(");")
                .toString();
        db.execSQL(sql);

        // Expands to an index named t_share_space_files__data_index on the _data column. IF NOT
        // EXISTS makes a repeat call do nothing.
        sql = String.format("CREATE INDEX IF NOT EXISTS %s_%s_index on %s(%s);", "t_share_space_files", "_data", "t_share_space_files", "_data");
        db.execSQL(sql);
    }


}
