/*
 * Keeps one open SQLite handle per database file path in a static map, so each database is opened
 * once and then reused. Some databases sit at fixed locations: the old, base-info, integral and
 * local-files ones. Others are per user, per chat target or per group, with paths built from those
 * ids. Every public getter is synchronized on the class and goes through openDatabase, which
 * derives the path, returns a cached handle on a hit, and otherwise opens the file through the
 * matching helper and caches it. Chat databases are found through ChatDao lookups, and
 * createChatDatabase picks a fresh file and registers it with ChatDao before opening it.
 */
package com.cydeza.meicloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.db.ChatDao;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DatabaseManager {
    /**
     * Cache key is the path derived in openDatabase's first switch. For LOCAL_FILES the key is the
     * argument passed by getDatabase, not a file name.
     */
    private static Map<String, SQLiteDatabase> databasesByPath = new HashMap<>();
    /**
     * Only chat message databases are counted here, once when they are first opened. Nothing in
     * this class ever lowers a count.
     */
    private static Map<SQLiteDatabase, Integer> refCounts = new HashMap<>();

    /**
     * Not synchronized itself; the only caller here is openDatabase, which runs under the class
     * lock of the public getters. The first call stores 1 and the next stores 2.
     */
    public static void retainDatabase(SQLiteDatabase database) {
        Integer count = refCounts.get(database);
        Integer newCount = (count == null ? 1 : count + 1);
        refCounts.put(database, newCount);
    }

    private enum DbType {
        OLD_DB,
        BASE_INFO,
        INTEGRAL,
        USER_DATA,
        CHATMSG,
        GROUP_FILES,
        GROUP_PHOTOS,
        GROUP_VIDEOS,
        GROUP_DOCS,
        LOCAL_FILES
    }

    /**
     * Passes one empty argument, so args[0] exists for every type but carries no path for the
     * fixed-location databases.
     */
    private static SQLiteDatabase getDatabase(DbType type) {
        return openDatabase(type, "");
    }

    /**
     * Both switches must stay in step: the first builds the cache key and the second opens on a
     * miss. Every type other than OLD_DB, BASE_INFO and INTEGRAL reads args[0], so callers must
     * pass at least one argument.
     */
    private static SQLiteDatabase openDatabase(DbType type, String... args) {
        String dbPath = "";

        switch (type) {
            case OLD_DB:
                dbPath = DatabaseHelper.getDbName();
                break;
            case BASE_INFO:
                dbPath = BaseInfoDbHelper.getDbName();
                break;
            case INTEGRAL:
                dbPath = IntegralDbHelper.getDbFileName();
                break;
            case USER_DATA:
                // The user id string, for example "42", is turned into the per-user database name
                // by the helper.
                dbPath = UserDataDatabaseHelper.buildDatabaseName(args[0]);
                break;
            case CHATMSG:
                dbPath = args[0];
                break;
            case GROUP_FILES:
                dbPath = args[0];
                break;
            case GROUP_PHOTOS:
                dbPath = args[0];
                break;
            case GROUP_VIDEOS:
                dbPath = args[0];
                break;
            case GROUP_DOCS:
                dbPath = args[0];
                break;
            case LOCAL_FILES:
                dbPath = args[0];
                break;
            default:
                return null;
        }

        // On a hit the cached handle is returned and no helper is built, so the retain count of a
        // chat database does not rise on reuse.
        SQLiteDatabase database = databasesByPath.get(dbPath);
        if (database == null) {
            // MeiApp.appContext must already be set before the first cache miss, because every
            // context-based helper uses it.
            Context context = MeiApp.appContext;

            switch (type) {
                case OLD_DB:
                    database = new DatabaseHelper(context).getWritableDatabase();
                    break;
                case BASE_INFO:
                    database = new BaseInfoDbHelper(context).getWritableDatabase();
                    break;
                case INTEGRAL:
                    database = new IntegralDbHelper(context).getWritableDatabase();
                    break;
                case USER_DATA:
                    database = new UserDataDatabaseHelper(context, args[0]).getWritableDatabase();
                    break;
                case CHATMSG:
                    ChatMsgDbHelper helper = new ChatMsgDbHelper(args[0]);
                    database = helper.getDatabase();
                    // Counts the new chat handle as held once.
                    retainDatabase(database);
                    break;
                case GROUP_FILES:
                    database = new GroupFilesDbHelper(args[0]).getDatabase();
                    break;
                case GROUP_PHOTOS:
                    database = new GroupPhotosDbHelper(args[0]).getDatabase();
                    break;
                case GROUP_VIDEOS:
                    database = new GroupVideosDbHelper(args[0]).getDatabase();
                    break;
                case GROUP_DOCS:
                    database = new GroupDocsDbHelper(args[0]).getDatabase();
                    break;
                case LOCAL_FILES:
                    database = new LocalFilesDbHelper(context).getWritableDatabase();
                    break;
                default:
                    return null;
            }
            // Stored under the derived path, so a later request for the same path returns this
            // same handle.
            databasesByPath.put(dbPath, database);
        }

        return database;
    }

    /**
     * 初始化各个数据库.
     */
    public static synchronized void initDatabases() {
        // Opens the two fixed databases up front so that later getters find them in the cache.
        getOldDatabase();
        getBaseInfoDatabase();
    }

    public static synchronized SQLiteDatabase getOldDatabase() {
        return getDatabase(DbType.OLD_DB);
    }

    public static synchronized SQLiteDatabase getBaseInfoDatabase() {
        return getDatabase(DbType.BASE_INFO);
    }

    public static synchronized SQLiteDatabase getLocalFilesDatabase() {
        return getDatabase(DbType.LOCAL_FILES);
    }

    public static synchronized SQLiteDatabase getIntegralDatabase() {
        return getDatabase(DbType.INTEGRAL);
    }


    public static synchronized SQLiteDatabase getUserDatabase(long userId) {
        // A user id of 0 yields null without touching the cache. Any other id is passed in
        // decimal, so 42 becomes "42".
        if (0 == userId) {
            return null;
        }
        return openDatabase(DbType.USER_DATA, userId + "");
    }

    private static SQLiteDatabase getChatMsgDatabase(String dbFilePath) {
        // A null or empty path, as when no chat database has been recorded, returns null instead
        // of opening anything.
        if (TextUtils.isEmpty(dbFilePath)) {
            return null;
        }
        return openDatabase(DbType.CHATMSG, dbFilePath);
    }

    public static synchronized SQLiteDatabase getChatDatabase(Context context, long userId,
                                                              ChatTargetType targetType, String targetId, long msgTime, int chatDbId) {
        // Never creates a file, so it returns null when ChatDao has no matching path.
        return getChatDatabaseWithFallback(context, userId, targetType, targetId, msgTime, chatDbId, false);
    }

    public static synchronized SQLiteDatabase getChatDatabaseWithFallback(Context context, long userId, ChatTargetType targetType,
                                                                          String targetId, long msgTime, int chatDbId, boolean isNeedCreate) {
        // A message time of 0 returns null before any lookup.
        if (0 == msgTime) {
            return null;
        }

        String path = ChatDao.queryChatDbPathByDate(userId, targetType, targetId,
                msgTime, chatDbId);
        // Only when creation is allowed and the lookup for this chatDbId found nothing, the query
        // is retried with -1. If that also finds nothing, a new database is created. Otherwise an
        // empty path falls through to getChatMsgDatabase and yields null.
        if (isNeedCreate && TextUtils.isEmpty(path)) {
            path = ChatDao.queryChatDbPathByDate(userId, targetType, targetId,
                    msgTime, -1);
            if (TextUtils.isEmpty(path)) {
                return createChatDatabase(context, userId, targetType, targetId);
            }
        }

        return getChatMsgDatabase(path);
    }

    public static synchronized SQLiteDatabase getChatDatabaseByTarget(Context context,
                                                                      long userId, ChatTargetType targetType, String targetId) {
        // Looks up the path by target alone, without a message time or chat db id.
        String path = ChatDao.queryChatDbPath(userId, targetType, targetId);
        return getChatMsgDatabase(path);
    }

    public static synchronized SQLiteDatabase createChatDatabase(Context context,
                                                                 long userId, ChatTargetType targetType, String targetId) {
        // Base directory is <database path for userId>/<chat_record string>.
        StringBuffer path = new StringBuffer();
        path.append(context.getDatabasePath(userId + "").getAbsolutePath());
        path.append(File.separator);
        String chatDataPath = context.getString(R.string.chat_record);
        path.append(chatDataPath);

        // Find the first numbered sub-directory that does not yet hold this chat's database file
        String filePath = null;
        // Tries sub-directories named by i+1 in hex: 1 through 9, then a, b and so on. For
        // example, if 1 and 2 exist and each already holds this chat's file, and 3 is missing, the
        // file goes to .../3/<userId>_<TYPE>_<chat_record>_<targetId>.db.
        for (Integer i = 0; i >= 0; i++) {
            File parentFile = new File(path.toString(), Integer.toHexString(i + 1));
            File chatFile = new File(parentFile, userId + "_" + targetType.name() + "_" + chatDataPath + "_" + targetId + ".db");
            // A missing directory means the path is chosen even though that directory does not
            // exist yet.
            if (!parentFile.exists() || !parentFile.isDirectory()) {
                filePath = chatFile.getAbsolutePath();
                break;
            } else if (!chatFile.exists()) {
                filePath = chatFile.getAbsolutePath();
                break;
            }
        }
        if (!TextUtils.isEmpty(filePath)) {
            // Registered in ChatDao before opening, so later path lookups for this target can find
            // the new file.
            ChatDao.insertChatDbGrouping(context, userId, filePath, targetType, targetId);
        }

        return getChatMsgDatabase(filePath);
    }

    public static synchronized SQLiteDatabase getGroupFilesDatabase(Context context,
                                                                    long userId, String groupId) {
        File file = new File(getGroupDirPath(context, userId, groupId),
                GroupFilesDbHelper.getDbName(userId, groupId));

        // Cached under the absolute file path, so each user and group pair maps to one handle.
        return openDatabase(DbType.GROUP_FILES, file.getAbsolutePath());
    }

    public static synchronized SQLiteDatabase getGroupPhotosDatabase(Context context,
                                                                     long userId, String groupId) {
        File file = new File(getGroupDirPath(context, userId, groupId),
                GroupPhotosDbHelper.getDbName(userId, groupId));

        return openDatabase(DbType.GROUP_PHOTOS, file.getAbsolutePath());
    }

    public static synchronized SQLiteDatabase getGroupVideosDatabase(Context context,
                                                                     long userId, String groupId) {
        File file = new File(getGroupDirPath(context, userId, groupId),
                GroupVideosDbHelper.getDbName(userId, groupId));

        return openDatabase(DbType.GROUP_VIDEOS, file.getAbsolutePath());
    }

    public static synchronized SQLiteDatabase getGroupDocsDatabase(Context context,
                                                                   long userId, String groupId) {
        // Builds the file name with formatDbName, unlike the other group getters, which use
        // getDbName.
        File file = new File(getGroupDirPath(context, userId, groupId),
                GroupDocsDbHelper.formatDbName(userId, groupId));

        return openDatabase(DbType.GROUP_DOCS, file.getAbsolutePath());
    }

    /**
     * Returns <database path for userId>/<group_space string>/<groupId>. It only builds the string
     * and does not check that the directory exists or create it.
     */
    public static String getGroupDirPath(Context context, long userId, String groupId) {
        StringBuffer path = new StringBuffer();
        path.append(context.getDatabasePath(userId + "").getAbsolutePath());
        path.append(File.separator);
        path.append(context.getString(R.string.group_space));
        path.append(File.separator);
        path.append(groupId);
        return path.toString();
    }
}
