/*
 * Holds a SQLiteDatabase and an entity class and runs single SQL statements on the database,
 * reporting success as a boolean instead of throwing.
 */
package com.cydeza.meicloud.util;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SqlExecutor<T> {

    private static String deleteStatement = "DELETE FROM ";

    private String tag = "TAG";

    public SQLiteDatabase db;
    @SuppressWarnings("rawtypes")
    Class entityClass;

    @SuppressWarnings("rawtypes")
    public SqlExecutor(Class entityClass, SQLiteDatabase db) {
        this.db = db;

        this.entityClass = entityClass;
    }

    public boolean execute(String sql, String[] params) {
        boolean flag = false;
        try {
            // Null params uses the overload without bind arguments; otherwise the strings are
            // bound to the ? placeholders in order. Only SQLException is caught, and any other
            // exception propagates.
            if (params == null)
                db.execSQL(sql);
            else
                db.execSQL(sql, params);
            flag = true;
        } catch (SQLException e) {
            // failure is reported through the return value
        }
        return flag;
    }


}
