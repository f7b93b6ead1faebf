/*
 * Chat message database built on BaseDbHelper. A new file gets t_chat_msg with an index on
 * date_added. An upgrade from below one version threshold sets msg_status to 3 on rows of two text
 * message types. A message is keyed by msg_id together with msg_type, so re-saving it replaces the
 * stored row.
 */
package com.cydeza.meicloud.database;

import android.database.sqlite.SQLiteDatabase;

import com.cydeza.meicloud.constant.MessageType;

public class ChatMsgDbHelper extends BaseDbHelper {
    /**
     * Assigned only after the superclass constructor returns, so it is still null while the create
     * and upgrade hooks run.
     */
    private String tag = "ChatMsgDbhelper";

    public ChatMsgDbHelper(String path) {
        super(path);
    }

    @Override
    public void onCreateTables(SQLiteDatabase database) {
        createChatMsgTable(database);
    }

    @Override
    public void onUpgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2020190809) {
            // The type constants are spliced in as quoted SQL literals by String.format.
            String sql = String.format("UPDATE %s SET %s=3 WHERE %s='%s' OR %s='%s'",
                    "t_chat_msg",
                    "msg_status",
                    "msg_type",
                    MessageType.SEND_TEXT_MESSAGE,
                    "msg_type",
                    MessageType.TEXT_MESSAGE);
            db.execSQL(sql);
        }
    }

    private void createChatMsgTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS t_chat_msg").append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("msg_id TEXT DEFAULT('') ,")
                .append("meiid INTEGER DEFAULT(0),")
                .append("msg_status INTEGER DEFAULT(0) ,")
                .append("msg_type TEXT DEFAULT(''),")
                .append("msg_content TEXT DEFAULT(''),")
                .append("date_added INTEGER DEFAULT(0),")
                .append("  UNIQUE (msg_id,msg_type)  ON CONFLICT REPLACE ")
                .append(");");
        db.execSQL(sql.toString());

        // 创建索引
        String indexSql = String.format("CREATE INDEX IF NOT EXISTS %s_common_index on %s(%s);",
                "t_chat_msg", "t_chat_msg", "date_added");
        db.execSQL(indexSql);
    }
}
