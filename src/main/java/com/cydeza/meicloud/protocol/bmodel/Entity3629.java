/*
 * Synchronises recent-activity records with the server. getDatabaseData loads a page of LatelyBean
 * entries from LatelyManager into reqFilelist. onEncode uploads each entry's lately_id and
 * datemodified along with the offset and page size. onDecode reads updated records back into
 * filelist and deleted lately ids into dellist. Encoding carries a filelist only after reqFilelist
 * is set, so getDatabaseData belongs before onEncode. Equality depends only on the handler, offset
 * and querynums.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.LatelyBean;
import com.cydeza.meicloud.db.LatelyManager;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步最近记录数据
 */
public class Entity3629 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "Entity3629";
    public long meiid;
    public int querynums;
    public int offset;
    /**
     * Stays -999 when decoding fails before code is read.
     */
    public int code = -999;
    public String message;
    public List<LatelyBean> filelist = new ArrayList<>();
    /**
     * Holds numeric lately ids, unlike the string fileids kept by Entity3628.
     */
    public List<Long> dellist = new ArrayList<>();
    /**
     * 本地上传到服务器的数据
     */
    public List<LatelyBean> reqFilelist;

    public Entity3629() {
        super(3629, 0);
        setPriority(0);
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("meiid", meiid);
            jsonObject.put("sessionkey", getNormalSessionKey());
            jsonObject.put("offset", offset);
            jsonObject.put("querynums", querynums);

            // The filelist key is omitted when reqFilelist is null or empty.
            if (reqFilelist != null && reqFilelist.size() > 0) {
                JSONObject object = null;
                JSONArray jsonArray = new JSONArray();
                LatelyBean fileInfo = null;
                for (int i = 0; i < reqFilelist.size(); i++) {
                    object = new JSONObject();
                    fileInfo = reqFilelist.get(i);
                    object.put("lately_id", fileInfo.lately_id);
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
            // A missing code or message throws into the catch below, leaving code at -999 and
            // neither list changed.
            code = jsonObject.getInt("code");
            message = jsonObject.getString("message");

            JSONArray dellistArray = jsonObject.optJSONArray("dellist");
            // Unlike filelist, dellist is not replaced: ids are appended to the existing list, so
            // a second decode on one instance adds to the ids from the first.
            if (dellistArray != null && dellistArray.length() > 0) {
                JSONObject object = null;
                for (int i = 0; i < dellistArray.length(); i++) {
                    object = dellistArray.getJSONObject(i);
                    dellist.add(object.getLong("lately_id"));
                }
            }

            JSONArray jsonArray = jsonObject.optJSONArray("filelist");
            if (jsonArray != null && jsonArray.length() > 0) {
                // filelist is replaced only when the reply holds a non-empty array; otherwise it
                // keeps its previous contents.
                filelist = new ArrayList<>();
                JSONObject object = null;
                LatelyBean fileInfo = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    object = jsonArray.getJSONObject(i);
                    fileInfo = new LatelyBean();
                    // lately_id, action_kind and device_type are required, while the two lately
                    // timestamps are optional and default to 0. The file fields after them split
                    // into required and optional reads the same way as in the album sync.
                    fileInfo.lately_id = object.getLong("lately_id");
                    fileInfo.action_kind = object.getInt("action_kind");
                    fileInfo.device_type = object.getInt("device_type");
                    fileInfo.lately_dateadded = object.optLong("lately_dateadded");
                    fileInfo.lately_datemodified = object.optLong("lately_datemodified");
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
                    // Here is_file is required and taken from the reply.
                    fileInfo.is_file = object.getInt("is_file");
                    filelist.add(fileInfo);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing required field in one entry, ends parsing; entries
            // already added to dellist or filelist remain.
            Logger.error("Entity3629", "解析数据发生了异常", e);
        }
    }

    @Override
    public void getDatabaseData() {
        // Replaces reqFilelist with what LatelyManager returns for this offset and page size. A
        // null result leaves onEncode without a filelist.
        reqFilelist = LatelyManager.getInstance().getLatelyBeans(offset, querynums, true);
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
        // Returns 50000, between the 10000 of the search requests and the 120000 of the album
        // sync.
        return 50000L;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        Entity3629 other = (Entity3629) obj;
        return getHandler() == other.getHandler() &&
                this.offset == other.offset &&
                this.querynums == other.querynums;
    }
}
