/*
 * Copies upload history between two SQLite databases, reading every row of the table from one and
 * inserting it into the other inside a single transaction.
 */
package com.cydeza.meicloud.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseUtils {
    private static final String TABLE = "t_app_uploadedHis";

    /**
     * Adds every uploaded-history row of from to to; rows already in to are kept, as the table's
     * UNIQUE (mei_id, yunbang_sn, local_path) ignores the duplicate.
     */
    public static void copyUploadedHistory(SQLiteDatabase from, SQLiteDatabase to) {
        // The column order here fixes the indexes 0 to 3 read in the loop.
        Cursor cursor = from.query(TABLE, new String[]{"mei_id", "yunbang_sn", "local_path", "md5"},
                null, null, null, null, null);
        // One transaction makes the inserts commit together; if an exception escapes the loop,
        // setTransactionSuccessful is skipped and endTransaction rolls all of them back.
        to.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("mei_id", cursor.getLong(0));
                values.put("yunbang_sn", cursor.getString(1));
                values.put("local_path", cursor.getString(2));
                values.put("md5", cursor.getString(3));
                to.insert(TABLE, null, values);
            }
            to.setTransactionSuccessful();
        } finally {
            // Runs on success and on failure alike, so the transaction is always ended and the
            // cursor released.
            to.endTransaction();
            cursor.close();
        }
    }
}
