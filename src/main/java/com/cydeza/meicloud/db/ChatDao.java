/*
 * Maps the app's chat, contact, group, file and transfer records to and from SQLite. Every public
 * method is a static call that picks its database from DatabaseManager by user id, group id or
 * chat target. All SQL goes through a few helpers: list runs a query and maps rows through a Row
 * callback; one, string and number narrow that to the first row; insert, update, delete and exec
 * wrap writes. Errors are printed and swallowed, so reads return empty lists, null or 0, and
 * writes return -1 or 0 instead of throwing. Several public methods only forward to another one
 * under a second name.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.bean.ChatMsgBean;
import com.cydeza.meicloud.bean.ContactsBean;
import com.cydeza.meicloud.bean.DownloadRequestBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.FriendBean;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupMemberBean;
import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.bean.NewFriendBean;
import com.cydeza.meicloud.bean.NoticeBean;
import com.cydeza.meicloud.bean.UploadRequestBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.MessageType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.protocol.ws.WSProtocol4002;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.GroupMessageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queries and writes over the per-user, base-info, local-file, group-file and chat-message
 * databases handed out by DatabaseManager.
 */
public class ChatDao {

    /**
     * Turns the cursor's current row into one result object. list calls it once per row after
     * moveToNext, so it must not move or close the cursor.
     */
    interface Row<T> {
        T map(Cursor c);
    }

    /**
     * Column names per table, filled by columns on the first insert into a table. The key is the
     * table name alone, so every database holding a table of that name shares one entry. Access is
     * guarded by synchronizing on the map itself.
     */
    private static final Map<String, Set<String>> tableColumns = new HashMap<>();

    // ---------- databases ----------

    private static SQLiteDatabase user(long uid) {
        // These accessors return whatever DatabaseManager hands out. Nothing in this class opens
        // or closes a database, and the helpers never close the SQLiteDatabase they are given.
        return DatabaseManager.getUserDatabase(uid);
    }

    private static SQLiteDatabase base() {
        return DatabaseManager.getBaseInfoDatabase();
    }

    private static SQLiteDatabase local() {
        return DatabaseManager.getLocalFilesDatabase();
    }

    private static SQLiteDatabase groupFiles(Context context, long uid, String groupId) {
        // The group files database is looked up by context, user and group id, so every
        // group-share and share-space method needs all three.
        return DatabaseManager.getGroupFilesDatabase(context, uid, groupId);
    }

    private static long currentUid() {
        // Used by the methods that take no uid: queryGroups and the clear methods act on the
        // database of the user in the current session.
        return SessionManager.getInstance().getUid();
    }

    // ---------- generic helpers ----------

