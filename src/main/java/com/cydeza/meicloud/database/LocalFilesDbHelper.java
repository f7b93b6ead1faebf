/*
 * Maintains local_files.db, a catalogue of local files with the tables t_local_files and
 * t_wx_files. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version
 * is below FileUtils.getVersionCode(). onUpgrade is a chain of independent steps, each with its
 * own threshold, so one upgrade can run several steps in order. One of those steps, syncFileDates,
 * reads t_local_files through a cursor and then rewrites its date columns.
 */
package com.cydeza.meicloud.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalFilesDbHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper resolves this bare name inside the app's database folder.
     */
    private static String databaseName = "local_files.db";
    private Context context;

    public LocalFilesDbHelper(Context context) {
        super(context, databaseName, null, FileUtils.getVersionCode());
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        //数据库首次创建时
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        // 本地文件相关表
        createLocalFilesTable(db);
        createWxFilesTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int version) {
        // Each test is its own if, not else-if, so oldVersion 2020190820 skips this step but runs
        // the next three. This step empties t_wx_files. The following CREATE ... IF NOT EXISTS
        // keeps an existing table's columns and only builds the table if it is absent.
        if (oldVersion < 2020190806) {
            db.execSQL(String.format("delete from %s", "t_wx_files"));
            createWxFilesTable(db);
        }
        if (oldVersion < 2020190826) {
            // The catch lets the later steps still run if the date sync throws.
            try {
                syncFileDates(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 2020190924) {
            // Removes t_wx_files rows whose local_path starts with this fixed folder; the trailing
            // % in LIKE matches any rest of the path.
            db.execSQL("DELETE FROM t_wx_files WHERE local_path LIKE '/storage/emulated/0/tencent/MicroMsg/WeiXin/%'");
        }
        if (oldVersion < 2020190926) {
            // Drops every t_wx_files row whose _size is 0, including rows that took the default.
            db.execSQL(String.format("DELETE FROM %s WHERE %s=0", "t_wx_files", "_size"));
        }
    }

    // Fills missing date_added/date_modified of local files with their file_modified time
    private void syncFileDates(SQLiteDatabase db) {
        // Picks rows where either date still holds the default 0.
        String sql = String.format("SELECT local_path,file_modified FROM %s WHERE date_added=0 or date_modified=0", "t_local_files");
        Cursor cursor = null;
        List<FileInfo> list = null;
        try {
            cursor = db.rawQuery(sql, null);
            // list is created only when the query returns rows. With no matches it stays null and
            // the update loop is skipped.
            if (cursor.getCount() > 0) {
                list = new ArrayList<>();
            }
            while (cursor.moveToNext()) {
                FileInfo info = new FileInfo();
                info.localpath = cursor.getString(0);
                info.file_modified = cursor.getLong(1);
                list.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Updates run from the copied list after the cursor is closed. Exceptions thrown here are
        // outside the local try and reach the catch in onUpgrade. Each update sets both dates to
        // file_modified even if only one was 0: local_path /a/b.jpg with file_modified 1500 gets
        // date_added=1500 and date_modified=1500.
        if (null != list) {
            for (int i = 0; i < list.size(); i++) {
                FileInfo info = list.get(i);
                // The path goes through DbUtils.escapeSql before being put in single quotes, and
                // the numbers are written unquoted.
                db.execSQL(String.format("UPDATE %s SET %s=%s,%s=%s WHERE %s='%s'",
                        "t_local_files",
                        "date_added", info.file_modified,
                        "date_modified", info.file_modified,
                        "local_path", DbUtils.escapeSql(info.localpath)));
            }
        }
    }

    /**
     * file_id and local_path are each UNIQUE ON CONFLICT IGNORE, so an insert that repeats either
     * value is skipped and the first stored row stays. This is the opposite of the REPLACE rule in
     * the group tables.
     */
    private void createLocalFilesTable(SQLiteDatabase db) {

        String cr_sql = new StringBuffer()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("t_local_files").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("file_id").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT IGNORE,")// 文件唯一id
                .append("parent_path").append(" TEXT DEFAULT ('')," +
                "")// 父目录
                .append("local_path").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT IGNORE,")//  唯一本地地址
                .append("_display_name").append(" TEXT DEFAULT(''),")// 显示名
                .append("_size").append(" INTEGER DEFAULT (0),") // 文件字节数
                .append("media_type").append(" INTEGER DEFAULT(0),")
                .append("width").append(" INTEGER DEFAULT(0),")
                .append("height").append(" INTEGER DEFAULT(0),")
                .append("latitude").append(" DOUBLE DEFAULT(0),")
                .append("longitude").append(" DOUBLE DEFAULT(0),")
                .append("datetaken").append(" INTEGER DEFAULT(0),")// 文件拍摄日期时间
                .append("orientation").append(" INTEGER DEFAULT(0),")
                .append("duration").append(" INTEGER DEFAULT(0),")
                .append("yeartaken").append(" INTEGER DEFAULT(0),")
                .append("monthtaken").append(" INTEGER DEFAULT(0),")
                .append("daytaken").append(" INTEGER DEFAULT(0),")
                .append("md5").append(" TEXT DEFAULT(''),")// 文件MD5值
                .append("date_added").append(" INTEGER DEFAULT(0),") // 添加日期
                .append("date_modified").append(" INTEGER DEFAULT(0),")
                .append("file_modified").append(" INTEGER DEFAULT(0)")
                .append(");")
                .toString();

        db.execSQL(cr_sql);
    }

    /**
     * Uses the same columns and IGNORE rules as t_local_files. onUpgrade calls it again right
     * after emptying the table.
     */
    private void createWxFilesTable(SQLiteDatabase db) {

        String cr_sql = new StringBuffer()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("t_wx_files").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("file_id").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT IGNORE,")// 文件唯一id
                .append("parent_path").append(" TEXT DEFAULT ('')," +
                "")// 父目录
                .append("local_path").append(" TEXT DEFAULT('') UNIQUE ON CONFLICT IGNORE,")//  唯一本地地址
                .append("_display_name").append(" TEXT DEFAULT(''),")// 显示名
                .append("_size").append(" INTEGER DEFAULT (0),") // 文件字节数
                .append("media_type").append(" INTEGER DEFAULT(0),")
                .append("width").append(" INTEGER DEFAULT(0),")
                .append("height").append(" INTEGER DEFAULT(0),")
                .append("latitude").append(" DOUBLE DEFAULT(0),")
                .append("longitude").append(" DOUBLE DEFAULT(0),")
                .append("datetaken").append(" INTEGER DEFAULT(0),")// 文件拍摄日期时间
                .append("orientation").append(" INTEGER DEFAULT(0),")
                .append("duration").append(" INTEGER DEFAULT(0),")
                .append("yeartaken").append(" INTEGER DEFAULT(0),")
                .append("monthtaken").append(" INTEGER DEFAULT(0),")
                .append("daytaken").append(" INTEGER DEFAULT(0),")
                .append("md5").append(" TEXT DEFAULT(''),")// 文件MD5值
                .append("date_added").append(" INTEGER DEFAULT(0),") // 添加日期
                .append("date_modified").append(" INTEGER DEFAULT(0),")
                .append("file_modified").append(" INTEGER DEFAULT(0)")
                .append(");")
                .toString();
        db.execSQL(cr_sql);
    }
}
