/*
 * Reads and writes album rows in t_app_albums, scoped by the current session's uid and main SN
 * taken from SessionManager. getInstance lazily creates one shared instance. queryAlbums first
 * loads a page of albums sorted case-insensitively by name, then runs one extra query per album to
 * attach the album's alphabetically first file, found by joining t_app_album_files with
 * t_spacefiles. The delete and rename methods here touch only album rows; AlbumFileDao has the
 * matching deletes for the link table.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.BaseDao;
import com.cydeza.meicloud.database.DatabaseHelper;
import com.cydeza.meicloud.entity.Album;
import com.cydeza.meicloud.protocol.bmodel.AlbumListEntity;
import com.cydeza.meicloud.util.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumDao extends BaseDao<Album> {
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    static AlbumDao instance;

    public static AlbumDao getInstance() {
        if (instance == null) {
            instance = new AlbumDao();
        }
        return instance;
    }

    private AlbumDao() {
        super(Album.class);
    }

    public void deleteAllAlbums() {
        // Removes only rows of album_kind 1 that belong to the current uid and main SN; albums of
        // other kinds or other accounts stay.
        DatabaseHelper.execSql("delete from t_app_albums where mei_id=? and yunbang_sn=? and album_kind=1", new String[]{SessionManager.getInstance().getUid() + "", SessionManager.getInstance().getMainSn()});
    }

    /**
     * 添加相册
     * @param albumList 相册列表
     */
    public int insertAlbums(List<AlbumListEntity> albumList) {
        // Null or empty input inserts nothing and returns 0 without touching the database.
        if (albumList == null || albumList.size() == 0) {
            return 0;
        }
        // Every inserted row is stamped with the current session's uid and main SN so the uid and
        // SN filters in queryAlbums can match it.
        long mei_id = SessionManager.getInstance().getUid();
        String yunbang_sn = SessionManager.getInstance().getMainSn();
        List<ContentValues> contentValueList = new ArrayList<ContentValues>();
        ContentValues values;
        for (AlbumListEntity album : albumList) {
            values = new ContentValues();
            values.put("album_id", album.albumid);
            values.put("date_added", album.date_added);
            values.put("date_modified", album.date_modified);
            values.put("mei_id", mei_id);
            values.put("name", album.name);
            // albumCount is stored in the total_nums column, and queryAlbums reads it back into
            // albumCount.
            values.put("total_nums", album.albumCount);
            values.put("yunbang_sn", yunbang_sn);
            contentValueList.add(values);
        }
        // Returns whatever DbUtils.insertAll reports for the batch.
        return DbUtils.insertAll(database, "t_app_albums", contentValueList);
    }

    /**
     * 查询相册
     *
     * @param offset 起始位置
     * @param limit  条数，不大于0表示不限制
     */
    public List<AlbumListEntity> queryAlbums(int offset, int limit) {
        String limitStr = "";
        // Only a positive limit adds the clause, so 0 or a negative value returns every album and
        // the offset is ignored. For example, offset 20 with limit 10 gives LIMIT 20,10, which
        // returns rows 21 to 30.
        if (limit > 0) {
            limitStr = String.format(" LIMIT %s,%s", offset, limit);
        }

        List<AlbumListEntity> resultList = new ArrayList<AlbumListEntity>();
        long mei_id = SessionManager.getInstance().getUid();
        String yunbang_sn = SessionManager.getInstance().getMainSn();

        // mei_id is a long and is formatted straight into the SQL, while yunbang_sn is bound as a
        // parameter. The column order here fixes the indexes 0 to 5 read below.
        String sql = String.format("SELECT album_id,mei_id,name,date_added,date_modified,total_nums FROM t_app_albums WHERE mei_id=%s AND yunbang_sn=? ORDER BY lower(name) ASC %s",
                mei_id, limitStr);
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.db.rawQuery(sql, new String[]{yunbang_sn});
            while (cursor.moveToNext()) {
                AlbumListEntity entity = new AlbumListEntity();
                entity.albumid = cursor.getString(0);
                entity.meiid = cursor.getLong(1);
                entity.name = cursor.getString(2);
                entity.date_added = cursor.getLong(3);
                entity.date_modified = cursor.getLong(4);
                entity.albumCount = cursor.getInt(5);
                resultList.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs one query per album, so N albums cost N extra queries.
        for (AlbumListEntity album : resultList) {
            // LIMIT 0,1 keeps at most one row: the file whose display name sorts first
            // case-insensitively. An album with no joined file leaves firstFileInfo unchanged.
            sql = "SELECT B.* FROM t_app_album_files AS A JOIN t_spacefiles AS B USING(file_id) WHERE A.album_id=? ORDER BY lower(B._display_name) ASC LIMIT 0,1";
            cursor = null;
            try {
                cursor = database.rawQuery(sql, new String[]{album.albumid});
                while (cursor.moveToNext()) {
                    album.firstFileInfo = SpaceFilesDbManager.cursorToFileInfo(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return resultList;
    }

    /**
     * 根据相册ID删除相册
     *
     * @param albumIdList 相册IDList
     * @return 删除条数
     */
    public int deleteAlbumsByIds(List<String> albumIdList) {
        if (albumIdList == null || albumIdList.size() == 0) {
            return 0;
        }
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < albumIdList.size(); i++) {
            if (i > 0) {
                ids.append(",");
            }
            // Each id is wrapped in single quotes with any embedded quotes doubled, so a'b becomes
            // 'a''b' and stays one SQL string literal. For example, [x, y] gives 'x','y'.
            ids.append("'").append(String.valueOf(albumIdList.get(i)).replace("'", "''")).append("'");
        }
        String sql = String.format("DELETE FROM t_app_albums WHERE album_id IN (%s) ", ids.toString());
        // Returns the number of album rows removed; linked rows in t_app_album_files are left in
        // place.
        return database.compileStatement(sql).executeUpdateDelete();
    }

    /**
     * 重命名相册
     *
     * @return 更新条数
     */
    public int renameAlbum(String albumId, String newName) {
        ContentValues contentValue = new ContentValues();
        contentValue.put("name", newName);
        String where = "album_id=?";
        // Updates every row with this album_id regardless of uid or SN, and returns the number of
        // rows changed, which is 0 when the id is unknown.
        return database.update("t_app_albums", contentValue, where, new String[]{albumId});
    }

}