    private static String[] args(Object... values) {
        // Binds every value as text through String.valueOf: 42L becomes "42", and a null becomes
        // the text null, not SQL NULL. Nullable keys are therefore passed through nz both when
        // written and when matched.
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    private static String nz(String s) {
        // Maps null to an empty string. It is used on both sides of a match, insert and where
        // clause, so a missing share id or folder path is stored and found as the same value.
        return s == null ? "" : s;
    }

    /**
     * Returns every mapped row, or the rows mapped before a failure. An exception from the query
     * or from row.map, such as getColumnIndexOrThrow on a missing column, is printed and ends the
     * loop. The cursor is always closed.
     */
    static <T> List<T> list(SQLiteDatabase db, String sql, Row<T> row, Object... values) {
        List<T> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args(values));
            while (cursor.moveToNext()) {
                result.add(row.map(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Appends LIMIT 1 to the caller's SQL, so that SQL must carry no limit of its own. An ORDER BY
     * decides which row wins, and no row gives null.
     */
    private static <T> T one(SQLiteDatabase db, String sql, Row<T> row, Object... values) {
        List<T> result = list(db, sql + " LIMIT 1", row, values);
        return result.isEmpty() ? null : result.get(0);
    }

    private static String string(SQLiteDatabase db, String sql, Object... values) {
        return one(db, sql, c -> c.getString(0), values);
    }

    private static long number(SQLiteDatabase db, String sql, Object... values) {
        // A missing row gives 0, the same as a stored 0, so getGroupMasterId of an unknown group
        // returns 0.
        Long value = one(db, sql, c -> c.getLong(0), values);
        return value == null ? 0 : value;
    }

    private static List<String> strings(SQLiteDatabase db, String sql, Object... values) {
        // First column of every row, in query order.
        return list(db, sql, c -> c.getString(0), values);
    }

    /**
     * Drops any key the table lacks before inserting, so one builder such as fileValues serves
     * tables with different columns; note that it removes those keys from the caller's
     * ContentValues. Returns the new row id, or -1 when the row is refused or ignored, or anything
     * throws.
     */
    private static long insert(SQLiteDatabase db, String table, ContentValues values, int conflict) {
        try {
            Set<String> columns = columns(db, table);
            // Iterates a copy of the key set, because keys are removed from values inside the
            // loop.
            for (String key : new ArrayList<>(values.keySet())) {
                if (!columns.contains(key)) values.remove(key);
            }
            return db.insertWithOnConflict(table, null, values, conflict);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * CONFLICT_NONE: a row that breaks a UNIQUE or other constraint is not written, and the call
     * returns -1.
     */
    private static long insert(SQLiteDatabase db, String table, ContentValues values) {
        return insert(db, table, values, SQLiteDatabase.CONFLICT_NONE);
    }

    /**
     * Returns the number of rows changed, 0 when none match or the update throws. Unlike insert it
     * does not filter keys, so a key the table lacks makes the whole update fail and return 0.
     */
    private static int update(SQLiteDatabase db, String table, ContentValues values, String where, Object... whereArgs) {
        try {
            return db.update(table, values, where, args(whereArgs));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A null where clause deletes every row of the table, as the clear methods use it. Returns the
     * rows removed, or 0 on failure.
     */
    private static int delete(SQLiteDatabase db, String table, String where, Object... whereArgs) {
        try {
            return db.delete(table, where, args(whereArgs));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Binds values as objects rather than text. It serves statements update cannot express, such
     * as newest_count=newest_count+1, which increments inside SQLite without reading the value
     * first.
     */
    private static void exec(SQLiteDatabase db, String sql, Object... values) {
        try {
            db.execSQL(sql, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        synchronized (tableColumns) {
            Set<String> set = tableColumns.get(table);
            if (set == null) {
                set = new HashSet<>(list(db, "PRAGMA table_info(" + table + ")", c -> c.getString(1)));
                if (!set.isEmpty()) tableColumns.put(table, set);
            }
            return set;
        }
    }

    /**
     * Builds ContentValues from alternating key and value arguments: values("a", 1, "b", null)
     * puts a=1 and b as NULL. Booleans become 1 or 0, and any type not listed is stored as its
     * toString text. An odd number of arguments throws ArrayIndexOutOfBoundsException at the last
     * key.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            String key = (String) pairs[i];
            if (value == null) v.putNull(key);
            else if (value instanceof Integer) v.put(key, (Integer) value);
            else if (value instanceof Long) v.put(key, (Long) value);
            else if (value instanceof Double) v.put(key, (Double) value);
            else if (value instanceof Boolean) v.put(key, (Boolean) value ? 1 : 0);
            else v.put(key, value.toString());
        }
        return v;
    }

    /**
     * Produces count question marks for an IN list: 3 gives "?,?,?" and 0 gives an empty string.
     * IN () would not parse, so the callers check for an empty list first.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    /**
     * One id per file in list order, with null ids as empty strings; a null list gives an empty
     * list.
     */
    private static List<String> fileIds(List<FileInfo> files) {
        List<String> ids = new ArrayList<>();
        if (files != null) for (FileInfo f : files) ids.add(nz(f.fileid));
        return ids;
    }

    // ---------- row mapping ----------

    private static ContentValues fileValues(FileInfo f) {
        // Maps a FileInfo to the columns shared by the file tables, and insert later drops those a
        // given table lacks. parent_path falls back to the directory of localpath:
        // /sdcard/DCIM/a.jpg with no parentPath stores /sdcard/DCIM.
        String parent = f.parentPath;
        if (parent == null && f.localpath != null) parent = new File(f.localpath).getParent();
        return values("file_id", f.fileid, "meiid", f.meiid, "yunbang_sn", f.yunbang_sn, "share_id", f.share_id,
                "parent_path", parent, "is_file", f.is_file, "_data", f.filepath, "thumb_data", f.thumbpath,
                "local_path", f.localpath, "device_id", f.deviceid, "_display_name", f.filename,
                "_size", f.filesize, "media_type", f.mediatype, "width", f.width, "height", f.height,
                "latitude", f.latitude, "longitude", f.longitude, "datetaken", f.datetaken,
                "orientation", f.orientation, "yeartaken", f.year, "monthtaken", f.month, "daytaken", f.day,
                "duration", f.duration, "md5", f.md5, "date_added", f.dateadded, "date_modified", f.datemodified,
                "file_modified", f.file_modified, "msg_status", f.msg_status, "sync_status", f.sync_status,
                "new_change", f.new_change);
    }

    /**
     * Reads by column name rather than position, so it works for SELECT * on any file table and on
     * t_group_upload_hit. Unknown columns are skipped, and absent ones keep the FileInfo defaults.
     */
    private static FileInfo toFile(Cursor c) {
        FileInfo f = new FileInfo();
        for (int i = 0; i < c.getColumnCount(); i++) {
            switch (c.getColumnName(i)) {
                case "file_id": f.fileid = c.getString(i); break;
                case "meiid": f.meiid = c.getLong(i); break;
                case "yunbang_sn": f.yunbang_sn = c.getString(i); break;
                case "share_id": f.share_id = c.getString(i); break;
                case "parent_path": f.parentPath = c.getString(i); break;
                case "display_path": f.displayPath = c.getString(i); break;
                case "is_file": f.is_file = c.getInt(i); break;
                case "_data": f.filepath = c.getString(i); break;
                case "thumb_data": f.thumbpath = c.getString(i); break;
                case "local_path": f.localpath = c.getString(i); break;
                case "device_id": f.deviceid = c.getString(i); break;
                case "_display_name": f.filename = c.getString(i); break;
                case "_size": f.filesize = c.getLong(i); break;
                case "media_type": f.mediatype = c.getInt(i); break;
                case "width": f.width = c.getInt(i); break;
                case "height": f.height = c.getInt(i); break;
                case "latitude": f.latitude = c.getDouble(i); break;
                case "longitude": f.longitude = c.getDouble(i); break;
                case "datetaken": f.datetaken = c.getLong(i); break;
                case "orientation": f.orientation = c.getInt(i); break;
                case "yeartaken": f.year = c.getInt(i); break;
                case "monthtaken": f.month = c.getInt(i); break;
                case "daytaken": f.day = c.getInt(i); break;
                case "duration": f.duration = c.getLong(i); break;
                case "md5": f.md5 = c.getString(i); break;
                case "date_added": f.dateadded = c.getLong(i); break;
                case "date_modified": f.datemodified = c.getLong(i); break;
                case "file_modified": f.file_modified = c.getLong(i); break;
                case "msg_status": f.msg_status = c.getInt(i); break;
                case "sync_status": f.sync_status = c.getInt(i); break;
                case "new_change": f.new_change = c.getInt(i); break;
                default: break;
            }
        }
        return f;
    }

    /**
     * Fills an existing bean, so subclasses such as group members, new friends and contacts reuse
     * it and keep their own fields. A column missing from the query leaves its field untouched.
     */
    private static <T extends UserDetailBean> T toUser(Cursor c, T u) {
        for (int i = 0; i < c.getColumnCount(); i++) {
            switch (c.getColumnName(i)) {
                case "meiid": u.meiid = c.getLong(i); break;
                case "account_number": u.account_number = c.getString(i); break;
                case "mobile": u.mobile = c.getString(i); break;
                case "email": u.email = c.getString(i); break;
                case "username": u.username = c.getString(i); break;
                case "faceurl": u.faceurl = c.getString(i); break;
                case "remark": u.remark = c.getString(i); break;
                // The friendship time column is update_time in t_friend; it lands in friend_time.
                case "update_time": u.friend_time = c.getLong(i); break;
                case "is_friend": u.is_friend = c.getInt(i); break;
                default: break;
            }
        }
        return u;
    }

    /**
     * Unlike toFile, every column is required: getColumnIndexOrThrow throws on a missing one, and
     * list then stops with the rows read so far.
     */
    private static GroupBean toGroup(Cursor c) {
        GroupBean g = new GroupBean();
        g.group_id = c.getString(c.getColumnIndexOrThrow("group_id"));
        g.master_meiid = c.getLong(c.getColumnIndexOrThrow("master_meiid"));
        g.group_name = c.getString(c.getColumnIndexOrThrow("group_name"));
        g.group_type = c.getInt(c.getColumnIndexOrThrow("group_type"));
        g.faceurl = c.getString(c.getColumnIndexOrThrow("faceurl"));
        g.device_sn = c.getString(c.getColumnIndexOrThrow("device_sn"));
        g.role_number = c.getInt(c.getColumnIndexOrThrow("role_number"));
        g.create_time = c.getLong(c.getColumnIndexOrThrow("date_added"));
        g.update_time = c.getLong(c.getColumnIndexOrThrow("date_modified"));
        // is_available is not read from the row; every group that comes back is marked 1.
        g.is_available = 1;
        return g;
    }

    private static ChatBean toChat(Cursor c) {
        ChatBean b = new ChatBean();
        b.chat_id = c.getString(c.getColumnIndexOrThrow("chat_id"));
        // target_type is stored as the enum name and turned back through fromName.
        b.target_type = ChatTargetType.fromName(c.getString(c.getColumnIndexOrThrow("target_type")));
        b.faceurl = c.getString(c.getColumnIndexOrThrow("faceurl"));
        b.newest_msg = c.getString(c.getColumnIndexOrThrow("newest_msg"));
        b.newest_count = c.getInt(c.getColumnIndexOrThrow("newest_count"));
        b.date_modified = c.getLong(c.getColumnIndexOrThrow("date_modified"));
        return b;
    }

    static GroupParentFilesBean toParentFiles(Cursor c) {
        GroupParentFilesBean b = new GroupParentFilesBean();
        b.share_id = c.getString(c.getColumnIndexOrThrow("share_id"));
        b.meiid = c.getLong(c.getColumnIndexOrThrow("meiid"));
        b.file_count = c.getInt(c.getColumnIndexOrThrow("file_count"));
        b.icon_path = c.getString(c.getColumnIndexOrThrow("icon_path"));
        // The share state comes from msg_status, the same column insertShareList writes msgStatus
        // into.
        b.status = c.getInt(c.getColumnIndexOrThrow("msg_status"));
        b.date_added = c.getLong(c.getColumnIndexOrThrow("date_added"));
        b.date_modified = c.getLong(c.getColumnIndexOrThrow("date_modified"));
        return b;
    }

    // ---------- configs (t_configs) ----------

    public static String getConfigValue(long uid, String key) {
        // Null when the key was never saved.
        return string(user(uid), "SELECT config_value FROM t_configs WHERE config_key=?", key);
    }

    public static void saveConfig(long uid, String key, String value) {
        // Values of every type are stored as text, and the typed getters parse them back.
        insert(user(uid), "t_configs", values("config_key", key, "config_value", value));
    }

    public static int getConfigInt(long uid, String key) {
        return getConfigIntOrDefault(uid, key, 0);
    }

    public static int getConfigIntOrDefault(long uid, String key, int defaultValue) {
        String value = getConfigValue(uid, key);
        // An empty or missing value gives defaultValue; a stored non-number makes parseInt throw
        // NumberFormatException to the caller.
        return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value);
    }

    public static void saveConfigInt(long uid, String key, int value) {
        saveConfig(uid, key, String.valueOf(value));
    }

    public static void saveConfigBoolean(long uid, String key, boolean value) {
        // Stored as 1 or 0, so getConfigInt reads it back as a number.
        saveConfigInt(uid, key, value ? 1 : 0);
    }

    /**
     * Throws NumberFormatException when the stored value is not a number; callers catch it.
     */
    public static long getConfigLong(long uid, String key) {
        String value = getConfigValue(uid, key);
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }

    public static void saveConfigLong(long uid, String key, long value) {
        saveConfig(uid, key, String.valueOf(value));
    }

    public static long getProtocolTime(long uid, String key) {
        // Protocol times are ordinary config rows, so their keys share the t_configs namespace
        // with every other setting.
        return getConfigLong(uid, key);
    }

    public static void saveProtocolTime(long uid, String key, long time) {
        saveConfigLong(uid, key, time);
    }

    public static void deleteConfig(long uid, String key) {
        delete(user(uid), "t_configs", "config_key=?", key);
    }

    // ---------- chat databases and chat list ----------

    public static void insertChatDbGrouping(Context context, long uid, String dbPath, ChatTargetType targetType, String targetId) {
        // Records which database file holds a target's messages. The _id order of these rows is
        // what queryChatDbPath treats as newest.
        insert(user(uid), "t_chat_db_grouping", values("db_path", dbPath, "target_type", targetType.name(), "target_id", targetId));
    }

    public static String queryChatDbPath(long uid, ChatTargetType targetType, String targetId) {
        // Newest grouping row by _id, so the database added most recently wins.
        return string(user(uid), "SELECT db_path FROM t_chat_db_grouping WHERE target_type=? AND target_id=? ORDER BY _id DESC",
                targetType.name(), targetId);
    }

    /**
     * Finds the message database holding msgTime: the latest grouping row started at or before it.
     * A chatDbId of -1 matches any row, any other value only the row with that _id.
     */
    public static String queryChatDbPathByDate(long uid, ChatTargetType targetType, String targetId, long msgTime, int chatDbId) {
        // Example: with grouping rows whose date_start is 100 and 200, a msgTime of 150 leaves
        // only the first, since 200 > 150. With chatDbId -1, the ORDER BY picks the highest
        // date_start, and equal starts go to the higher _id.
        String sql = "SELECT db_path FROM t_chat_db_grouping WHERE target_type=? AND target_id=? AND date_start<=?";
        if (chatDbId < 0) {
            return string(user(uid), sql + " ORDER BY date_start DESC,_id DESC", targetType.name(), targetId, msgTime);
        }
        return string(user(uid), sql + " AND _id=?", targetType.name(), targetId, msgTime, chatDbId);
    }

    public static void saveChat(ChatTargetType targetType, long uid, String chatId, String faceurl, String newestMsg, long time) {
        // Inserts a chat list row without setting newest_count. The two methods below forward
        // here.
        insert(user(uid), "t_chat_list", values("chat_id", chatId, "target_type", targetType.name(), "faceurl", faceurl,
                "newest_msg", newestMsg, "date_modified", time));
    }

    public static void saveChatTarget(ChatTargetType targetType, long uid, String chatId, String faceurl, String newestMsg, long time) {
        saveChat(targetType, uid, chatId, faceurl, newestMsg, time);
    }

    public static void insertChatListItem(ChatTargetType targetType, long uid, String chatId, String faceurl, String newestMsg, long time) {
        saveChat(targetType, uid, chatId, faceurl, newestMsg, time);
    }

    public static List<ChatBean> getChatList(Context context, long uid) {
        // The join keeps private chats and groups of type 0. It also keeps groups with no
        // t_group_list row, since ifnull turns the missing type into 0. group_name comes from the
        // join and is null for private chats.
        List<ChatBean> chats = list(user(uid), "SELECT c.*,g.group_name FROM t_chat_list c LEFT JOIN t_group_list g"
                + " ON c.target_type='GROUP' AND g.group_id=c.chat_id WHERE c.target_type<>'GROUP' OR ifnull(g.group_type,0)=0"
                + " ORDER BY c.date_modified DESC", c -> {
            ChatBean b = toChat(c);
            b.name = c.getString(c.getColumnIndexOrThrow("group_name"));
            return b;
        });
        // Names are filled after the query. A group without a name gets its members' names in
        // defaultGroupName. A private chat uses the friend remark, else the username, of the user
        // whose meiid is the chat id.
        for (ChatBean b : chats) {
            if (b.target_type == ChatTargetType.GROUP) {
                if (TextUtils.isEmpty(b.name)) b.defaultGroupName = getGroupMemberNames(uid, b.chat_id);
            } else {
                // A chat id that is not a number is looked up as meiid 0.
                UserDetailBean u = getUserDetail(uid, parseLong(b.chat_id));
                if (u != null) b.name = TextUtils.isEmpty(u.remark) ? u.username : u.remark;
            }
        }
        return chats;
    }

    /**
     * Any parse failure, null included, yields 0.
     */
    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    public static ChatBean getLatestChat(Context context, long uid, ChatTargetType targetType, String chatId) {
        // Null when the chat has no list row.
        return one(user(uid), "SELECT * FROM t_chat_list WHERE chat_id=? AND target_type=?", ChatDao::toChat, chatId, targetType.name());
    }

    public static boolean hasUnreadChats(long uid) {
        return number(user(uid), "SELECT count(*) FROM t_chat_list WHERE newest_count>0") > 0;
    }

    public static void increaseNewestCount(long uid, ChatTargetType targetType, String chatId) {
        // Runs the increment inside SQLite. A chat with no list row is left unchanged, so saveChat
        // must come first for the count to start.
        exec(user(uid), "UPDATE t_chat_list SET newest_count=newest_count+1 WHERE chat_id=? AND target_type=?",
                chatId, targetType.name());
    }

    public static void clearUnreadCount(long uid, ChatTargetType targetType, String chatId) {
        update(user(uid), "t_chat_list", values("newest_count", 0), "chat_id=? AND target_type=?", chatId, targetType.name());
    }

    /**
     * Copies the newest stored message of the chat into its chat list row. Returns the number of
     * chat list rows for the target, so 0 means the conversation does not exist yet.
     */
    public static int updateNewestMessage(Context context, long uid, ChatTargetType targetType, String chatId) {
        // The message database is looked up by target only. When there is none, or it holds no
        // message, the list row is left alone. The count of list rows is returned instead, so
        // callers can still tell whether the chat exists.
        SQLiteDatabase chatDb = DatabaseManager.getChatDatabaseByTarget(context, uid, targetType, chatId);
        // ORDER BY date_added DESC, with the LIMIT 1 from one, gives the newest message.
        ChatMsgBean newest = chatDb == null ? null
                : one(chatDb, "SELECT * FROM t_chat_msg ORDER BY date_added DESC", ChatDao::toMessage);
        if (newest == null) {
            return (int) number(user(uid), "SELECT count(*) FROM t_chat_list WHERE chat_id=? AND target_type=?", chatId, targetType.name());
        }
        // Example: a newest message "hi" at 1000 sets newest_msg to hi and date_modified to 1000,
        // and returns 1 when the row exists or 0 when it does not.
        return update(user(uid), "t_chat_list", values("newest_msg", newest.msg_content, "date_modified", newest.date_added),
                "chat_id=? AND target_type=?", chatId, targetType.name());
    }

    public static void resetUnreadCount(Context context, long uid, ChatTargetType targetType, String chatId) {
        // Refreshes the preview from the newest stored message, then sets newest_count to 0.
        updateNewestMessage(context, uid, targetType, chatId);
        clearUnreadCount(uid, targetType, chatId);
    }

    // ---------- chat messages (t_chat_msg) ----------

    private static ChatMsgBean toMessage(Cursor c) {
        // msg_type is stored as the enum name and read back with fromName.
        ChatMsgBean m = new ChatMsgBean();
        m.msg_id = c.getString(c.getColumnIndexOrThrow("msg_id"));
        m.meiid = c.getLong(c.getColumnIndexOrThrow("meiid"));
        m.msg_status = c.getInt(c.getColumnIndexOrThrow("msg_status"));
        m.msg_type = MessageType.fromName(c.getString(c.getColumnIndexOrThrow("msg_type")));
        m.msg_content = c.getString(c.getColumnIndexOrThrow("msg_content"));
        m.date_added = c.getLong(c.getColumnIndexOrThrow("date_added"));
        return m;
    }

    public static void insertChatMessage(Context context, ChatTargetType targetType, MessageType msgType, long uid, String chatId,
                                         long senderId, String content, String msgId, int msgStatus, long date) {
        // The database is chosen with the message date, and the row's date_added is that same
        // date. updateSentMessage and updateMessageStatus pass this date to find the database
        // again.
        SQLiteDatabase chatDb = DatabaseManager.getChatDatabaseWithFallback(context, uid, targetType, chatId, date, -1, true);
        insert(chatDb, "t_chat_msg", values("msg_id", msgId, "meiid", senderId, "msg_status", msgStatus,
                "msg_type", msgType.name(), "msg_content", content, "date_added", date));
    }

    public static void saveChatMessage(Context context, ChatTargetType targetType, MessageType msgType, long uid, String chatId,
                                       long senderId, String content, String msgId, int msgStatus, long date) {
        // Second name for insertChatMessage, with the same arguments.
        insertChatMessage(context, targetType, msgType, uid, chatId, senderId, content, msgId, msgStatus, date);
    }

    /**
     * Gives a sent message (found by its client uuid) the server id and send time, and clears its
     * sending state.
     */
    public static void updateSentMessage(Context context, ChatTargetType targetType, long uid, String chatId, String uuid,
                                         String msgId, long dateAdded, long sendTime) {
        SQLiteDatabase chatDb = DatabaseManager.getChatDatabase(context, uid, targetType, chatId, dateAdded, -1);
        // The row is found by the client uuid in msg_id, which then becomes the server id, so a
        // second call with the same uuid matches nothing. The database is looked up by the
        // original dateAdded; only the row's date_added moves to sendTime.
        update(chatDb, "t_chat_msg", values("msg_id", msgId, "msg_status", 0, "date_added", sendTime), "msg_id=?", uuid);
    }

    public static void updateChatMessage(Context context, ChatTargetType targetType, long uid, String chatId, String uuid,
                                         String msgId, long dateAdded, long sendTime) {
        updateSentMessage(context, targetType, uid, chatId, uuid, msgId, dateAdded, sendTime);
    }

    public static void updateMessageStatus(Context context, long uid, ChatTargetType targetType, String chatId, MessageType msgType,
                                           String msgId, int status, long dateAdded) {
        SQLiteDatabase chatDb = DatabaseManager.getChatDatabase(context, uid, targetType, chatId, dateAdded, -1);
        // Both msg_id and msg_type must match, so the same id under another type is not touched.
        update(chatDb, "t_chat_msg", values("msg_status", status), "msg_id=? AND msg_type=?", msgId, msgType.name());
    }

    public static void updateMsgStatus(Context context, long uid, ChatTargetType targetType, String chatId, MessageType msgType,
                                       String msgId, int status, long dateAdded) {
        updateMessageStatus(context, uid, targetType, chatId, msgType, msgId, status, dateAdded);
    }

    /**
     * Returns {List<ChatMsgBean> oldest first, Boolean more older messages exist}, or null when
     * the chat has no message database.
     */
    public static Object[] queryLatestMessages(Context context, long uid, ChatTargetType targetType, String chatId, int size) {
        // Long.MAX_VALUE as the bound takes the newest messages.
        return queryMessagesBefore(context, uid, targetType, chatId, Long.MAX_VALUE, size);
    }

    public static Object[] queryMessagesBefore(Context context, long uid, ChatTargetType targetType, String chatId, long before, int size) {
        SQLiteDatabase chatDb = DatabaseManager.getChatDatabaseByTarget(context, uid, targetType, chatId);
        if (chatDb == null) return null;
        // Fetches one row more than size, newest first. Example: with size 20 and 21 rows
        // returned, more is true, and the 21st, the oldest, is dropped before the list is reversed
        // to oldest first.
        List<ChatMsgBean> messages = list(chatDb, "SELECT * FROM t_chat_msg WHERE date_added<? ORDER BY date_added DESC "
                + DbUtils.buildLimitClause(0, size + 1), ChatDao::toMessage, before);
        boolean more = messages.size() > size;
        if (more) messages.remove(size);
        Collections.reverse(messages);
        // Caches user lookups for this call only, so each sender is read once however many
        // messages they sent. An unknown sender maps to null.
        Map<Long, UserDetailBean> users = new HashMap<>();
        for (ChatMsgBean m : messages) {
            if (!users.containsKey(m.meiid)) users.put(m.meiid, getUserDetail(uid, m.meiid));
            m.mUserDetailBean = users.get(m.meiid);
            // In a group, share messages get their child files. The share id is decoded from the
            // content, falling back to the message id when decoding gives null, and limit 0 reads
            // all children.
            if (targetType == ChatTargetType.GROUP
                    && (m.msg_type == MessageType.SHARE_FILE || m.msg_type == MessageType.SEND_SHARE_FILE)) {
                GroupParentFilesBean parent = GroupMessageUtils.decodeGroupFiles(m.msg_content);
                m.fileList = queryChildFiles(context, uid, chatId, parent != null ? parent.share_id : m.msg_id, 0, 0);
            }
        }
        return new Object[]{messages, more};
    }

    // ---------- groups (t_group_list, t_group_member) ----------

    public static void insertGroup(long uid, String groupId, long masterMeiid, String groupName, String faceurl, String deviceSn,
                                   int roleNumber, long createTime, long updateTime, int groupType) {
        // Plain insert of one group row. create_time is stored as date_added and update_time as
        // date_modified, which is where toGroup reads them back.
        insert(user(uid), "t_group_list", values("group_id", groupId, "master_meiid", masterMeiid, "group_name", groupName,
                "faceurl", faceurl, "device_sn", deviceSn, "role_number", roleNumber, "date_added", createTime,
                "date_modified", updateTime, "group_type", groupType));
    }

    public static void saveGroup(long uid, GroupBean g) {
        // Maps GroupBean fields onto insertGroup's arguments in the same order.
        insertGroup(uid, g.group_id, g.master_meiid, g.group_name, g.faceurl, g.device_sn, g.role_number, g.create_time,
                g.update_time, g.group_type);
    }

    public static void saveGroups(long uid, List<GroupBean> groups) {
        // A null list writes nothing.
        if (groups == null) return;
        for (GroupBean g : groups) saveGroup(uid, g);
    }

    public static void saveGroupList(long uid, List<GroupBean> groups) {
        saveGroups(uid, groups);
    }

    public static GroupBean getGroup(Context context, long uid, String groupId) {
        // Null when the group is not stored.
        return one(user(uid), "SELECT * FROM t_group_list WHERE group_id=?", ChatDao::toGroup, groupId);
    }

    public static GroupBean queryGroup(Context context, long uid, String groupId) {
        return getGroup(context, uid, groupId);
    }

    public static List<GroupBean> queryGroups(Context context, int groupType) {
        // Uses the session's user rather than a uid argument. Returns groups of the given type,
        // recently modified first.
        return list(user(currentUid()), "SELECT * FROM t_group_list WHERE group_type=? ORDER BY date_modified DESC",
                ChatDao::toGroup, groupType);
    }

    public static String getGroupName(Context context, long uid, String groupId) {
        return string(user(uid), "SELECT group_name FROM t_group_list WHERE group_id=?", groupId);
    }

    public static long getGroupMasterId(long uid, String groupId) {
        // 0 when the group is not stored.
        return number(user(uid), "SELECT master_meiid FROM t_group_list WHERE group_id=?", groupId);
    }

    public static void updateGroupName(Context context, long uid, String groupId, String groupName) {
        update(user(uid), "t_group_list", values("group_name", groupName), "group_id=?", groupId);
    }

    public static int updateGroupNewChange(long uid, String groupId, int newChange) {
        // Returns the rows updated, 0 when the group is not stored.
        return update(user(uid), "t_group_list", values("new_change", newChange), "group_id=?", groupId);
    }

    public static boolean hasNewChangeGroup(long uid) {
        // True when any group row has a positive new_change.
        return number(user(uid), "SELECT count(*) FROM t_group_list WHERE new_change>0") > 0;
    }

    /**
     * Removes the group with its members and chat entry; returns the number of group rows removed.
     */
    public static int deleteGroup(long uid, String groupId) {
        // Three separate deletes without a transaction: members and the chat entry go first. Only
        // the group row count is returned, so 0 means no group row existed even if members were
        // removed.
        SQLiteDatabase db = user(uid);
        delete(db, "t_group_member", "group_id=?", groupId);
        delete(db, "t_chat_list", "chat_id=? AND target_type=?", groupId, ChatTargetType.GROUP.name());
        return delete(db, "t_group_list", "group_id=?", groupId);
    }

    public static void insertGroupMember(long uid, String groupId, long memberMeiid, int roleNumber, long dateAdded) {
        insert(user(uid), "t_group_member", values("group_id", groupId, "meiid", memberMeiid, "role_number", roleNumber,
                "date_added", dateAdded));
    }

    public static void saveGroupMember(long uid, String groupId, GroupMemberBean m) {
        insertGroupMember(uid, groupId, m.meiid, m.role_number, m.date_added);
    }

    /**
     * The member whose meiid equals masterId is stored with role 1.
     */
    public static void saveGroupMembers(long uid, String groupId, List<GroupMemberBean> members, long masterId) {
        if (members == null) return;
        for (GroupMemberBean m : members) {
            // Example: with masterId 7, member 7 is stored with role 1 whatever it carried; the
            // others keep their own role_number.
            insertGroupMember(uid, groupId, m.meiid, m.meiid == masterId ? 1 : m.role_number, m.date_added);
        }
    }

    public static List<GroupMemberBean> getGroupMembers(long uid, String groupId, int offset, int limit) {
        // Reads member rows sorted by role, highest number first, then by join time, paged by
        // offset and limit.
        List<GroupMemberBean> members = list(user(uid), "SELECT meiid,role_number,date_added FROM t_group_member WHERE group_id=?"
                + " ORDER BY role_number DESC,date_added ASC " + DbUtils.buildLimitClause(offset, limit), c -> {
            GroupMemberBean m = new GroupMemberBean();
            m.meiid = c.getLong(0);
            m.role_number = c.getInt(1);
            m.date_added = c.getLong(2);
            return m;
        }, groupId);
        for (GroupMemberBean m : members) {
            // The Row callback fills m itself through toUser, and the value one returns is
            // discarded. A member with no t_user row keeps only meiid, role and date.
            one(base(), "SELECT * FROM t_user WHERE meiid=?", c -> toUser(c, m), m.meiid);
        }
        return members;
    }

    public static List<GroupMemberBean> queryGroupMembers(long uid, String groupId, int offset, int limit) {
        return getGroupMembers(uid, groupId, offset, limit);
    }

    public static void deleteGroupMembers(long uid, String groupId, List<GroupMemberBean> members) {
        if (members == null) return;
        for (GroupMemberBean m : members) delete(user(uid), "t_group_member", "group_id=? AND meiid=?", groupId, m.meiid);
    }

    /**
     * Member display names joined with a comma, used as the name of a group that has none.
     */
    public static String getGroupMemberNames(long uid, String groupId) {
        StringBuilder sb = new StringBuilder();
        // Reads all members with offset 0 and limit 0, skips those without a username, and joins
        // the rest with commas: names A, empty and B give "A,B".
        for (GroupMemberBean m : getGroupMembers(uid, groupId, 0, 0)) {
            String name = m.username;
            if (TextUtils.isEmpty(name)) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(name);
        }
        return sb.toString();
    }

    // ---------- users, friends, contacts (base-info database) ----------

    private static ContentValues userValues(UserDetailBean u) {
        // Profile columns only; the friend remark and time live in t_friend.
        return values("meiid", u.meiid, "account_number", u.account_number, "mobile", u.mobile, "email", u.email,
                "username", u.username, "faceurl", u.faceurl);
    }

    public static void saveUser(UserDetailBean u) {
        // A null user is skipped.
        if (u != null) insert(base(), "t_user", userValues(u));
    }

    /**
     * Accepts any subclass list, which is how saveMembers writes group members as plain users.
     */
    public static void saveUsers(List<? extends UserDetailBean> users) {
        if (users == null) return;
        for (UserDetailBean u : users) saveUser(u);
    }

    public static void saveMembers(List<GroupMemberBean> members) {
        saveUsers(members);
    }

    public static void updateUserAccountNumber(long meiid, String accountNumber) {
        // Changes the account number of every stored row with that meiid.
        update(base(), "t_user", values("account_number", accountNumber), "meiid=?", meiid);
    }

    /**
     * Joins the friendship of the first bound uid onto each user. is_friend is 1 when a t_friend
     * row exists and 0 otherwise, and remark and update_time are null for non-friends. The join's
     * ? is the uid; the caller's WHERE adds the next one.
     */
    private static final String USER_SQL = "SELECT u.*,f.remark,f.update_time,f.friend_meiid IS NOT NULL AS is_friend FROM t_user u"
            + " LEFT JOIN t_friend f ON f.meiid=? AND f.friend_meiid=u.meiid";

    /**
     * The stored user with the friend remark of uid, or null when the user is not stored.
     */
    public static UserDetailBean getUserDetail(long uid, long meiid) {
        // Bound in order: uid, then meiid, matching the join's ? and then the WHERE's ?.
        return one(base(), USER_SQL + " WHERE u.meiid=?", c -> toUser(c, new UserDetailBean()), uid, meiid);
    }

    public static List<UserDetailBean> queryUserDetails(long uid, List<Long> meiids) {
        // Keeps input order and skips ids with no stored user; a null list gives an empty list.
        List<UserDetailBean> users = new ArrayList<>();
        if (meiids == null) return users;
        for (Long meiid : meiids) {
            UserDetailBean u = getUserDetail(uid, meiid);
            if (u != null) users.add(u);
        }
        return users;
    }

    /**
     * Starts from t_friend, so friends whose user row is missing are still listed with null
     * profile fields. Every row has is_friend 1.
     */
    private static final String FRIEND_SQL = "SELECT f.friend_meiid AS meiid,f.remark,f.update_time,1 AS is_friend,"
            + "u.account_number,u.mobile,u.email,u.username,u.faceurl FROM t_friend f LEFT JOIN t_user u ON u.meiid=f.friend_meiid"
            + " WHERE f.meiid=?";

    public static UserDetailBean queryFriendDetail(long uid, long friendMeiid) {
        return one(base(), FRIEND_SQL + " AND f.friend_meiid=?", c -> toUser(c, new UserDetailBean()), uid, friendMeiid);
    }

    public static UserDetailBean getFriend(long uid, long friendMeiid) {
        return queryFriendDetail(uid, friendMeiid);
    }

    public static List<UserDetailBean> getFriends(long uid) {
        // Most recently updated friendships first.
        return list(base(), FRIEND_SQL + " ORDER BY f.update_time DESC", c -> toUser(c, new UserDetailBean()), uid);
    }

    public static List<UserDetailBean> searchFriends(long uid, String keyword) {
        // The keyword goes between % signs and is bound four times, once per column. A row matches
        // when remark, username, account number or mobile contains it.
        String like = "%" + keyword + "%";
        return list(base(), FRIEND_SQL + " AND (f.remark LIKE ? OR u.username LIKE ? OR u.account_number LIKE ? OR u.mobile LIKE ?)"
                + " ORDER BY f.update_time DESC", c -> toUser(c, new UserDetailBean()), uid, like, like, like, like);
    }

    public static boolean isFriend(long uid, long friendMeiid) {
        // Counts friendship rows of uid with that friend.
        return number(base(), "SELECT count(*) FROM t_friend WHERE meiid=? AND friend_meiid=?", uid, friendMeiid) > 0;
    }

    public static void saveFriend(long uid, long friendMeiid) {
        // single_id is written as NULL, as for a missing id in saveFriends, and update_time is
        // now.
        insert(base(), "t_friend", values("meiid", uid, "single_id", null, "friend_meiid", friendMeiid,
                "update_time", System.currentTimeMillis()));
    }

    /**
     * Stores the friendships and the friends' user details. A missing id is stored as NULL so it
     * does not collide with other rows on the unique single_id.
     */
    public static void saveFriends(long uid, List<FriendBean> friends) {
        if (friends == null) return;
        for (FriendBean f : friends) {
            insert(base(), "t_friend", values("meiid", uid, "single_id", f.id > 0 ? f.id : null, "friend_meiid", f.friend_meiid,
                    "remark", f.remark, "update_time", f.update_time));
            // Each friend's profile also goes to t_user, so the joins in the friend queries find
            // it.
            insert(base(), "t_user", values("meiid", f.friend_meiid, "account_number", f.account_number, "mobile", f.mobile,
                    "email", f.email, "username", f.username, "faceurl", f.faceurl));
        }
    }

    public static void deleteFriend(long uid, long friendMeiid) {
        delete(base(), "t_friend", "meiid=? AND friend_meiid=?", uid, friendMeiid);
    }

    public static void deleteFriends(long uid, List<Long> friendMeiids) {
        if (friendMeiids == null) return;
        // A null list deletes nothing; each id is removed with its own statement.
        for (Long meiid : friendMeiids) deleteFriend(uid, meiid);
    }

    public static void updateFriendRemark(long uid, long friendMeiid, String remark) {
        // Only the friendship of uid with that friend is changed.
        update(base(), "t_friend", values("remark", remark), "meiid=? AND friend_meiid=?", uid, friendMeiid);
    }

    public static void saveNewFriend(Context context, WSProtocol4002 p) {
        // Stores the profile of friend_meiid first, then an unread t_new_friend row keyed by the
        // protocol's meiid. countUnreadNewFriends and getNewFriends read those rows by meiid.
        insert(base(), "t_user", values("meiid", p.friend_meiid, "account_number", p.account_number, "mobile", p.mobile,
                "email", p.email, "username", p.username, "faceurl", p.faceurl));
        insert(base(), "t_new_friend", values("meiid", p.meiid, "friend_meiid", p.friend_meiid, "is_unread", 1,
                "date_added", p.create_time));
    }

    public static int countUnreadNewFriends(long uid) {
        // Counts only rows still marked is_unread 1.
        return (int) number(base(), "SELECT count(*) FROM t_new_friend WHERE meiid=? AND is_unread=1", uid);
    }

    public static void markNewFriendsRead(long uid) {
        // Marks every new-friend row of uid as read at once.
        update(base(), "t_new_friend", values("is_unread", 0), "meiid=?", uid);
    }

    public static List<NewFriendBean> getNewFriends(Context context, long uid) {
        // is_friend is a subquery count of matching t_friend rows, so it is 0 until the friendship
        // is stored. toUser fills the profile, and date_added is then read as the new-friend time.
        return list(base(), "SELECT n.friend_meiid AS meiid,n.date_added,u.account_number,u.mobile,u.email,u.username,u.faceurl,"
                + "(SELECT count(*) FROM t_friend f WHERE f.meiid=n.meiid AND f.friend_meiid=n.friend_meiid) AS is_friend"
                + " FROM t_new_friend n LEFT JOIN t_user u ON u.meiid=n.friend_meiid WHERE n.meiid=? ORDER BY n.date_added DESC", c -> {
            NewFriendBean b = toUser(c, new NewFriendBean());
            b.date_added = c.getLong(c.getColumnIndexOrThrow("date_added"));
            return b;
        }, uid);
    }

    public static void saveContacts(Context context, long uid, List<ContactsBean> contacts) {
        if (contacts == null) return;
        for (ContactsBean b : contacts) {
            // Every contact gets a t_contacts row stamped with the current time. is_friend is
            // stored as given and not checked against t_friend.
            insert(base(), "t_contacts", values("meiid", uid, "phone_number", b.mobile, "contacts_name", b.contactName,
                    "contacts_meiid", b.meiid, "remark", b.remark, "update_time", System.currentTimeMillis(), "is_friend", b.is_friend));
            // Only contacts with a meiid above 0 are written to t_user. For the others, the LEFT
            // JOIN in CONTACTS_SQL leaves the profile fields null.
            if (b.meiid > 0) saveUser(b);
        }
    }

    /**
     * Aliases contacts_meiid to meiid and phone_number to mobile so toUser fills them. Profile
     * columns come from t_user and are null for contacts without a user row.
     */
    private static final String CONTACTS_SQL = "SELECT c.contacts_meiid AS meiid,c.phone_number AS mobile,c.contacts_name,c.remark,"
            + "c.is_friend,u.account_number,u.email,u.username,u.faceurl FROM t_contacts c LEFT JOIN t_user u ON u.meiid=c.contacts_meiid"
            + " WHERE c.meiid=?";

    private static ContactsBean toContact(Cursor c) {
        // toUser has no field for contacts_name, so it is read here.
        ContactsBean b = toUser(c, new ContactsBean());
        b.contactName = c.getString(c.getColumnIndexOrThrow("contacts_name"));
        return b;
    }

    public static List<ContactsBean> getContacts(long uid) {
        // Sorted by contacts_name.
        return list(base(), CONTACTS_SQL + " ORDER BY c.contacts_name", ChatDao::toContact, uid);
    }

    public static List<ContactsBean> searchContacts(long uid, String keyword) {
        // Three columns are searched, each with the keyword between % signs.
        String like = "%" + keyword + "%";
        return list(base(), CONTACTS_SQL + " AND (c.contacts_name LIKE ? OR c.phone_number LIKE ? OR u.username LIKE ?)"
                + " ORDER BY c.contacts_name", ChatDao::toContact, uid, like, like, like);
    }

    // ---------- notices (t_notice) ----------

    /**
     * Stores a notice the user chose not to see again.
     */
    public static void saveNotice(Context context, NoticeBean n) {
        // stop_flg is always 1 here, which is the value isNoticeStopped looks for.
        insert(base(), "t_notice", values("notice_id", n.notice_id, "title", n.title, "notice_content", n.notice_content,
                "notice_type", n.notice_type, "stop_timestamp", n.stop_timestamp, "stop_flg", 1));
    }

    public static void deleteNotice(Context context, long noticeId) {
        // Removing the row makes isNoticeStopped false again for that notice.
        delete(base(), "t_notice", "notice_id=?", noticeId);
    }

    public static boolean isNoticeStopped(Context context, long noticeId) {
        // True only when a row with that id has stop_flg 1.
        return number(base(), "SELECT count(*) FROM t_notice WHERE notice_id=? AND stop_flg=1", noticeId) > 0;
    }

    // ---------- group shares: parent and child files (group files database) ----------

    public static void insertShareList(Context context, long uid, String groupId, String shareId, long meiid, String iconPath,
                                       int fileCount, long dateAdded, long dateModified, int msgStatus) {
        // One row per share in the group's files database. The methods after it forward here, and
        // the list version applies one msgStatus to every share.
        insert(groupFiles(context, uid, groupId), "t_group_parent_files", values("share_id", shareId, "meiid", meiid,
                "icon_path", iconPath, "file_count", fileCount, "date_added", dateAdded, "date_modified", dateModified,
                "msg_status", msgStatus));
    }

    public static void insertGroupParentFile(Context context, long uid, String groupId, String shareId, long meiid, String iconPath,
                                             int fileCount, long dateAdded, long dateModified, int msgStatus) {
        insertShareList(context, uid, groupId, shareId, meiid, iconPath, fileCount, dateAdded, dateModified, msgStatus);
    }

    public static void insertGroupParentFiles(Context context, long uid, String groupId, List<GroupParentFilesBean> shares, int msgStatus) {
        // A null list writes nothing; each share's own status is replaced by msgStatus.
        if (shares == null) return;
        for (GroupParentFilesBean b : shares) {
            insertShareList(context, uid, groupId, b.share_id, b.meiid, b.icon_path, b.file_count, b.date_added, b.date_modified, msgStatus);
        }
    }

    /**
     * Stores a share decoded from a chat message unless the share is already stored.
     */
    public static void saveGroupParentFiles(Context context, long uid, String groupId, GroupParentFilesBean b) {
        // CONFLICT_IGNORE: when the row breaks a uniqueness rule, the stored share stays as it was
        // and the insert returns -1 without an error.
        insert(groupFiles(context, uid, groupId), "t_group_parent_files", values("share_id", b.share_id, "meiid", b.meiid,
                "icon_path", b.icon_path, "file_count", b.file_count, "date_added", b.date_added, "date_modified", b.date_modified,
                "msg_status", b.status), SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Replaces the local share id (uuid) with the server one and stores the final share data.
     */
    public static void updateGroupParentFile(Context context, long uid, String groupId, String uuid, String shareId, int fileCount,
                                             String iconPath, long dateAdded, long dateModified, int msgStatus) {
        // Matches the row by the local uuid in share_id and writes the server id over it. Later
        // lookups must use shareId, and a second call with the same uuid matches nothing.
        update(groupFiles(context, uid, groupId), "t_group_parent_files", values("share_id", shareId, "file_count", fileCount,
                "icon_path", iconPath, "date_added", dateAdded, "date_modified", dateModified, "msg_status", msgStatus),
                "share_id=?", uuid);
    }

    public static void updateGroupParentMsgStatus(Context context, long uid, String groupId, String shareId, int msgStatus) {
        // Changes only msg_status of the share; its child files keep their own status.
        update(groupFiles(context, uid, groupId), "t_group_parent_files", values("msg_status", msgStatus), "share_id=?", shareId);
    }

    public static void updateShareLoadState(Context context, long uid, String groupId, String shareId, int msgStatus) {
        // Second name for updateGroupParentMsgStatus.
        updateGroupParentMsgStatus(context, uid, groupId, shareId, msgStatus);
    }

    public static long getParentDateAdded(Context context, long uid, String groupId, String shareId) {
        // 0 when the share is not stored.
        return number(groupFiles(context, uid, groupId), "SELECT date_added FROM t_group_parent_files WHERE share_id=?", shareId);
    }

    public static long getGroupFileMeiidByShareId(Context context, long uid, String groupId, String shareId) {
        // The sharer's meiid, or 0 when no share has that id.
        return number(groupFiles(context, uid, groupId), "SELECT meiid FROM t_group_parent_files WHERE share_id=?", shareId);
    }

    public static List<Long> getGroupParentMeiIds(Context context, long uid, String groupId) {
        // One entry per sharer, with the sharer of the most recent share first.
        return list(groupFiles(context, uid, groupId), "SELECT meiid FROM t_group_parent_files GROUP BY meiid ORDER BY max(date_added) DESC",
                c -> c.getLong(0));
    }

    public static List<GroupParentFilesBean> queryGroupParentFilesByMsg(Context context, long uid, String groupId, int offset, int limit,
                                                                        long sharerMeiid) {
        // Shares of one sharer, newest first, one page at a time.
        return list(groupFiles(context, uid, groupId), "SELECT * FROM t_group_parent_files WHERE meiid=? ORDER BY date_added DESC "
                + DbUtils.buildLimitClause(offset, limit), ChatDao::toParentFiles, sharerMeiid);
    }

    public static void insertGroupChildFiles(Context context, long uid, String groupId, String shareId, long meiid,
                                             List<FileInfo> files, String deviceSn, int msgStatus) {
        if (files == null) return;
        SQLiteDatabase db = groupFiles(context, uid, groupId);
        for (FileInfo f : files) {
            // fileValues gives the file's own columns. The share, sharer, device and status set
            // below then override what the FileInfo carried.
            ContentValues v = fileValues(f);
            v.put("share_id", shareId);
            v.put("meiid", meiid);
            v.put("yunbang_sn", deviceSn);
            v.put("msg_status", msgStatus);
            insert(db, "t_group_child_files", v);
        }
    }

    public static void insertShareFiles(Context context, long uid, String groupId, String shareId, long meiid,
                                        List<FileInfo> files, String deviceSn, int msgStatus) {
        // Shares its name with the share-space insertShareFiles(context, uid, groupId, files),
        // which writes t_share_space_files; the argument list decides which one runs.
        insertGroupChildFiles(context, uid, groupId, shareId, meiid, files, deviceSn, msgStatus);
    }

    /**
     * Replaces a shared child file, found by its local file id, with the uploaded file.
     */
    public static void updateGroupChildFile(Context context, long uid, String groupId, String shareId, String fileId, int msgStatus,
                                            FileInfo uploaded) {
        // With no uploaded file, only msg_status changes. Otherwise every column of the uploaded
        // file is written except those removed below, so the row keeps its share, sharer, device,
        // local path and change flags.
        ContentValues v = uploaded == null ? new ContentValues() : fileValues(uploaded);
        for (String key : new String[]{"share_id", "meiid", "yunbang_sn", "local_path", "new_change", "sync_status"}) v.remove(key);
        v.put("msg_status", msgStatus);
        // Matched by share and the old local file id. If uploaded carries another file_id, that id
        // replaces the old one.
        update(groupFiles(context, uid, groupId), "t_group_child_files", v, "share_id=? AND file_id=?", shareId, fileId);
    }

    public static void updateGroupChildMsgStatus(Context context, long uid, String groupId, String shareId, List<FileInfo> files,
                                                 int msgStatus) {
        if (files == null) return;
        for (FileInfo f : files) {
            // One update per file, matched by share and file id; files not stored are skipped
            // without notice.
            update(groupFiles(context, uid, groupId), "t_group_child_files", values("msg_status", msgStatus),
                    "share_id=? AND file_id=?", shareId, f.fileid);
        }
    }

    public static List<FileInfo> queryChildFiles(Context context, long uid, String groupId, String shareId, int offset, int limit) {
        // Folders (is_file 0) come before files, each in the order they were added.
        return list(groupFiles(context, uid, groupId), "SELECT * FROM t_group_child_files WHERE share_id=? ORDER BY is_file ASC,date_added ASC "
                + DbUtils.buildLimitClause(offset, limit), ChatDao::toFile, shareId);
    }

    // ---------- share-space files (t_share_space_files) ----------

    public static void insertShareFile(Context context, long uid, String groupId, FileInfo f, int newChange) {
        // newChange overrides the file's own new_change.
        ContentValues v = fileValues(f);
        v.put("new_change", newChange);
        insert(groupFiles(context, uid, groupId), "t_share_space_files", v);
    }

    public static void insertShareFiles(Context context, long uid, String groupId, List<FileInfo> files) {
        if (files == null) return;
        // Each file keeps its own new_change flag.
        for (FileInfo f : files) insertShareFile(context, uid, groupId, f, f.new_change);
    }

    public static void deleteShareFiles(Context context, long uid, String groupId, List<FileInfo> files) {
        if (files == null) return;
        for (FileInfo f : files) {
            // Rows are matched by folder path and file id together, so the same file id in another
            // folder stays.
            delete(groupFiles(context, uid, groupId), "t_share_space_files", "parent_path=? AND file_id=?", nz(f.parentPath), f.fileid);
        }
    }

    public static void deleteOutdatedShareFiles(Context context, long uid, String groupId, List<FileInfo> files) {
        deleteShareFiles(context, uid, groupId, files);
    }

    public static void updateShareFileName(Context context, long uid, String groupId, String folderPath, String fileId, String newName) {
        // Renames only the entry in folderPath; the same file id elsewhere is untouched.
        update(groupFiles(context, uid, groupId), "t_share_space_files", values("_display_name", newName),
                "parent_path=? AND file_id=?", nz(folderPath), fileId);
    }

    public static void updateNewChange(Context context, long uid, String groupId, String parentPath, String fileId, int newChange) {
        // Like updateShareFileName, the flag changes only for the entry in parentPath.
        update(groupFiles(context, uid, groupId), "t_share_space_files", values("new_change", newChange),
                "parent_path=? AND file_id=?", nz(parentPath), fileId);
    }

    public static FileInfo queryFolderByFileId(Context context, long uid, String groupId, String fileId) {
        // Only folders (is_file 0) match; null when no folder has that id.
        return one(groupFiles(context, uid, groupId), "SELECT * FROM t_share_space_files WHERE file_id=? AND is_file=0",
                ChatDao::toFile, fileId);
    }

    /**
     * One page of a share-space folder; folders first, then by sortType (4 oldest first, 5 newest
     * first, otherwise by name).
     */
    public static List<FileInfo> querySharedFiles(Context context, long uid, String groupId, String folderPath, int offset, int limit,
                                                  int sortType) {
        // Example: sortType 5 gives ORDER BY is_file ASC,date_modified DESC, so folders come
        // first, each group newest change first. Any value other than 4 or 5 sorts by lowercased
        // name.
        String order = sortType == 4 ? "date_modified ASC" : sortType == 5 ? "date_modified DESC" : "lower(_display_name) ASC";
        return list(groupFiles(context, uid, groupId), "SELECT * FROM t_share_space_files WHERE parent_path=? ORDER BY is_file ASC,"
                + order + " " + DbUtils.buildLimitClause(offset, limit), ChatDao::toFile, nz(folderPath));
    }

    // ---------- group photo / video / doc lists ----------

    private static SQLiteDatabase groupTypeDb(Context context, long uid, String groupId, int queryType) {
        // queryType 1 picks the photos database, 4 the videos one, and any other value the docs
        // one, so an unknown type reads and writes docs.
        return queryType == 1 ? DatabaseManager.getGroupPhotosDatabase(context, uid, groupId)
                : queryType == 4 ? DatabaseManager.getGroupVideosDatabase(context, uid, groupId)
                : DatabaseManager.getGroupDocsDatabase(context, uid, groupId);
    }

    private static String groupTypeTable(int queryType) {
        // Uses the same three-way test as groupTypeDb, so database and table always agree for one
        // queryType.
        return queryType == 1 ? "t_group_photos" : queryType == 4 ? "t_group_videos" : "t_group_docs";
    }

    public static void insertGroupFiles(Context context, long uid, String groupId, List<FileInfo> files, int queryType, String deviceSn) {
        if (files == null) return;
        SQLiteDatabase db = groupTypeDb(context, uid, groupId, queryType);
        for (FileInfo f : files) {
            ContentValues v = fileValues(f);
            // The deviceSn argument replaces the file's own yunbang_sn.
            v.put("yunbang_sn", deviceSn);
            insert(db, groupTypeTable(queryType), v);
        }
    }

    public static List<FileInfo> queryGroupFiles(Context context, long uid, String groupId, int queryType, int offset, int limit) {
        // Newest added first, across the whole table.
        return list(groupTypeDb(context, uid, groupId, queryType), "SELECT * FROM " + groupTypeTable(queryType)
                + " ORDER BY date_added DESC " + DbUtils.buildLimitClause(offset, limit), ChatDao::toFile);
    }

    // ---------- group uploads (t_group_upload_list, t_group_upload_hit) ----------

    public static void insertGroupUploadList(Context context, long uid, String deviceSn, String groupId, String shareId,
                                             List<FileInfo> files, int groupType, String folderPath) {
        if (files == null) return;
        // The files go into t_local_files first, so queryGroupUploadList can later find their
        // details by file id.
        insertFilesIntoTable(files, "t_local_files");
        long now = System.currentTimeMillis();
        for (FileInfo f : files) {
            // All rows share one timestamp. A null share id or folder path is stored as an empty
            // string, the same form deleteGroupUploadItem and updatePauseState match against.
            insert(user(uid), "t_group_upload_list", values("yunbang_sn", deviceSn, "group_id", groupId, "file_id", f.fileid,
                    "share_id", nz(shareId), "display_path", f.displayPath, "parent_path", nz(folderPath), "group_type", groupType,
                    "date_added", now, "date_modified", now));
        }
    }

    public static void insertUploadTasks(Context context, long uid, String deviceSn, String groupId, String shareId,
                                         List<FileInfo> files, int groupType, String folderPath) {
        // Second name for insertGroupUploadList.
        insertGroupUploadList(context, uid, deviceSn, groupId, shareId, files, groupType, folderPath);
    }

    /**
     * Pending group uploads (of one share when shareId is set), with the local file details.
     * Group type 0 (chat shares) gets priority 10, type 1 (share spaces) priority 20.
     */
    public static List<Entity3160> queryGroupUploadList(Context context, long uid, String accountNumber, String shareId) {
        // A null shareId lists every pending upload, oldest first.
        String where = shareId == null ? "" : " WHERE share_id=?";
        Object[] whereArgs = shareId == null ? new Object[0] : new Object[]{shareId};
        List<Entity3160> uploads = list(user(uid), "SELECT * FROM t_group_upload_list" + where + " ORDER BY date_added ASC",
                c -> {
                    Entity3160 e = new Entity3160();
                    e.meiid = uid;
                    e.account_number = accountNumber;
                    e.yunbang_sn = c.getString(c.getColumnIndexOrThrow("yunbang_sn"));
                    e.group_id = c.getString(c.getColumnIndexOrThrow("group_id"));
                    e.fileid = c.getString(c.getColumnIndexOrThrow("file_id"));
                    e.share_id = c.getString(c.getColumnIndexOrThrow("share_id"));
                    e.display_path = c.getString(c.getColumnIndexOrThrow("display_path"));
                    e.folder_path = c.getString(c.getColumnIndexOrThrow("parent_path"));
                    e.group_type = c.getInt(c.getColumnIndexOrThrow("group_type"));
                    e.isPauseed = c.getInt(c.getColumnIndexOrThrow("is_pause")) == 1;
                    e.date_added = c.getLong(c.getColumnIndexOrThrow("date_added"));
                    e.date_modified = c.getLong(c.getColumnIndexOrThrow("date_modified"));
                    e.upload_prior = e.group_type == 0 ? 10 : 20;
                    e.mTargetType = ChatTargetType.GROUP;
                    e.setDeviceSn(e.yunbang_sn);
                    return e;
                }, whereArgs);
        for (Entity3160 e : uploads) {
            // Second pass: each upload takes its local details from t_local_files by file id. An
            // upload whose file is not there keeps only the upload row's fields.
            FileInfo f = one(local(), "SELECT * FROM t_local_files WHERE file_id=?", ChatDao::toFile, e.fileid);
            if (f == null) continue;
            e.fileInfo = f;
            e.localpath = f.localpath;
            e.filename = f.filename;
            e.filesize = f.filesize;
            e.md5 = f.md5;
            e.width = f.width;
            e.height = f.height;
            e.duration = f.duration;
            e.orientation = f.orientation;
            e.latitude = f.latitude;
            e.longitude = f.longitude;
            e.phototime = f.datetaken;
            e.year = f.year;
            e.month = f.month;
            e.day = f.day;
        }
        return uploads;
    }

    public static void deleteGroupUploadItem(Context context, long uid, String groupId, String shareId, String fileId, String folderPath) {
        // All four key columns must match, with a null share and folder turned into empty strings
        // as on insert.
        delete(user(uid), "t_group_upload_list", "group_id=? AND share_id=? AND file_id=? AND parent_path=?",
                groupId, nz(shareId), fileId, nz(folderPath));
    }

    public static void updatePauseState(long uid, int isPause, Entity3160 e) {
        // Matches the same four columns as deleteGroupUploadItem, taken from the entity.
        update(user(uid), "t_group_upload_list", values("is_pause", isPause), "group_id=? AND share_id=? AND file_id=? AND parent_path=?",
                e.group_id, nz(e.share_id), e.fileid, nz(e.folder_path));
    }

    public static void updatePauseStateAll(long uid, int isPause) {
        // A null where clause sets the flag on every pending upload.
        update(user(uid), "t_group_upload_list", values("is_pause", isPause), null);
    }

    public static void clearGroupUploadList() {
        // Empties the upload list of the session user.
        delete(user(currentUid()), "t_group_upload_list", null);
    }

    public static void insertGroupUploadHit(Context context, long uid, String groupId, String groupName, FileInfo f, String displayPath) {
        // Stores the finished file with its group and display path; insert drops the columns the
        // table lacks.
        ContentValues v = fileValues(f);
        v.put("meiid", uid);
        v.put("group_id", groupId);
        v.put("group_name", groupName);
        v.put("display_path", displayPath);
        v.put("date_added", System.currentTimeMillis());
        insert(user(uid), "t_group_upload_hit", v);
    }

    /**
     * Finished share-space uploads, newest first, as upload entities of priority 20.
     */
    public static List<Entity3160> queryUploadHitsPage(long uid, int offset, int limit) {
        // toFile reads the file columns, display_path and parent_path included, and the group
        // columns are read separately. Every hit is reported as a successful upload of group type
        // 1.
        return list(user(uid), "SELECT * FROM t_group_upload_hit ORDER BY date_added DESC " + DbUtils.buildLimitClause(offset, limit), c -> {
            FileInfo f = toFile(c);
            Entity3160 e = new Entity3160();
            e.meiid = uid;
            e.fileInfo = f;
            e.fileid = f.fileid;
            e.yunbang_sn = f.yunbang_sn;
            e.group_id = c.getString(c.getColumnIndexOrThrow("group_id"));
            e.targetName = c.getString(c.getColumnIndexOrThrow("group_name"));
            e.local_display_path = f.displayPath;
            e.folder_path = f.parentPath;
            e.localpath = f.localpath;
            e.filename = f.filename;
            e.filesize = f.filesize;
            e.date_added = f.dateadded;
            // Fixed priority 20, the value queryGroupUploadList gives group type 1.
            e.upload_prior = 20;
            e.group_type = 1;
            e.mTargetType = ChatTargetType.GROUP;
            e.isSuccess = true;
            return e;
        });
    }

    public static int countGroupUploadHits(long uid) {
        return (int) number(user(uid), "SELECT count(*) FROM t_group_upload_hit");
    }

    public static void clearGroupUploadHit() {
        delete(user(currentUid()), "t_group_upload_hit", null);
    }

    // ---------- offline download and upload requests ----------

    /**
     * Status 4 marks a finished request.
     */
    private static final String DONE = " AND status=4";
    /**
     * Complement of DONE. Both are appended after the meiid condition, so they start with AND.
     */
    private static final String NOT_DONE = " AND status<>4";

    public static void insertDownloadRequests(Context context, long uid, List<DownloadRequestBean> requests, String deviceSn) {
        if (requests == null) return;
        for (DownloadRequestBean b : requests) {
            // A request without its own device serial takes the deviceSn argument.
            insert(user(uid), "t_download_request", values("meiid", uid, "req_id", b.reqId, "client_req_id", b.clientReqId,
                    "group_id", b.groupId, "yunbang_sn", b.yunbangSn, "device_sn", TextUtils.isEmpty(b.deviceSn) ? deviceSn : b.deviceSn,
                    "query_type", b.queryType, "file_id", b.fileId, "_data", b.path, "parent_path", b.parentPath,
                    "_display_name", b.displayName, "is_file", b.isFile, "orientation", b.orientation, "duration", b.duration,
                    "save_path", b.savePath, "local_file_path", b.localFilePath, "local_display_file_path", b.localDisplayFilePath,
                    "_size", b.size, "status", b.status, "error_code", b.errorCode, "media_type", b.mediaType,
                    "date_added", b.dateAdded, "date_modified", b.dateModified));
        }
    }

    /**
     * Requests of one device (all when deviceSn is null), finished or not.
     */
    public static List<DownloadRequestBean> queryDownloadRequests(long uid, int offset, int limit, boolean completed, String deviceSn) {
        // The arguments follow the placeholders: uid, then deviceSn only when the device filter is
        // added.
        Object[] whereArgs = deviceSn == null ? new Object[]{uid} : new Object[]{uid, deviceSn};
        return list(user(uid), "SELECT * FROM t_download_request WHERE meiid=?" + (deviceSn == null ? "" : " AND device_sn=?")
                + (completed ? DONE : NOT_DONE)
                + " ORDER BY date_added DESC " + DbUtils.buildLimitClause(offset, limit), c -> {
            DownloadRequestBean b = new DownloadRequestBean();
            b.meiid = c.getLong(c.getColumnIndexOrThrow("meiid"));
            b.reqId = c.getString(c.getColumnIndexOrThrow("req_id"));
            b.clientReqId = c.getString(c.getColumnIndexOrThrow("client_req_id"));
            b.groupId = c.getString(c.getColumnIndexOrThrow("group_id"));
            b.yunbangSn = c.getString(c.getColumnIndexOrThrow("yunbang_sn"));
            b.deviceSn = c.getString(c.getColumnIndexOrThrow("device_sn"));
            b.queryType = c.getInt(c.getColumnIndexOrThrow("query_type"));
            b.fileId = c.getString(c.getColumnIndexOrThrow("file_id"));
            b.path = c.getString(c.getColumnIndexOrThrow("_data"));
            b.parentPath = c.getString(c.getColumnIndexOrThrow("parent_path"));
            b.displayName = c.getString(c.getColumnIndexOrThrow("_display_name"));
            b.isFile = c.getInt(c.getColumnIndexOrThrow("is_file"));
            b.orientation = c.getInt(c.getColumnIndexOrThrow("orientation"));
            b.duration = c.getLong(c.getColumnIndexOrThrow("duration"));
            b.savePath = c.getString(c.getColumnIndexOrThrow("save_path"));
            b.localFilePath = c.getString(c.getColumnIndexOrThrow("local_file_path"));
            b.localDisplayFilePath = c.getString(c.getColumnIndexOrThrow("local_display_file_path"));
            b.size = c.getLong(c.getColumnIndexOrThrow("_size"));
            b.status = c.getInt(c.getColumnIndexOrThrow("status"));
            b.errorCode = c.getInt(c.getColumnIndexOrThrow("error_code"));
            b.mediaType = c.getInt(c.getColumnIndexOrThrow("media_type"));
            b.dateAdded = c.getLong(c.getColumnIndexOrThrow("date_added"));
            b.dateModified = c.getLong(c.getColumnIndexOrThrow("date_modified"));
            return b;
        }, whereArgs);
    }

    /**
     * req_id is unique, so the finished flag does not narrow the delete.
     */
    public static void deleteDownloadRequest(Context context, long uid, String reqId, boolean completed) {
        delete(user(uid), "t_download_request", "meiid=? AND req_id=?", uid, reqId);
    }

    public static void deleteDownloadRequests(Context context, long uid, List<String> reqIds, boolean completed) {
        if (reqIds == null) return;
        // A null list deletes nothing.
        for (String reqId : reqIds) deleteDownloadRequest(context, uid, reqId, completed);
    }

    /**
     * Returns how many requests were written. insert returns a row id above 0 on success and -1
     * when the row is refused, so 3 requests with one refused give 2.
     */
    public static int insertUploadRequests(long uid, List<UploadRequestBean> requests) {
        int count = 0;
        if (requests == null) return count;
        for (UploadRequestBean b : requests) {
            long row = insert(user(uid), "t_upload_request", values("meiid", uid, "account_number", b.accountNumber, "user_id", b.userId,
                    "password", b.password, "req_id", b.reqId, "client_req_id", b.clientReqId, "group_id", b.groupId,
                    "device_sn", b.deviceSn, "upload_kind", b.uploadKind, "file_id", b.fileId, "_display_name", b.displayName,
                    "is_file", b.isFile, "upload_path", b.uploadPath, "target_name", b.targetName,
                    "display_upload_path", b.displayUploadPath, "local_path", b.localPath, "_size", b.size, "status", b.status,
                    "orientation", b.orientation, "duration", b.duration, "error_code", b.errorCode, "media_type", b.mediaType,
                    "yunbang_sn", b.yunbangSn, "date_added", b.dateAdded, "date_modified", b.dateModified));
            if (row > 0) count++;
        }
        return count;
    }

    /**
     * orderKind 1 lists the newest requests first, any other value the oldest first.
     */
    public static List<UploadRequestBean> queryUploadRequests(long uid, int offset, int limit, boolean completed, int orderKind) {
        return list(user(uid), "SELECT * FROM t_upload_request WHERE meiid=?" + (completed ? DONE : NOT_DONE) + " ORDER BY date_added "
                + (orderKind == 1 ? "DESC " : "ASC ") + DbUtils.buildLimitClause(offset, limit), c -> {
            UploadRequestBean b = new UploadRequestBean();
            b.meiid = c.getLong(c.getColumnIndexOrThrow("meiid"));
            b.accountNumber = c.getString(c.getColumnIndexOrThrow("account_number"));
            b.userId = c.getString(c.getColumnIndexOrThrow("user_id"));
            b.password = c.getString(c.getColumnIndexOrThrow("password"));
            b.reqId = c.getString(c.getColumnIndexOrThrow("req_id"));
            b.clientReqId = c.getString(c.getColumnIndexOrThrow("client_req_id"));
            b.groupId = c.getString(c.getColumnIndexOrThrow("group_id"));
            b.deviceSn = c.getString(c.getColumnIndexOrThrow("device_sn"));
            b.uploadKind = c.getInt(c.getColumnIndexOrThrow("upload_kind"));
            b.fileId = c.getString(c.getColumnIndexOrThrow("file_id"));
            b.displayName = c.getString(c.getColumnIndexOrThrow("_display_name"));
            b.isFile = c.getInt(c.getColumnIndexOrThrow("is_file"));
            b.uploadPath = c.getString(c.getColumnIndexOrThrow("upload_path"));
            b.targetName = c.getString(c.getColumnIndexOrThrow("target_name"));
            b.displayUploadPath = c.getString(c.getColumnIndexOrThrow("display_upload_path"));
            b.localPath = c.getString(c.getColumnIndexOrThrow("local_path"));
            b.size = c.getLong(c.getColumnIndexOrThrow("_size"));
            b.status = c.getInt(c.getColumnIndexOrThrow("status"));
            b.orientation = c.getInt(c.getColumnIndexOrThrow("orientation"));
            b.duration = c.getLong(c.getColumnIndexOrThrow("duration"));
            b.errorCode = c.getInt(c.getColumnIndexOrThrow("error_code"));
            b.mediaType = c.getInt(c.getColumnIndexOrThrow("media_type"));
            b.yunbangSn = c.getString(c.getColumnIndexOrThrow("yunbang_sn"));
            b.dateAdded = c.getLong(c.getColumnIndexOrThrow("date_added"));
            b.dateModified = c.getLong(c.getColumnIndexOrThrow("date_modified"));
            return b;
        }, uid);
    }

    /**
     * isServerReqId chooses whether reqId is the server id or the client id; req_id is unique, so
     * isCompleted does not narrow the delete.
     */
    public static void deleteUploadRequest(long uid, String reqId, int isCompleted, boolean isServerReqId) {
        delete(user(uid), "t_upload_request", "meiid=? AND " + (isServerReqId ? "req_id" : "client_req_id") + "=?", uid, reqId);
    }

    public static void deleteUploadRequest(Context context, long uid, String reqId, boolean completed) {
        // Passes reqId as the server id.
        deleteUploadRequest(uid, reqId, completed ? 1 : 0, true);
    }

    public static void deleteUploadRequests(Context context, long uid, List<String> reqIds, boolean completed) {
        if (reqIds == null) return;
        // A null list deletes nothing; each id is deleted on its own.
        for (String reqId : reqIds) deleteUploadRequest(context, uid, reqId, completed);
    }

    // ---------- WeChat backup records (t_wx_upload_list, t_wx_uploaded_list) ----------

    private static List<String> wxIdsIn(String table, long uid, String sn, List<FileInfo> files) {
        // Runs the IN query in chunks of 500 ids, so each query's bound parameters, one serial
        // plus up to 500 ids, stay within SQLite's limit on host parameters. Example: 1200 files
        // become queries of 500, 500 and 200. An empty or null list runs no query. Returns the ids
        // that have a row for this serial in the given table.
        List<String> ids = fileIds(files);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < ids.size(); i += 500) {
            List<String> part = ids.subList(i, Math.min(ids.size(), i + 500));
            List<Object> values = new ArrayList<>();
            values.add(nz(sn));
            values.addAll(part);
            result.addAll(strings(user(uid), "SELECT file_id FROM " + table + " WHERE yunbang_sn=? AND file_id IN ("
                    + placeholders(part.size()) + ")", values.toArray()));
        }
        return result;
    }

    public static int addUploadRecords(long uid, String sn, List<FileInfo> files) {
        int count = 0;
        if (files == null) return count;
        long now = System.currentTimeMillis();
        for (FileInfo f : files) {
            // Counts only rows insert accepted; a file refused by the table adds nothing.
            if (insert(user(uid), "t_wx_upload_list", values("yunbang_sn", nz(sn), "file_id", nz(f.fileid), "date_added", now,
                    "date_modified", now)) > 0) count++;
        }
        return count;
    }

    public static List<String> queryUploadingFileIds(long uid, String sn, List<FileInfo> files) {
        return wxIdsIn("t_wx_upload_list", uid, sn, files);
    }

    public static List<String> queryUploadedFileIds(long uid, String sn, List<FileInfo> files) {
        // Same lookup as queryUploadingFileIds, against the finished list.
        return wxIdsIn("t_wx_uploaded_list", uid, sn, files);
    }

    public static List<String> queryUploadedFileIds(long uid, String sn, int offset, int limit) {
        // One page of a device's finished file ids, in insertion order. The two methods below
        // forward here.
        return strings(user(uid), "SELECT file_id FROM t_wx_uploaded_list WHERE yunbang_sn=? ORDER BY _id "
                + DbUtils.buildLimitClause(offset, limit), nz(sn));
    }

    public static List<String> queryUploadedFileIdsPage(long uid, String sn, int offset, int limit) {
        return queryUploadedFileIds(uid, sn, offset, limit);
    }

    public static List<String> queryFilePaths(long uid, String sn, int offset, int limit) {
        return queryUploadedFileIds(uid, sn, offset, limit);
    }

    public static void moveWxUploadToUploaded(long uid, String sn, String fileId) {
        // Delete, then insert, as two statements. Both use now, so the finished entry dates from
        // the move.
        long now = System.currentTimeMillis();
        delete(user(uid), "t_wx_upload_list", "yunbang_sn=? AND file_id=?", nz(sn), nz(fileId));
        insert(user(uid), "t_wx_uploaded_list", values("yunbang_sn", nz(sn), "file_id", nz(fileId), "date_added", now, "date_modified", now));
    }

    public static void deleteWxUpload(long uid, String sn) {
        // Drops every pending entry of the device.
        delete(user(uid), "t_wx_upload_list", "yunbang_sn=?", nz(sn));
    }

    /**
     * Sets isSuccess on the files already backed up to the device from WeChat; a flag already set
     * from the album upload history stays.
     */
    public static void markUploadedFiles(long uid, String sn, List<FileInfo> files) {
        if (files == null) return;
        // Looks up all file ids at once, then flags each file whose id is in the result. A file
        // not found keeps its flag as it was.
        List<String> uploaded = queryUploadedFileIds(uid, sn, files);
        for (FileInfo f : files) if (uploaded.contains(f.fileid)) f.isSuccess = true;
    }

    /**
     * As markUploadedFiles, and checks exactly the uploaded files.
     */
    public static void fillFileStatus(long uid, String sn, List<FileInfo> files) {
        markUploadedFiles(uid, sn, files);
        if (files == null) return;
        // isCheck follows isSuccess, so a file checked before but not uploaded becomes unchecked.
        for (FileInfo f : files) f.isCheck = f.isSuccess;
    }

    public static int deleteUploadedByPaths(long uid, List<String> paths) {
        if (paths == null || paths.isEmpty()) return 0;
        // Paths are turned into ids through t_wx_files in the local database. Then every finished
        // row with each id is deleted, whatever its device serial, and the removed rows are
        // summed.
        List<String> ids = strings(local(), "SELECT file_id FROM t_wx_files WHERE local_path IN (" + placeholders(paths.size()) + ")",
                paths.toArray());
        int count = 0;
        for (String id : ids) count += delete(user(uid), "t_wx_uploaded_list", "file_id=?", id);
        return count;
    }

    /**
     * Drops the album backup history rows of a local path.
     */
    public static void deleteUploadRecord(long uid, String localPath) {
        // Works on the database from DatabaseManager.getOldDatabase, whose user column is mei_id.
        delete(DatabaseManager.getOldDatabase(), "t_app_uploadedHis", "mei_id=? AND local_path=?", uid, localPath);
    }

    // ---------- local and WeChat files (local files database) ----------

    private static String localTypeWhere(int type) {
        // The type is an int placed straight into the SQL: -1 gives no filter, 4 gives media types
        // 1 and 3, and 2 gives media_type=2.
        return type == -1 ? "1=1" : type == 4 ? "media_type IN (1,3)" : "media_type=" + type;
    }

    private static String wxTypeWhere(int type) {
        // Query types map to media types: 0 to all, 1 to 1, 4 to 3, and 26 to 7 through 11. Any
        // other value selects everything outside those, so -1 and an unknown type give the same
        // filter.
        switch (type) {
            case 0: return "1=1";
            case 1: return "media_type=1";
            case 4: return "media_type=3";
            case 26: return "media_type IN (7,8,9,10,11)";
            default: return "media_type NOT IN (1,3,7,8,9,10,11)";
        }
    }

    public static void insertFilesIntoTable(List<FileInfo> files, String tableName) {
        if (files == null) return;
        SQLiteDatabase db = local();
        // One transaction around all rows. insert catches its own errors, so a refused row is
        // skipped while the others still commit.
        db.beginTransaction();
        try {
            for (FileInfo f : files) {
                ContentValues v = fileValues(f);
                // The WeChat scan leaves the type unset; it is the file's type, as for local files.
                if (f.mediatype == 0) v.put("media_type", FileTypes.getFileType(f.localpath));
                insert(db, tableName, v);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public static void insertLocalFile(Entity3160 e) {
        String path = e.localpath;
        // parent_path is the directory of localpath, media_type always comes from the path, and
        // file_modified gets the same value as date_modified.
        insert(local(), "t_local_files", values("file_id", e.fileid, "local_path", path,
                "parent_path", path == null ? null : new File(path).getParent(), "_display_name", e.filename, "_size", e.filesize,
                "media_type", FileTypes.getFileType(path), "width", e.width, "height", e.height, "latitude", e.latitude,
                "longitude", e.longitude, "datetaken", e.phototime, "orientation", e.orientation, "duration", e.duration,
                "yeartaken", e.year, "monthtaken", e.month, "daytaken", e.day, "md5", e.md5, "date_added", e.date_added,
                "date_modified", e.date_modified, "file_modified", e.date_modified));
    }

    public static void insertLocalFiles(List<Entity3160> entities) {
        // A null list writes nothing; each entity is one insert.
        if (entities == null) return;
        for (Entity3160 e : entities) insertLocalFile(e);
    }

    /**
     * Local files of one type, newest first: -1 all, 4 photos and videos, any other value that
     * media type; limit 0 means no limit.
     */
    public static List<FileInfo> queryMediaFiles(int type, int offset, int limit) {
        // Sorted by date taken, then by date added for files with the same date taken.
        return list(local(), "SELECT * FROM t_local_files WHERE " + localTypeWhere(type) + " ORDER BY datetaken DESC,date_added DESC "
                + DbUtils.buildLimitClause(offset, limit), ChatDao::toFile);
    }

    public static List<FileInfo> queryLocalFilesByType(int type) {
        // All files of the type, since limit 0 means no limit.
        return queryMediaFiles(type, 0, 0);
    }

    /**
     * Resolves selected files through t_local_files; a folder is replaced by the files under it
     * and a file not stored is built from its path (a new file id, its size and media details).
     */
    public static List<FileInfo> queryLocalFiles(Context context, ArrayList<FileInfo> selected) {
        ArrayList<FileInfo> result = new ArrayList<>();
        if (selected == null) return result;
        for (FileInfo f : selected) {
            // A folder is expanded with LIKE path/%, so /a/b matches /a/b/c.jpg and deeper files
            // but not /a/b2/c.jpg. The children come sorted by path.
            if (f.is_file == 0 && f.localpath != null && new File(f.localpath).isDirectory()) {
                result.addAll(list(local(), "SELECT * FROM t_local_files WHERE local_path LIKE ? ORDER BY local_path",
                        ChatDao::toFile, f.localpath + File.separator + "%"));
            } else {
                FileInfo stored = one(local(), "SELECT * FROM t_local_files WHERE local_path=?", ChatDao::toFile, f.localpath);
                // A file not in t_local_files is built from its path by FileUtils.buildFileInfos,
                // and the first result is taken.
                result.add(stored == null ? FileUtils.buildFileInfos(context, Collections.singletonList(f.localpath)).get(0) : stored);
            }
        }
        return result;
    }

    public static int deleteFilesByLocalPaths(List<String> paths) {
        int count = 0;
        if (paths == null) return count;
        for (String path : paths) {
            // Each path is removed from both the local and the WeChat file tables, and the count
            // adds both.
            count += delete(local(), "t_local_files", "local_path=?", path);
            count += delete(local(), "t_wx_files", "local_path=?", path);
        }
        return count;
    }

    public static void deleteByPath(String path) {
        delete(local(), "t_local_files", "local_path=?", path);
    }

    /**
     * WeChat files of one type (0 all, 1 photos, 4 videos, 26 office files, -1 others), newest
     * first; limit 0 means no limit.
     */
    public static List<FileInfo> queryWxFiles(int type, int offset, int limit) {
        // Ordered by the file's modification time, newest first.
        return list(local(), "SELECT * FROM t_wx_files WHERE " + wxTypeWhere(type) + " ORDER BY file_modified DESC "
                + DbUtils.buildLimitClause(offset, limit), ChatDao::toFile);
    }

    public static List<FileInfo> queryMediaFiles(int type) {
        // Same name as queryMediaFiles(type, offset, limit), but it reads WeChat files, not local
        // ones.
        return queryWxFiles(type, 0, 0);
    }

    public static List<FileInfo> listFiles(int offset, int limit) {
        // One page of all WeChat files, type 0.
        return queryWxFiles(0, offset, limit);
    }

    public static Map<String, FileInfo> getFileMap(int offset, int limit) {
        // Keyed by file id in _id order. A repeated id keeps its first position but takes the
        // later row's value.
        Map<String, FileInfo> map = new LinkedHashMap<>();
        for (FileInfo f : list(local(), "SELECT * FROM t_wx_files ORDER BY _id " + DbUtils.buildLimitClause(offset, limit), ChatDao::toFile)) {
            map.put(f.fileid, f);
        }
        return map;
    }

    public static int getFileCount() {
        // Counts every WeChat file row, whatever its type.
        return (int) number(local(), "SELECT count(*) FROM t_wx_files");
    }

    public static String getFileId(String localPath) {
        // Null when the path is not stored.
        return string(local(), "SELECT file_id FROM t_wx_files WHERE local_path=?", localPath);
    }

    public static List<String> getLocalPaths(List<String> fileIds) {
        // Returns paths only for ids that exist, with no guaranteed order, so the result need not
        // line up with fileIds.
        if (fileIds == null || fileIds.isEmpty()) return new ArrayList<>();
        return strings(local(), "SELECT local_path FROM t_wx_files WHERE file_id IN (" + placeholders(fileIds.size()) + ")",
                fileIds.toArray());
    }

    public static void deleteWxFileByLocalPath(String localPath) {
        // Removes every WeChat file row with that path.
        delete(local(), "t_wx_files", "local_path=?", localPath);
    }

    public static void deleteFileId(String localPath) {
        deleteWxFileByLocalPath(localPath);
    }
}
