/*
 * Encodes and decodes command 3903, which fetches the files inside one share of a group using a
 * stored timestamp and a count. getDatabaseData reads time from the config entry keyed by 3903,
 * group_id and share_id. onEncode sends that time with meiid, the session key, group_id, share_id
 * and querynums. onDecode fills code, message and filelist with FileInfo records. Unlike the
 * folder listing in Entity3802, returned entries get no parentPath and there is no deletion list.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity3903 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3903";
    public long meiid;
    public String group_id;
    public String share_id;
    public long time;//需要查询的时间戳

    public int code = -999;
    public String message;

    /**
     * Defaults to 0, and nothing here assigns it.
     */
    public int querynums;//本次取出的数据量

    public List<FileInfo> filelist;

    private static final long serialVersionUID = 1L;

    public Entity3903() {
        super(3903, 0);
    }

    @Override
    public String onEncode() {
        JSONObject param = new JSONObject();
        try {
            param.put("meiid", meiid);
            param.put("sessionkey", getNormalSessionKey());
            param.put("group_id", group_id);
            param.put("share_id", share_id);
            param.put("time", time);
            param.put("querynums", querynums);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param.toString();
    }

    @Override
    public void onDecode(String data) {
        try {
            JSONObject object = new JSONObject(data);

            code = object.getInt("code");
            message = object.getString("message");

            JSONArray fileListArray = object.optJSONArray("filelist");
            // filelist is created only for a non-empty array, so an empty or absent array leaves
            // it null rather than empty.
            if (fileListArray != null && fileListArray.length() > 0) {
                filelist = new ArrayList<>();
                for (int i = 0; i < fileListArray.length(); i++) {
                    JSONObject arrayObj = fileListArray.getJSONObject(i);
                    FileInfo backFileInfo = new FileInfo();
                    // Required keys use get and abort the loop when missing, which leaves the
                    // earlier entries in filelist and code and message already set. Optional
                    // strings default to an empty string, and file_modified defaults to 0.
                    backFileInfo.is_file = arrayObj.getInt("is_file");
                    backFileInfo.fileid = arrayObj.getString("fileid");
                    backFileInfo.filepath = arrayObj.getString("filepath");
                    backFileInfo.thumbpath = arrayObj.optString("thumbpath");
                    backFileInfo.localpath = arrayObj.optString("localpath");
                    backFileInfo.deviceid = arrayObj.optString("deviceid");
                    backFileInfo.filename = arrayObj.optString("filename");
                    backFileInfo.filesize = arrayObj.getLong("filesize");
                    backFileInfo.mediatype = arrayObj.getInt("mediatype");
                    backFileInfo.width = arrayObj.getInt("width");
                    backFileInfo.height = arrayObj.getInt("height");
                    backFileInfo.longitude = arrayObj.getDouble("longitude");
                    backFileInfo.latitude = arrayObj.getDouble("latitude");
                    backFileInfo.year = arrayObj.getInt("year");
                    backFileInfo.month = arrayObj.getInt("month");
                    backFileInfo.day = arrayObj.getInt("day");
                    backFileInfo.orientation = arrayObj.getInt("orientation");
                    backFileInfo.datetaken = arrayObj.getLong("datetaken");
                    backFileInfo.duration = arrayObj.getLong("duration");
                    backFileInfo.md5 = arrayObj.optString("md5");
                    backFileInfo.dateadded = arrayObj.getLong("dateadded");
                    backFileInfo.datemodified = arrayObj.getLong("datemodified");
                    backFileInfo.file_modified = arrayObj.optLong("file_modified");

                    filelist.add(backFileInfo);
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged, and code may already hold the response's value, so a
            // partly filled filelist can sit beside whatever code the response carried.
            Logger.error(TAG, "解析数据发生了异常", e);
        }
    }

    @Override
    public void getDatabaseData() {
        try {
            // share_id is passed to the key builder along with group_id. A NumberFormatException
            // leaves time unchanged, which is 0 on a fresh instance.
            time = ChatDao.getConfigLong(meiid, MbkConstants.getKeyProtocolCompareTime(3903, group_id, share_id));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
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
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        // Only the same instance is equal; separate requests with identical fields are unequal.
        return false;
    }
}
