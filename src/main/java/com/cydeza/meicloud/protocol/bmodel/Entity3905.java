/*
 * Encodes and decodes command 3905, a conditional file query over one group, chosen by querytype
 * and paged by a stored timestamp and a count of 200 by default. getDatabaseData reads time from
 * the config entry keyed by 3905, group_id and querytype. onEncode sends those with meiid, the
 * session key and querynums. onDecode turns the returned filelist into FileInfo records that also
 * carry each file's share_id and meiid, and it discards everything it built if any parse step
 * fails.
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

public class Entity3905 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3905";
    public long meiid;
    public String group_id;
    public int querytype;//条件查询类型
    public long time;//需要查询的时间戳
    /**
     * Starts at 200, so a request asks for 200 entries unless the caller changes it.
     */
    public int querynums = 200;//本次取出的数据量

    public List<FileInfo> filelist;

    /**
     * Stays -999 until a response is decoded, and onDecode sets it back to -999 when parsing
     * fails.
     */
    public int code = -999;
    public String message;

    private static final long serialVersionUID = 1L;

    public Entity3905() {
        super(3905, 0);
    }

    @Override
    public String onEncode() {
        JSONObject param = new JSONObject();
        try {
            param.put("meiid", meiid);
            param.put("sessionkey", getNormalSessionKey());
            param.put("group_id", group_id);
            param.put("querytype", querytype);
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
            if (fileListArray != null && fileListArray.length() > 0) {
                // Only a non-empty array creates the list; an absent or empty one leaves filelist
                // null.
                filelist = new ArrayList<>();
                for (int i = 0; i < fileListArray.length(); i++) {
                    JSONObject arrayObj = fileListArray.getJSONObject(i);
                    FileInfo backFileInfo = new FileInfo();
                    backFileInfo.is_file = arrayObj.getInt("is_file");
                    // share_id and meiid are required here, unlike in Entity3903, so an entry
                    // missing either one aborts parsing.
                    backFileInfo.share_id = arrayObj.getString("share_id");
                    backFileInfo.fileid = arrayObj.getString("fileid");
                    backFileInfo.meiid = arrayObj.getLong("meiid");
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
            // A failure drops the partial list and resets code to -999. A response whose code
            // parsed but whose entries did not is therefore never reported with the response's
            // code and half a list.
            filelist = null;
            code = -999;
            Logger.error(TAG, "解析数据发生了异常", e);
        }
    }

    @Override
    public void getDatabaseData() {
        try {
            // querytype is converted to a string for the key, so querytype 2 passes "2". A
            // NumberFormatException leaves time as it was, which is 0 on a fresh instance.
            time = ChatDao.getConfigLong(meiid, MbkConstants.getKeyProtocolCompareTime(3905, group_id, querytype + ""));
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
        // Any two separate instances are unequal.
        return false;
    }
}
