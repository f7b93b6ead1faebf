/*
 * Helpers for building raw SQLite statement fragments and for bulk inserts. The quoting helpers
 * build on each other: toSqlInList passes every element through escapeSql before wrapping it in
 * quotes.
 */
package com.cydeza.meicloud.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class DbUtils {
    private static String LOG_TAG = "MbkDbUtils";

    /**
     * <p>将数据的转义单引号进行替换  以防sql语句出错</p>
     */
    public static String escapeSql(String str) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
        // becomes O''Neil; null passes through as null.
        return str == null ? null : str.replaceAll("'", "''");
    }

    /**
     * <p>将list集合内的元素 加上转义单引号，以逗号隔开</p>
     */
    public static String toSqlInList(List<String> vals) {
        // e.g. [a, b'c] yields 'a','b''c'; an empty list yields an empty string.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < vals.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("'").append(escapeSql(vals.get(i))).append("'");
        }
        return sb.toString();
    }

    public static String buildLimitClause(int start, int count) {
        // A count of zero means no limit and yields an empty string; start 20, count 10 gives
        // limit 20,10.
        return count == 0 ? "" : String.format("limit %s,%s", start, count);
    }

    /**
     * @return 返回成功插入数据库的数据条数
     */
    public static int insertAll(SQLiteDatabase db, String tableName, List<ContentValues> valuesList) {
        int ret = 0;
        try {
            db.beginTransaction();
            for (int i = 0; i < valuesList.size(); i++) {
                long insertRet = db.insert(tableName, null, valuesList.get(i));
                // db.insert returns -1 on failure, so only rows that got a positive row id are
                // counted.
                if (insertRet > 0) {
                    ret++;
                }
            }
            db.setTransactionSuccessful(); // 设置事物处理成功，不设置自动回滚
        } catch (Exception e) {
            // An exception from any insert is logged with the table name and leaves the
            // transaction unmarked, so endTransaction discards every row of this call.
            Logger.error(LOG_TAG, "插入数据库数据发生了异常," + tableName, e);
        } finally {
            // Runs on both paths, so the transaction begun above is always closed.
            db.endTransaction();
        }
        return ret;

    }

}
