/*
 * Opens or creates an SQLite file at the given path and keeps its schema in step with the app
 * version code. A new database gets onCreateTables and an older one gets onUpgradeTables; either
 * way, the version code is then stored. Both hooks are called from this constructor, before
 * subclass field initialisers have run.
 */
package com.cydeza.meicloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.util.FileUtils;

import java.io.File;

public abstract class BaseDbHelper {
    protected Context context = MeiApp.appContext;
    protected SQLiteDatabase database;
    private String dbPath;

    public BaseDbHelper(String path) {
        this.dbPath = path;
        this.initDatabase();
    }

    private void initDatabase() {
        File dbFile = new File(dbPath);
        File dbFileDir = dbFile.getParentFile();
        if (dbFileDir.exists()) {
            if (dbFileDir.isFile()) {
                dbFileDir.delete();
            }
        } else {
            dbFile.getParentFile().mkdirs();
        }
        this.database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        int oldVersion = this.database.getVersion();
        int newVersion = FileUtils.getVersionCode();
        // Version 0 means a new file. For example, stored 5 with code 7 upgrades from 5 to 7,
        // while a stored version above the code changes nothing.
        if (oldVersion == 0) {
            onCreateTables(database);
            database.setVersion(newVersion);
        } else if (oldVersion < newVersion) {
            onUpgradeTables(database, database.getVersion(), newVersion);
            database.setVersion(newVersion);
        }
    }

    public abstract void onCreateTables(SQLiteDatabase database);


    public abstract void onUpgradeTables(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getDatabase() {
        return this.database;
    }
}
