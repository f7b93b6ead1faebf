/*
 * Builds and migrates the app's main SQLite database, whose schema version is the app's version
 * code. On a fresh install, onCreate creates the entity tables through DbSchemaUtil and three
 * hand-written tables with their indexes, then sets one preference flag. On an upgrade, onUpgrade
 * runs every migration step whose threshold is above the stored version, in ascending order. One
 * step fills in parent_path page by page, and another copies per-user settings from older
 * preference keys into PreferenceUtils. onOpen stores the opened handle in two static fields that
 * other code reads.
 */
package com.cydeza.meicloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydeza.meicloud.entity.Album;
import com.cydeza.meicloud.entity.AlbumFile;
import com.cydeza.meicloud.entity.DownloadTask;
import com.cydeza.meicloud.entity.Favorite;
import com.cydeza.meicloud.entity.LocalFile;
import com.cydeza.meicloud.entity.UploadQueueItem;
import com.cydeza.meicloud.entity.UploadTask;
import com.cydeza.meicloud.entity.UploadedHistory;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.DbSchemaUtil;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Database file name passed to SQLiteOpenHelper and returned by getDbName.
     */
    private static String DB_NAME = "mbkcloud.db";
    /**
     * Kept for AppPreferences lookups in onCreate and in the preference-restoring steps of
     * onUpgrade.
     */
    private Context context;

    /**
     * The open base database, set in onOpen when DatabaseManager opens it; db is the same object.
     */
    public static SQLiteDatabase database;
    public static SQLiteDatabase db;

    /**
     * The version is FileUtils.getVersionCode(), so any new app build with a higher code triggers
     * onUpgrade. The thresholds in onUpgrade are compared against these codes.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, FileUtils.getVersionCode());
        this.context = context;
    }

    public static String getDbName() {
        return DB_NAME;
    }

    /**
     * Runs one statement on the base database; a null bindArgs uses the plain form.
     */
    public static void execSql(String sql, String[] bindArgs) {
        // Goes through DatabaseManager.getOldDatabase() rather than the static fields set in
        // onOpen. When bindArgs is given, its values are bound in order to the ? placeholders in
        // sql.
        SQLiteDatabase oldDb = DatabaseManager.getOldDatabase();
        if (bindArgs == null)
            oldDb.execSQL(sql);
        else
            oldDb.execSQL(sql, bindArgs);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // The base work runs first, and then both statics are pointed at the same handle,
        // replacing any earlier one each time a database is opened.
        super.onOpen(db);
        DatabaseHelper.database = db;
        DatabaseHelper.db = db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist yet, and onUpgrade is not called in that case. So
        // createTables must produce the newest schema directly, and the KEY_IS_SYNC_UPLOADED_LIST
        // flag is written as true only on this fresh-install path.
        createTables(db);
        //标记同步已上传列表
        AppPreferences.getInstance(context).putBoolean("KEY_IS_SYNC_UPLOADED_LIST", true);
    }

    private void createTables(SQLiteDatabase db) {
        //创建基础信息表
        DbSchemaUtil.createTables(db, AlbumFile.class);
        DbSchemaUtil.createTables(db, Album.class);
        DbSchemaUtil.createTables(db, UploadQueueItem.class);
        DbSchemaUtil.createTables(db, LocalFile.class);
        DbSchemaUtil.createTables(db, UploadTask.class);
        DbSchemaUtil.createTables(db, DownloadTask.class);
        DbSchemaUtil.createTables(db, Favorite.class);
        DbSchemaUtil.createTables(db, UploadedHistory.class);

        // These three tables are written out in SQL instead of being derived from entity classes.
        // Every statement uses IF NOT EXISTS, so running it again on an existing database leaves
        // tables and indexes untouched.
        createSpaceFilesTable(db);
        createLatelyTable(db);
        createAppFileShareTable(db);
    }

    private void createSpaceFilesTable(SQLiteDatabase dbDatabase) {
        StringBuffer sb = new StringBuffer();
        // There are two REPLACE uniqueness rules: file_id on its own, and the pair (_data,
        // yunbang_sn). A new row that clashes on either one deletes the old row and is inserted
        // with a fresh _id. For example, inserting file_id "b" with the same _data and yunbang_sn
        // as an existing row for file_id "a" removes the "a" row.
        sb.append("CREATE TABLE IF NOT EXISTS ").append("t_spacefiles").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid").append(" INTEGER DEFAULT(0),")
                .append("yunbang_sn").append(" TEXT DEFAULT(''),")
                .append("file_id").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT REPLACE,")
                .append("parent_path").append(" TEXT DEFAULT (''),")
                .append("is_file").append(" INTEGER DEFAULT(0),")
                .append("already_collect").append(" INTEGER DEFAULT(0),")
                .append("is_fileshare").append(" INTEGER DEFAULT(0),")
                .append("_data").append(" TEXT DEFAULT (''),")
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
                .append("  UNIQUE (").append("_data").append(",").append("yunbang_sn").append(")  ON CONFLICT REPLACE ")
                .append(");");
        dbDatabase.execSQL(sb.toString());

		//建立能够提高查询的索引--基于路径
        String sql = String.format("CREATE INDEX IF NOT EXISTS %s_%s_index on %s(%s);", "t_spacefiles", "_data", "t_spacefiles", "_data");
        dbDatabase.execSQL(sql);

		//建立能够提高查询的索引--基于父路径
        sql = String.format("CREATE INDEX IF NOT EXISTS %s_%s_index on %s(%s);", "t_spacefiles", "parent_path", "t_spacefiles", "parent_path");
        dbDatabase.execSQL(sql);

        //建立能够提高查询的索引--基于文件ID
        sql = String.format("CREATE INDEX IF NOT EXISTS %s_%s_index on %s(%s);", "t_spacefiles", "file_id", "t_spacefiles", "file_id");
        dbDatabase.execSQL(sql);

		//建立能够提高查询的索引--基于媒体类型
        sql = String.format("CREATE INDEX IF NOT EXISTS %s_%s_index on %s(%s);", "t_spacefiles", "media_type", "t_spacefiles", "media_type");
        dbDatabase.execSQL(sql);

		//建立能够提高查询的索引--基于时间
        sql = String.format("CREATE INDEX IF NOT EXISTS %s_date_index on %s(%s,%s,%s,%s DESC,%s DESC,%s DESC,%s DESC,%s DESC);", "t_spacefiles", "t_spacefiles", "meiid", "yunbang_sn", "media_type", "yeartaken", "monthtaken", "daytaken", "datetaken", "file_id");
        // The leading equality columns are meiid, yunbang_sn and media_type, followed by the date
        // parts in descending order. This fits queries that filter by user, device and media type
        // and list newest first.
        dbDatabase.execSQL(sql);

        //建立能够提高查询的索引--基于文件夹
        sql = String.format("CREATE INDEX IF NOT EXISTS %s_folder_index on %s(%s,%s,%s);", "t_spacefiles", "t_spacefiles", "meiid", "yunbang_sn", "parent_path");
        // Covers listing one folder's children for one user and device, matching on meiid,
        // yunbang_sn and parent_path in that order.
        dbDatabase.execSQL(sql);
    }

    /**
     * 创建应用专用的空间文件分享表
     */
    private void createAppFileShareTable(SQLiteDatabase dbDatabase) {
        StringBuffer sb = new StringBuffer();
        // Same columns and the same two REPLACE rules as t_spacefiles, minus is_fileshare and
        // sync_status.
        sb.append("CREATE TABLE IF NOT EXISTS ").append("t_app_fileshare").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid").append(" INTEGER DEFAULT(0),")
                .append("yunbang_sn").append(" TEXT DEFAULT(''),")
                .append("file_id").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT REPLACE,")
                .append("parent_path").append(" TEXT DEFAULT (''),")
                .append("is_file").append(" INTEGER DEFAULT(0),")
                .append("already_collect").append(" INTEGER DEFAULT(0),")
                .append("_data").append(" TEXT DEFAULT (''),")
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
                .append("  UNIQUE (").append("_data").append(",").append("yunbang_sn").append(")  ON CONFLICT REPLACE ")
                .append(");");
        dbDatabase.execSQL(sb.toString());

        //建立能够提高查询的索引--基于路径
        String sql = String.format("CREATE INDEX IF NOT EXISTS %s_%s_index on %s(%s);", "t_app_fileshare", "_data", "t_app_fileshare", "_data");
        dbDatabase.execSQL(sql);

        //建立能够提高查询的索引--基于父路径
        sql = String.format("CREATE INDEX IF NOT EXISTS %s_%s_index on %s(%s);", "t_app_fileshare", "parent_path", "t_app_fileshare", "parent_path");
        dbDatabase.execSQL(sql);

        //建立能够提高查询的索引--基于文件ID
        sql = String.format("CREATE INDEX IF NOT EXISTS %s_%s_index on %s(%s);", "t_app_fileshare", "file_id", "t_app_fileshare", "file_id");
        dbDatabase.execSQL(sql);

        //建立能够提高查询的索引--基于媒体类型
        sql = String.format("CREATE INDEX IF NOT EXISTS %s_%s_index on %s(%s);", "t_app_fileshare", "media_type", "t_app_fileshare", "media_type");
        dbDatabase.execSQL(sql);

        //建立能够提高查询的索引--基于时间
        sql = String.format("CREATE INDEX IF NOT EXISTS %s_date_index on %s(%s,%s,%s,%s DESC,%s DESC,%s DESC,%s DESC,%s DESC);", "t_app_fileshare", "t_app_fileshare", "meiid", "yunbang_sn", "media_type", "yeartaken", "monthtaken", "daytaken", "datetaken", "file_id");
        dbDatabase.execSQL(sql);

        //建立能够提高查询的索引--基于文件夹
        sql = String.format("CREATE INDEX IF NOT EXISTS %s_folder_index on %s(%s,%s,%s);", "t_spacefiles", "t_spacefiles", "meiid", "yunbang_sn", "parent_path");
        dbDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("DatabaseHelper", "开始进行数据库升级操作oldVersion:" + oldVersion + "---newVersion:" + newVersion);

        // Each step is a separate if, not else-if. A database several versions behind runs every
        // later step in order. Each step catches its own exception, so one failing statement is
        // only printed and the following steps still run.
        if (oldVersion < 2020180927) {
            try{
                db.execSQL("ALTER TABLE t_app_uploadlist ADD COLUMN local_display_upload_path TEXT DEFAULT('')");
                // Both ALTERs share one try, so if the first throws, for example because the
                // column already exists, the second is skipped.
                db.execSQL("ALTER TABLE t_app_upload ADD COLUMN local_display_upload_path TEXT DEFAULT('')");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 2020190220) {
            try{
                db.execSQL(String.format("ALTER TABLE t_spacefiles ADD COLUMN %s TEXT DEFAULT(0)", "sync_status"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 2020190522) {
            try{
                // Without IF EXISTS this throws when the table is absent, and the catch lets the
                // upgrade continue.
                db.execSQL("DROP TABLE t_app_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 2020190527) {
            try{
                // If either ALTER throws, the backfill calls below are skipped too, because they
                // share the same try.
                db.execSQL("ALTER TABLE t_app_local_files ADD COLUMN parent_path TEXT DEFAULT('')");
                db.execSQL("ALTER TABLE t_app_uploadlist ADD COLUMN parent_path TEXT DEFAULT('')");

                fillParentPaths(db, "t_app_local_files");
                fillParentPaths(db, "t_app_uploadlist");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 2020190729) {
            try {
                // Removes download rows that lack any of file_id, savepath or yunbang_sn.
                db.execSQL("DELETE FROM t_app_download WHERE file_id is null OR savepath is null OR yunbang_sn is null ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 2020190803) {
            // These two steps have no try of their own. The user list comes from
            // DatabaseManager.getBaseInfoDatabase(), a handle separate from the db being upgraded.
            restoreAutoUploadPrefs(DatabaseManager.getBaseInfoDatabase());
            restoreCloudbarPrefs(db);
        }
    }

    private void restoreCloudbarPrefs(SQLiteDatabase dbDatabase){
        // For each user in t_app_userdetail, the old key is the prefix plus the meiid, e.g. meiid
        // 42 gives "KEY_CONNECT_CLOUDBAR_PREFIX42". A non-empty value becomes that user's default
        // device, and the old key is left in place.
        List<Long> meiids = getUserMeiids(DatabaseManager.getBaseInfoDatabase());
        if (meiids == null || meiids.size() == 0) {
            return;
        }

        for (int i = 0; i < meiids.size(); i++) {
            Long meiid = meiids.get(i);
            String cloudbarSn = AppPreferences.getInstance(context).getString("KEY_CONNECT_CLOUDBAR_PREFIX" + meiid, "");
            if(!TextUtils.isEmpty(cloudbarSn)){
                PreferenceUtils.setDefaultEnterSpaceDevice(meiid, cloudbarSn);
            }
        }
    }

    private void restoreAutoUploadPrefs(SQLiteDatabase dbDatabase) {
        // Walks every user and, for each user, every device that user has bound as master. The
        // settings are copied per user and device pair.
        List<Long> meiids = getUserMeiids(dbDatabase);
        if (meiids == null || meiids.size() == 0) {
            return;
        }

        for (int i = 0; i < meiids.size(); i++) {
            Long meiid = meiids.get(i);
            List<String> yunbangSns = getBindYunbangSns(dbDatabase, meiid);
            if (yunbangSns == null || yunbangSns.size() == 0) {
                continue;
            }

            for (int j = 0; j < yunbangSns.size(); j++) {
                String yunbangSn = yunbangSns.get(j);
                String key = String.format("key_auto_upload_prefix%s%s", meiid, yunbangSn);
                // The old key defaults to true, so a missing key counts as on. Only an explicit
                // false is copied, and only when the new setting still reads on. Example: meiid 42
                // and sn "X" read "key_auto_upload_prefix42X".
                boolean isOpened = AppPreferences.getInstance(context).getBoolean(key, true);
                if(!isOpened
                        && PreferenceUtils.isAlbumBackupOpened(meiid, yunbangSn)){
                    PreferenceUtils.setAlbumBackupOpened(meiid, yunbangSn, isOpened);
                }
            }
        }
    }

    private List<String> getBindYunbangSns(SQLiteDatabase dbDatabase, long meiid){
        // Selects devices where the user is both meiid and master_meiid; the id is formatted
        // straight into the SQL as a number.
        String sql = String.format("SELECT %s FROM %s WHERE %s=%s AND %s=%s ", "yunbang_sn", "t_app_bindyunbangs", "meiid", meiid, "master_meiid", meiid);
        ArrayList<String> yunbangsns = null;
        Cursor cursor = null;

        try {
            cursor = dbDatabase.rawQuery(sql, null);
            // Returns null, not an empty list, when there are no rows or the query throws. This is
            // why the callers check for both null and size zero.
            if(cursor.getCount() > 0) {
                yunbangsns = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String yb_sn = cursor.getString(0);
                    yunbangsns.add(yb_sn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }

        return yunbangsns;
    }

    private List<Long> getUserMeiids(SQLiteDatabase dbDatabase){
        // Uses the same contract as getBindYunbangSns: null on no rows or on error, otherwise one
        // entry per row in cursor order.
        String sql = String.format("SELECT %s FROM %s", "meiid", "t_app_userdetail");
        ArrayList<Long> meiids = null;
        Cursor cursor = null;

        try {
            cursor = dbDatabase.rawQuery(sql, null);
            if(cursor.getCount() > 0) {
                meiids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    long meiid = cursor.getLong(0);
                    meiids.add(meiid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }

        return meiids;
    }

    private void fillParentPaths(SQLiteDatabase dbDatabase, String tableName) {
        // Starting at 1 makes the loop run at least once. It stops when a page comes back empty or
        // an exception breaks out.
        int queryCount = 1;
        int skipped = 0;
        String localPath;
        List<String> localPaths = new ArrayList<>();

        while (queryCount > 0) {
            // Updated rows drop out of the filter, so the next page picks up the rest; rows whose
            // parent cannot be derived are counted in skipped and stepped over by the offset.
            Cursor cursor = dbDatabase.rawQuery(String.format("SELECT local_path FROM %s WHERE length(parent_path)=0 OR parent_path is null ORDER BY rowid limit ?,100", tableName), new String[]{String.valueOf(skipped)});
            while (cursor.moveToNext()) {
                localPath = cursor.getString(0);
                localPaths.add(localPath);
            }
            cursor.close();
            Logger.debug("DatabaseHelper", "查询到的本地路径数量为：" + localPaths.size());
            // Example with 250 empty rows, one of them "a.jpg" with no separator. The first page
            // reads up to 100 rows from offset 0. Every row except "a.jpg" gets a parent and drops
            // out of the filter, and skipped becomes 1. Later pages then start at offset 1, so
            // "a.jpg" is never fetched again.
            if ((queryCount = localPaths.size()) > 0) {
                try{
                    String parentPath;
                    // Each page is its own transaction. Committed pages stay written even if a
                    // later page fails.
                    dbDatabase.beginTransaction();
                    for (String path : localPaths) {
                        File file = new File(path);
                        // getParent() returns null for a path with no separator; that row is left
                        // as it is and stepped over on later pages.
                        parentPath = file.getParent();
                        if (parentPath == null) {
                            skipped++;
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        values.put("parent_path", parentPath);

                        // Matches by the escaped local_path text, so every row sharing that path
                        // is updated at once. A null path makes new File throw before this line.
                        dbDatabase.update(tableName, values, String.format(" %s='%s'", "local_path", DbUtils.escapeSql(path)), null);
                    }

                    // Without this mark, endTransaction in the finally block would roll the page
                    // back.
                    dbDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Leaves the outer loop after finally ends the transaction, which rolls back
                    // only the current page.
                    break;
                } finally {
                    dbDatabase.endTransaction();
                }
            }
            // Emptied so the next page's rows are not mixed with this one's; the break above skips
            // this.
            localPaths.clear();
        }
    }

    /**
     * 创建应用专用的最近操作表
     */
    public void createLatelyTable(SQLiteDatabase dbDatabase) {
        // Public, unlike the other table builders. meiid is NOT NULL with no default, so every
        // insert must supply it. Rows that clash on (file_id, action_kind, meiid, yunbang_sn)
        // replace the old row.
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("t_app_lately").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("lately_id").append(" INTEGER DEFAULT(0),")
                .append("action_kind").append(" INTEGER DEFAULT(0),")
                .append("file_id").append(" TEXT DEFAULT(''),")
                .append("meiid").append(" INTEGER NOT NULL,")
                .append("yunbang_sn").append(" TEXT DEFAULT(''),")
                .append("device_type").append(" INTEGER DEFAULT(-1),")
                .append("yeartaken").append(" INTEGER DEFAULT(0),")
                .append("monthtaken").append(" INTEGER DEFAULT(0),")
                .append("daytaken").append(" INTEGER DEFAULT(0),")
                .append("file_group_kind").append(" INTEGER DEFAULT(0),")
                .append("date_added").append(" INTEGER DEFAULT(0),")
                .append("date_modified").append(" INTEGER DEFAULT(0),")
                .append("  UNIQUE (").append("file_id").append(",").append("action_kind").append(",")
                .append("meiid").append(",").append("yunbang_sn")
                .append(")  ON CONFLICT REPLACE ")
                .append(");");
        dbDatabase.execSQL(sb.toString());

        //建立能够提高查询的索引--基于时间 用于快速查询
        String sql = String.format("CREATE INDEX IF NOT EXISTS %s_common_index on %s(%s,%s,%s,%s,%s,%s,%s,%s,%s);", "t_app_lately", "t_app_lately", "meiid",
                "date_added", "yunbang_sn", "action_kind", "device_type", "yeartaken",
                "monthtaken", "daytaken", "file_group_kind");
        dbDatabase.execSQL(sql);
        // This unique index lies outside the table's REPLACE clause, so by default a clash on
        // (lately_id, yunbang_sn) fails the statement unless the insert itself asks for another
        // conflict mode.
        dbDatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unique_t_app_lately_lately_id ON t_app_lately(lately_id,yunbang_sn)");
    }
}
