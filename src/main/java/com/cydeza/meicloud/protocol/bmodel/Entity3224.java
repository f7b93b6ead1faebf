/*
 * Synchronises the album list with the server for command 3224. The client sends the albums it
 * already holds with their modification times, and the server answers with album ids to delete and
 * album records to show. getDatabaseData loads a page of local albums from AlbumDao into reqList,
 * using offset and querynum, so it has to run after those are set and before onEncode for the
 * local list to be sent. onDecode then fills dellist and albumlist, each album carrying only the
 * first file of its photo list as firstFileInfo.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.AlbumDao;
import com.cydeza.meicloud.util.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity3224 extends EntityImpl implements Serializable {

    private static final String TAG = "Entity3224";
    private static final long serialVersionUID = 1L;

    public long meiid;

    public int offset;

    public int querynum;

    public List<AlbumListEntity> reqList;


    /**
     * -999 stays in place when the reply cannot be parsed far enough to read its code.
     */
    public int code = -999;

    /**
     * 需要删除的相册
     */
    public List<String> dellist;

    /**
     * 返回的相册
     */
    public List<AlbumListEntity> albumlist;

    public String message;

    public Entity3224() {
        super(3224, 0);
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("meiid", meiid);
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("offset", offset);
            jsonObject.put("querynum", querynum);
            // Each local album is sent as {"albumid","datemodified"}, with datemodified taken from
            // date_modified; with no local albums the albumlist key is omitted.
            if (reqList != null && reqList.size() > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < reqList.size(); i++) {
                    AlbumListEntity info = reqList.get(i);
                    JSONObject eachFileInfo = new JSONObject();
                    eachFileInfo.put("albumid", info.albumid);
                    eachFileInfo.put("datemodified", info.date_modified);
                    array.put(eachFileInfo);
                }
                jsonObject.put("albumlist", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String send = jsonObject.toString();
        Logger.debug(TAG, "请求参数为:" + send);
        return send;
    }

    @Override
    public void onDecode(String json) {
        Logger.debug(TAG, "onDecode:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getInt and getString throw when code or message is absent; the catch below then
            // skips both lists, so dellist and albumlist keep their earlier values.
            code = jsonObject.getInt("code");
            message = jsonObject.getString("message");
            // 1、解析删除部分
            JSONArray array = jsonObject.optJSONArray("dellist");
            // dellist is created only for a non-empty array, so it stays null otherwise; a reply
            // of [{"albumid":"a1"},{"albumid":"a2"}] gives ["a1","a2"].
            if (array != null && array.length() > 0) {
                dellist = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject eachFileInfo = array.getJSONObject(i);
                    dellist.add(eachFileInfo.getString("albumid"));
                }
            }
            // 2、解析相册列表
            JSONArray albumArray = jsonObject.optJSONArray("albumlist");
            if (albumArray != null && albumArray.length() > 0) {
                // albumlist is assigned before its loop, so when one album lacks a required key
                // such as "filenums", the albums read before it stay in the list and the rest are
                // dropped.
                albumlist = new ArrayList<AlbumListEntity>();
                for (int j = 0; j < albumArray.length(); j++) {
                    JSONObject object = albumArray.getJSONObject(j);
                    AlbumListEntity albumListEntity = new AlbumListEntity();
                    albumListEntity.albumid = object.getString("albumid");
                    albumListEntity.meiid = object.getLong("meiid");
                    albumListEntity.name = object.getString("name");
                    // The server reports the album's file count under "filenums".
                    albumListEntity.albumCount = object.getInt("filenums");
                    albumListEntity.date_added = object.getLong("dateadded");
                    albumListEntity.date_modified = object.getLong("datemodified");
                    // 解析第一个文件
                    JSONArray photoArray = object.optJSONArray("photolist");
                    // Only index 0 of photolist is read; any further photos of the album are
                    // ignored.
                    if (photoArray != null && photoArray.length() > 0) {
                        JSONObject file = photoArray.getJSONObject(0);
                        FileInfo info = new FileInfo();
                        info.is_file = 1;
                        info.fileid = file.getString("fileid");
                        info.filepath = file.getString("filepath");
                        // The optString and optLong fields become "" or 0 when absent, while every
                        // get call around them throws on a missing key and ends the whole parse.
                        info.thumbpath = file.optString("thumbpath");
                        info.localpath = file.optString("localpath");
                        info.deviceid = file.optString("deviceid");

                        info.filename = file.optString("filename");
                        info.filesize = file.getLong("filesize");
                        info.mediatype = file.getInt("mediatype");

                        info.width = file.getInt("width");
                        info.height = file.getInt("height");
                        info.longitude = file.getDouble("longitude");
                        info.latitude = file.getDouble("latitude");
                        info.year = file.getInt("year");
                        info.month = file.getInt("month");
                        info.day = file.getInt("day");
                        info.orientation = file.getInt("orientation");

                        info.datetaken = file.getLong("datetaken");
                        info.duration = file.getLong("duration");

                        info.md5 = file.optString("md5");
                        info.dateadded = file.getLong("dateadded");
                        info.datemodified = file.getLong("datemodified");
                        info.file_modified = file.optLong("file_modified");

                        // parentPath is the directory part of filepath from File.getParent, e.g.
                        // "/a/b/c.jpg" gives "/a/b"; a path without a separator gives null.
                        if (info.filepath != null) {
                            info.parentPath = new File(info.filepath).getParent();
                        }
                        albumListEntity.firstFileInfo = info;
                    }
                    albumlist.add(albumListEntity);
                }
            }
        } catch (Exception e) {
            // Parsing errors of any kind are logged here and not rethrown, so callers must check
            // code and the lists themselves.
            Logger.error(TAG, "解析数据发生了异常", e);
        }
    }

    /**
     * Replaces reqList with whatever AlbumDao.queryAlbums returns for the current offset and
     * querynum.
     */
    @Override
    public void getDatabaseData() {
        reqList = AlbumDao.getInstance().queryAlbums(this.offset, this.querynum);
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Two requests are equal when handler, offset and querynum match, whatever their meiid or
     * reqList contents.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Entity3224 other = (Entity3224) obj;
        return (getHandler() == other.getHandler()
                && this.offset == other.offset && this.querynum == other.querynum);
    }
}
