/*
 * Maintains t_app_album_files, the link rows that tie an album id to file ids, and reads album
 * contents by joining those links with t_spacefiles. getInstance lazily creates a single shared
 * instance. Reads sort by display name case-insensitively and page with SQL LIMIT, and inserts
 * mark each link available. Deletes work by album ids, by file ids in chunks of 300, or for all
 * kind-1 albums owned by the current session's uid and main SN.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.BaseDao;
import com.cydeza.meicloud.database.DatabaseHelper;
import com.cydeza.meicloud.entity.AlbumFile;
import com.cydeza.meicloud.util.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumFileDao extends BaseDao<AlbumFile> {
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    static AlbumFileDao instance;

    public static AlbumFileDao getInstance() {
        if (instance == null) {
            instance = new AlbumFileDao();
        }
        return instance;
    }

    private AlbumFileDao() {
        super(AlbumFile.class);
    }

    /**
     * 根据相册id查询相册的文件列表
     *
     * @param albumId 相册id
     * @param offset  起始位置
     * @param limit   条数，0表示不限制
     */
    public List<FileInfo> queryAlbumFiles(String albumId, int offset, int limit) {
        String limitStr = "";
        // Any nonzero limit adds the clause. A negative limit still produces a LIMIT, which SQLite
        // treats as having no upper bound, so only the offset applies.
        if (limit != 0) {
            limitStr = String.format(" LIMIT %s,%s", offset, limit);
        }

        List<FileInfo> resultList = new ArrayList<FileInfo>();
        // Column 0 is the link row's date_modified under an alias, and B.* follows with every
        // t_spacefiles column.
        String sql = String.format("SELECT A.date_modified AS album_files_date_modified,B.* FROM t_app_album_files AS A JOIN t_spacefiles AS B USING(file_id) WHERE A.album_id=? ORDER BY lower(B._display_name) ASC %s",
                limitStr);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{albumId});
            while (cursor.moveToNext()) {
                // The next line replaces datemodified with the album link's own date_modified,
                // taken from column 0, rather than the space file's value.
                FileInfo info = SpaceFilesDbManager.cursorToFileInfo(cursor);
                info.datemodified = cursor.getLong(0);//选出的字段位置是重复的
                resultList.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * 添加相册文件
     *
     * @param albumId  相册id
     * @param infoList 文件列表
     */
    public int insertAlbumFiles(String albumId, List<FileInfo> infoList) {
        // Null or empty input inserts nothing and returns 0.
        if (infoList == null || infoList.size() == 0) {
            return 0;
        }
        List<ContentValues> contentValueList = new ArrayList<ContentValues>();
        ContentValues values;
        for (FileInfo info : infoList) {
            values = new ContentValues();
            values.put("album_id", albumId);
            values.put("date_added", info.dateadded);
            values.put("date_modified", info.datemodified);
            values.put("file_id", info.fileid);
            // Every inserted link is marked available with isavailable set to 1.
            values.put("isavailable", 1);
            contentValueList.add(values);
        }
        // Returns whatever DbUtils.insertAll reports for the batch.
        return DbUtils.insertAll(database, "t_app_album_files", contentValueList);
    }


    /**
     * 添加相册文件
     *
     * @param albumId 相册id
     * @param info    文件
     */
    public int insertAlbumFile(String albumId, FileInfo info) {
        // A null file returns 0 without inserting anything.
        if (info == null) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("album_id", albumId);
        values.put("date_added", info.dateadded);
        values.put("date_modified", info.datemodified);
        values.put("file_id", info.fileid);
        values.put("isavailable", 1);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, so a non-positive id
        // maps to 0 and success maps to 1.
        return database.insert("t_app_album_files", null, values) <= 0 ? 0 : 1;
    }

    public void deleteAllAlbumFiles() {
        // The subquery picks the ids of kind-1 albums for the current uid and main SN, so links
        // belonging to other kinds or accounts survive. Call this before AlbumDao.deleteAllAlbums:
        // once those album rows are gone, the subquery finds nothing and the links remain.
        DatabaseHelper.execSql("delete from t_app_album_files where album_id in (select album_id from t_app_albums where mei_id=? and yunbang_sn=? and album_kind=1)",
                new String[]{SessionManager.getInstance().getUid() + "", SessionManager.getInstance().getMainSn()});
    }

    /**
     * 批量根据文件id删除相册内的文件
     *
     * @param fileIds 文件id列表
     */
    public void deleteByFileIds(List<String> fileIds) {
        if (fileIds == null || fileIds.size() == 0) {
            return;
        }
        // Ids are deleted in chunks of at most 300 to keep each IN list bounded. For example, 650
        // ids run three statements, with 300, 300 and 50 ids.
        final int per_max_count = 300;
        List<String> deleteIdList = new ArrayList<String>();
        for (int i = 0; i < fileIds.size(); i++) {
            deleteIdList.add(fileIds.get(i));
            //够300就删除
            if (deleteIdList.size() == per_max_count || i == fileIds.size() - 1) {
                StringBuilder idStrs = new StringBuilder();
                for (int n = 0; n < deleteIdList.size(); n++) {
                    if (n > 0) {
                        idStrs.append(",");
                    }
                    // Quotes each id and doubles any embedded single quote so the id stays one SQL
                    // string literal.
                    idStrs.append("'").append(String.valueOf(deleteIdList.get(n)).replace("'", "''")).append("'");
                }
                String deleteSql = String.format("DELETE FROM t_app_album_files WHERE file_id IN (%s)", idStrs.toString());
                // The statement reports no row count, and the method returns nothing.
                DatabaseHelper.execSql(deleteSql, null);
                // Clearing the list lets it be reused for the next chunk.
                deleteIdList.clear();
            }
        }
    }

    /**
     * 根据相册ID删除相册文件
     *
     * @param albumIdList 相册IDList
     * @return 删除条数
     */
    public int deleteByAlbumIds(List<String> albumIdList) {
        if (albumIdList == null || albumIdList.size() == 0) {
            return 0;
        }
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < albumIdList.size(); i++) {
            if (i > 0) {
                ids.append(",");
            }
            // Quotes each album id and doubles any embedded single quote; for example, [x, y]
            // gives 'x','y'.
            ids.append("'").append(String.valueOf(albumIdList.get(i)).replace("'", "''")).append("'");
        }
        String sql = String.format("DELETE FROM t_app_album_files WHERE album_id IN (%s) ", ids.toString());
        // Returns the number of link rows removed; the album rows in t_app_albums stay.
        return database.compileStatement(sql).executeUpdateDelete();
    }


}
