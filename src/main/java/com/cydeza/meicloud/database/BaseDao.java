/*
 * Base for data access objects: each subclass passes its entity class, which is wrapped together
 * with the shared database in an SqlExecutor.
 */
package com.cydeza.meicloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.util.SqlExecutor;

public abstract class BaseDao<T> {
    Context context = MeiApp.appContext;
    public SqlExecutor<T> dao;
    public SQLiteDatabase database = DatabaseManager.getOldDatabase();

    public BaseDao(Class<?> cls) {
        this.dao = new SqlExecutor<>(cls, database);
    }
}
