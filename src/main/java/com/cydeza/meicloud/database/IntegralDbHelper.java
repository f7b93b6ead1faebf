/*
 * Opens integral.db through SQLiteOpenHelper, which calls onCreate to build t_app_wallet when the
 * file is new. onUpgrade is empty, so a higher version code only updates the stored version and
 * leaves the table as created.
 */
package com.cydeza.meicloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydeza.meicloud.util.FileUtils;

/**
 * The single app-wide wallet database. Its version comes from FileUtils.getVersionCode(), the same
 * source the local files database uses.
 */
public class IntegralDbHelper extends SQLiteOpenHelper {
    private static String databaseName="integral.db";
    private Context context;
    public IntegralDbHelper(Context context){
        super(context, databaseName, null, FileUtils.getVersionCode());
        this.context=context;
    }
    /**
     * Returns the bare file name, not a full path.
     */
    public static String getDbFileName(){
        return databaseName;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        //数据库首次创建时
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int version) {

    }

    private void createTables(SQLiteDatabase db){
        createAppWalletTable(db);
    }
    /**
     * Both table-level UNIQUE rules use ON CONFLICT IGNORE, so an insert repeating an existing
     * (meiid, lc_name) or (meiid, address) pair is skipped and the stored row is kept. For
     * example, with (1, "a", X) stored, inserting (1, "b", X) is dropped because of the address
     * pair.
     */
    private void createAppWalletTable(SQLiteDatabase db) {
        String sql=new StringBuffer()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("t_app_wallet").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("meiid").append(" INTEGER DEFAULT(0),")
                .append("lc_name").append(" TEXT DEFAULT(''),")
                .append("_display_name").append(" TEXT DEFAULT(''),")
                .append("address").append(" TEXT DEFAULT(''),")
                .append("date_added").append(" INTEGER DEFAULT(0),")
                .append("date_modified").append(" INTEGER DEFAULT(0),")
                .append(" ").append(" UNIQUE (").append("meiid").append(",").append("lc_name").append(") ").append(" ON CONFLICT IGNORE ")
                .append(",").append(" ").append(" UNIQUE (").append("meiid").append(",").append("address").append(") ").append(" ON CONFLICT IGNORE ")
                .append(");")
                .toString();

        db.execSQL(sql);
    }
}
