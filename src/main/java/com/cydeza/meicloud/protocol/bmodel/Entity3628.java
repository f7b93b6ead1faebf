/*
 * Synchronises album file metadata with the server. getDatabaseData reads file ids and local
 * modification times from the local media table into reqFilelist. onEncode sends those pairs
 * together with the query type, ordering, offset and page size. onDecode takes back the files the
 * server returns in filelist and the deleted file ids in dellist. onEncode attaches a filelist
 * only once reqFilelist holds entries, so getDatabaseData has to run before encoding for local
 * times to be uploaded.
 */
package com.cydeza.meicloud.protocol.bmodel;

import android.database.Cursor;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步相册的文件信息，并上传本地文件的修改时间。
 */
public class Entity3628 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "Entity3628";
    public long meiid;
    public int querytype;
    public int order_kind;
    public int querynums;
    public int offset;
    /**
     * Stays -999 when decoding fails before code is read, so -999 after decoding means the reply
     * gave no readable code.
     */
    public int code = -999;
    public String message;
    public List<FileInfo> filelist = new ArrayList<>();
    public List<String> dellist = new ArrayList<>();
    /**
     * 本地上传到服务器的数据
     */
    public List<FileInfo> reqFilelist;

    public Entity3628() {
        super(3628, 0);
        setPriority(0);
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("meiid", meiid);
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("querytype", querytype);
            jsonObject.put("order_kind", order_kind);
            jsonObject.put("offset", offset);
            jsonObject.put("querynums", querynums);

            // With a null or empty reqFilelist the filelist key is omitted, and the server
            // receives only the query parameters.
            if (reqFilelist != null && reqFilelist.size() > 0) {
                JSONObject object = null;
                JSONArray jsonArray = new JSONArray();
                FileInfo fileInfo = null;
                for (int i = 0; i < reqFilelist.size(); i++) {
                    object = new JSONObject();
                    fileInfo = reqFilelist.get(i);
                    object.put("fileid", fileInfo.fileid);
                    object.put("datemodified", fileInfo.datemodified);
                    jsonArray.put(object);
                }
                jsonObject.put("filelist", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public void onDecode(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getInt and getString throw when code or message is missing. The catch below then
            // leaves code at -999 and both lists untouched.
            code = jsonObject.getInt("code");
            message = jsonObject.getString("message");

            JSONArray dellistArray = jsonObject.optJSONArray("dellist");
            // Each list is replaced only when the reply carries a non-empty array; otherwise it
            // keeps its previous contents, which start out empty.
            if (dellistArray != null && dellistArray.length() > 0) {
                dellist = new ArrayList<>();
                JSONObject object = null;
                for (int i = 0; i < dellistArray.length(); i++) {
                    object = dellistArray.getJSONObject(i);
                    // Each dellist element is an object holding a fileid, and only that id is
                    // kept.
                    dellist.add(object.getString("fileid"));
                }
            }

            JSONArray jsonArray = jsonObject.optJSONArray("filelist");
            if (jsonArray != null && jsonArray.length() > 0) {
                filelist = new ArrayList<>();
                JSONObject object = null;
                FileInfo fileInfo = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    object = jsonArray.getJSONObject(i);
                    fileInfo = new FileInfo();
                    fileInfo.fileid = object.getString("fileid");
                    fileInfo.filepath = object.getString("filepath");
                    fileInfo.thumbpath = object.optString("thumbpath");

                    fileInfo.localpath = object.optString("localpath");
                    fileInfo.deviceid = object.optString("deviceid");
                    fileInfo.filename = object.optString("filename");
                    fileInfo.filesize = object.getLong("filesize");
                    fileInfo.mediatype = object.getInt("mediatype");

                    fileInfo.width = object.getInt("width");
                    fileInfo.height = object.getInt("height");
                    fileInfo.longitude = object.getDouble("longitude");
                    fileInfo.latitude = object.getDouble("latitude");
                    fileInfo.year = object.getInt("year");
                    fileInfo.month = object.getInt("month");
                    fileInfo.day = object.getInt("day");

                    fileInfo.orientation = object.getInt("orientation");
                    fileInfo.datetaken = object.getLong("datetaken");
                    fileInfo.duration = object.getLong("duration");
                    fileInfo.md5 = object.optString("md5");
                    fileInfo.dateadded = object.getLong("dateadded");
                    fileInfo.datemodified = object.getLong("datemodified");
                    fileInfo.file_modified = object.optLong("file_modified");
                    // Every file arriving through this sync is marked with is_file = 1, whatever
                    // the reply holds for that key.
                    fileInfo.is_file = 1;
                    filelist.add(fileInfo);
                }
            }
        } catch (Exception e) {
            // Catches any Exception, including a malformed entry; entries added to filelist before
            // the failure remain in it.
            Logger.error("Entity3628", "解析数据发生了异常", e);
        }
    }

    @Override
    public void getDatabaseData() {
        long timestamp = System.currentTimeMillis();
        Cursor c = null;
        try {
            // The query uses the same querytype, offset, querynums and order_kind that onEncode
            // sends, together with the device serial from the base class.
            c = SpaceFilesDbManager.queryMediaCursor(querytype, offset, querynums, order_kind, getDeviceSn());
            // reqFilelist is replaced before any row is read. If the query itself throws, the old
            // list stays; if a row read fails, the rows read so far are kept.
            reqFilelist = new ArrayList<>();
            FileInfo fInfo = null;
            String file_id;
            long date_modified;
            while (c.moveToNext()) {
                fInfo = new FileInfo();
                // Column indexes are looked up by name for each row.
                file_id = c.getString(c.getColumnIndex("file_id"));
                date_modified = c.getLong(c.getColumnIndex("date_modified"));
                fInfo.fileid = file_id;
                fInfo.datemodified = date_modified;
                reqFilelist.add(fInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (c != null)
                c.close();
        }
        // Elapsed wall-clock milliseconds of the local read, logged at debug level.
        long time = System.currentTimeMillis() - timestamp;
        Logger.debug("Entity3628", "3628获取本地数据耗时:" + time);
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

    @Override
    public long getTimeout() {
        // Returns 120000, twelve times the 10000 used by Entity3611 and Entity3801.
        return 120000L;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        Entity3628 other = (Entity3628) obj;
        // Two sync requests for the same handler and page are equal even when their reqFilelist
        // contents differ.
        return getHandler() == other.getHandler() &&
                this.querytype == other.querytype &&
                this.order_kind == other.order_kind &&
                this.offset == other.offset &&
                this.querynums == other.querynums;
    }
}
