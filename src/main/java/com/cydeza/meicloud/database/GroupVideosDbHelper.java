/*
 * Keeps group video entries for one user in a single-table SQLite database named by getDbName. The
 * t_group_videos schema has the same columns and uniqueness rule as the photos table.
 * onUpgradeTables does nothing, so an existing table keeps the columns it was created with.
 */
package com.cydeza.meicloud.database;

import android.database.sqlite.SQLiteDatabase;

public class GroupVideosDbHelper extends BaseDbHelper {
    private String TAG = "GroupVideosDbhelper";

    public GroupVideosDbHelper(String dbName) {
        super(dbName);
    }


    /**
     * Formats both values with %s: meiid 7 and lcname "x" give "7_x_group_videos.db". The suffix
     * keeps this file apart from the photos and files databases built from the same pair.
     */
    public static String getDbName(long meiid, String lcname) {
        return String.format("%s_%s_group_videos.db", meiid, lcname);
    }

    @Override
    public void onCreateTables(SQLiteDatabase db) {
        createGroupVideosTable(db);
    }

    /**
     * UNIQUE(share_id, file_id) ON CONFLICT REPLACE makes a repeated pair delete the earlier row
     * and insert a new one under a new _id. Any column the new insert omits falls back to its
     * default. Only the pair must be unique, so one file_id can sit under many shares.
     */
    private void createGroupVideosTable(SQLiteDatabase db) {
        String cr_sql = new StringBuffer()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("t_group_videos").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("share_id").append(" TEXT DEFAULT(''),")
                .append("meiid").append(" INTEGER DEFAULT(0),")
                .append("file_id").append(" TEXT DEFAULT('') ,")// 文件id
                .append("yunbang_sn").append(" TEXT DEFAULT('') ,")// 云棒序列号
                .append("msg_status").append(" INTEGER DEFAULT(0),")
                .append("parent_path").append(" TEXT DEFAULT ('')," +
                "")// 父目录
                .append("is_file").append(" INTEGER DEFAULT(0),")
                .append("_data").append(" TEXT DEFAULT ('')," +
                "")// 文件路径
                .append("thumb_data").append(" TEXT DEFAULT(''),") //缩略图路径
                .append("local_path").append(" TEXT DEFAULT(''),")//本地路径
                .append("device_id").append(" TEXT DEFAULT(''),")  //设备id
                .append("_display_name").append(" TEXT DEFAULT(''),")// 显示名
                .append("_size").append(" INTEGER DEFAULT (0),") // 文件字节数
                .append("media_type").append(" INTEGER DEFAULT(0),")
                .append("width").append(" INTEGER DEFAULT(0),")
                .append("height").append(" INTEGER DEFAULT(0),")
                .append("latitude").append(" DOUBLE DEFAULT(0),")
                .append("longitude").append(" DOUBLE DEFAULT(0),")
                .append("datetaken").append(" INTEGER DEFAULT(0),")// 文件拍摄日期时间
                .append("orientation").append(" INTEGER DEFAULT(0),")
                .append("yeartaken").append(" INTEGER DEFAULT(0),")
                .append("monthtaken").append(" INTEGER DEFAULT(0),")
                .append("daytaken").append(" INTEGER DEFAULT(0),")
                .append("duration").append(" INTEGER DEFAULT(0),")
                .append("md5").append(" TEXT DEFAULT(''),")// 文件MD5值
                .append("date_added").append(" INTEGER DEFAULT(0),") // 添加日期
                .append("date_modified").append(" INTEGER DEFAULT(0)," +
                "")
                .append("file_modified").append(" INTEGER DEFAULT(0),")
                .append(" ").append(" UNIQUE (").append("share_id").append(",").append("file_id").append(") ").append(" ON CONFLICT REPLACE ")
                .append(");")
                .toString();

        db.execSQL(cr_sql);
    }


    /**
     * Left empty, so changing the version never alters t_group_videos. Schema changes here reach
     * only databases created after them.
     */
    @Override
    public void onUpgradeTables(SQLiteDatabase db, int oldVersion, int version) {

    }
}
