/*
 * Synchronises the files of one album for command 3225. The client lists the files it holds for
 * albumid with their modification times, and the server replies with file ids to delete and full
 * file records to add or update. getDatabaseData fills reqFilelist from AlbumFileDao for albumid,
 * offset and querynum, so those must be set first and the call made before onEncode. onDecode
 * replaces dellist and photolist only when the reply carries non-empty arrays.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.AlbumFileDao;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity3225 extends EntityImpl implements Serializable {

    private static final String TAG = "Entity3225";
    private static final long serialVersionUID = 1L;

    public long meiid;

    public int offset;

    public int querynum;

    public String albumid;// 要查询的相册id

    public String backAlbumid;// 返回来此次查询的albumid


    public List<FileInfo> reqFilelist;

    public int code = -999;

    /**
     * Starts as an empty list, so callers never see null when the reply has no photolist; dellist
     * below is initialised the same way.
     */
    public List<FileInfo> photolist = new ArrayList<>();

    public List<String> dellist = new ArrayList<>();

    public String message;

    public Entity3225() {
        super(3225, 0);
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("meiid", meiid);
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("offset", offset);
            jsonObject.put("albumid", albumid);
            jsonObject.put("querynum", querynum);
            // Each local file goes out as {"fileid","datemodified"}; when reqFilelist is null or
            // empty the photolist key is omitted, so the server sees no local files.
            if (reqFilelist != null && reqFilelist.size() > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < reqFilelist.size(); i++) {
                    JSONObject eachFileInfo = new JSONObject();
                    FileInfo info = reqFilelist.get(i);
                    eachFileInfo.put("fileid", info.fileid);
                    eachFileInfo.put("datemodified", info.datemodified);
                    array.put(eachFileInfo);
                }
                jsonObject.put("photolist", array);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String send = jsonObject.toString();
        Logger.debug(TAG, "发送数据:" + send);
        return send;
    }

    @Override
    public void onDecode(String json) {
        Logger.debug(TAG, "返回数据:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);

            // A missing code or message throws here, so both lists keep their initial empty
            // contents and code stays -999.
            code = jsonObject.getInt("code");
            message = jsonObject.getString("message");

            JSONArray array = jsonObject.optJSONArray("dellist");
            // Delete entries are objects holding a fileid, e.g. [{"fileid":"f1"}] yields ["f1"];
            // an absent or empty array leaves the previous dellist untouched.
            if (array != null && array.length() > 0) {
                dellist = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject eachFileInfo = array.getJSONObject(i);
                    dellist.add(eachFileInfo.getString("fileid"));

                }

            }

            JSONArray photoArray = jsonObject.optJSONArray("photolist");
            if (photoArray != null && photoArray.length() > 0) {
                // The new list is assigned before filling, so a record lacking a required key such
                // as "width" on the third entry leaves the first two in photolist and drops the
                // rest.
                photolist = new ArrayList<>();

                for (int i = 0; i < photoArray.length(); i++) {
                    JSONObject file = photoArray.getJSONObject(i);
                    FileInfo info = new FileInfo();

                    info.fileid = file.getString("fileid");
                    info.filepath = file.getString("filepath");
                    // thumbpath, localpath, deviceid, filename, md5 and file_modified are optional
                    // and default to "" or 0; every other field of a record is required.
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
                    // Every record decoded from this reply gets is_file set to 1.
                    info.is_file = 1;
                    photolist.add(info);
                }

            }

        } catch (Exception e) {
            Logger.error(TAG, "解析数据发生了异常", e);
        }
    }


    /**
     * Each call replaces reqFilelist with the rows AlbumFileDao returns for the current albumid,
     * offset and querynum.
     */
    @Override
    public void getDatabaseData() {
        // 查询数据库
        reqFilelist = AlbumFileDao.getInstance().queryAlbumFiles(this.albumid, this.offset, this.querynum);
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
     * Equality needs the same handler, offset and querynum, and album ids that
     * FileUtils.isStringEqual accepts.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Entity3225 other = (Entity3225) obj;
        return (getHandler() == other.getHandler()
                && this.offset == other.offset && this.querynum == other.querynum && FileUtils
                .isStringEqual(this.albumid, other.albumid));

    }
}
