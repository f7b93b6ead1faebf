/*
 * Requests one page of a group folder's file listing and parses the reply into FileInfo objects.
 * getDatabaseData loads compare_time from ChatDao under a key built from 3910, group_id and
 * folder_path; without that call compare_time is sent as 0. onEncode sends that time with the
 * folder, group and querynums. onDecode appends every entry of the reply's filelist, tagging each
 * with the request's folder_path and the device serial from getDeviceSn. equals treats requests
 * for the same handler, folder, group and compare time as equal.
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

/**
 * 拉取文件列表协议
 */
public class Entity3910 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1;
    private static final String TAG = "Entity3910";
    public int code = -999;
    public String message;
    /**
     * Created empty and only ever appended to, so decoding a second reply into the same object
     * adds its entries after the first reply's entries.
     */
    public List<FileInfo> filelist = new ArrayList<FileInfo>();
    /**
     * Has no default here, so it is sent as 0 unless the caller sets it, unlike Entity3911 which
     * starts at 500.
     */
    public int querynums;
    public String folder_path;
    public long compare_time;
    public String group_id;
    public long meiid;


    public Entity3910() {
        super(3910, 0);
        setPriority(98);
    }

    @Override
    public void getDatabaseData() {
        compare_time = ChatDao.getConfigLong(meiid, MbkConstants.getKeyProtocolCompareTime(3910, group_id, folder_path));
    }

    @Override
    public String onEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("meiid", meiid);
            jo.put("sessionkey", getNormalSessionKey());
            jo.put("folder_path", folder_path);
            jo.put("group_id", group_id);
            jo.put("compare_time", compare_time);
            jo.put("querynums", querynums);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    @Override
    public void onDecode(String jsonString) {
        try {
            JSONObject joDecode = new JSONObject(jsonString);
            // code and message are required: if either is missing the exception is logged and the
            // list is left untouched, with code still -999 when code itself is absent.
            code = joDecode.getInt("code");
            message = joDecode.getString("message");

            // optJSONArray yields null for a missing key, so a reply without filelist leaves the
            // list empty rather than failing.
            JSONArray array = joDecode.optJSONArray("filelist");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject joFile = array.getJSONObject(i);
                    FileInfo fileInfo = new FileInfo();
                    // Keys read with get* are required: if entry i lacks one, the exception ends
                    // the loop, entries 0 to i-1 stay in filelist, and entry i and all later ones
                    // are dropped.
                    fileInfo.meiid = joFile.getLong("meiid");
                    fileInfo.is_file = joFile.getInt("is_file");
                    fileInfo.fileid = joFile.getString("fileid");
                    fileInfo.filepath = joFile.getString("filepath");
                    fileInfo.thumbpath = joFile.optString("thumbpath");
                    fileInfo.localpath = joFile.optString("localpath");
                    fileInfo.deviceid = joFile.optString("deviceid");
                    fileInfo.filename = joFile.optString("filename");
                    fileInfo.filesize = joFile.getLong("filesize");
                    fileInfo.mediatype = joFile.getInt("mediatype");
                    fileInfo.width = joFile.getInt("width");
                    fileInfo.height = joFile.getInt("height");
                    fileInfo.longitude = joFile.getDouble("longitude");
                    fileInfo.latitude = joFile.getDouble("latitude");
                    fileInfo.year = joFile.getInt("year");
                    fileInfo.month = joFile.getInt("month");
                    fileInfo.day = joFile.getInt("day");
                    fileInfo.orientation = joFile.getInt("orientation");
                    fileInfo.datetaken = joFile.getLong("datetaken");
                    fileInfo.duration = joFile.getLong("duration");
                    fileInfo.md5 = joFile.optString("md5");

                    fileInfo.dateadded = joFile.getLong("dateadded");
                    fileInfo.datemodified = joFile.getLong("datemodified");
                    fileInfo.file_modified = joFile.optLong("file_modified");
                    // The parent path comes from this request's folder_path rather than the reply,
                    // so decoding must happen on the same object that was encoded.
                    fileInfo.parentPath = folder_path;
                    fileInfo.sync_status = joFile.optInt("sync_status");
                    fileInfo.yunbang_sn = this.getDeviceSn();

                    filelist.add(fileInfo);
                }
            }

        } catch (Exception e) {
            Logger.error(TAG, "解析数据发生了异常", e);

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
    public long getTimeout() {
        // Returns 30000, three times the 10 * 1000 that Entity3912 uses.
        return 30000;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entity3910 entity3910 = (Entity3910) o;
        // A null folder_path makes this request unequal to every object other than itself.
        if (folder_path == null) {
            return false;
        }
        // Handlers are compared by identity, while folder, group and compare time are compared by
        // value.
        return folder_path.equals(entity3910.folder_path) && getHandler() == entity3910.getHandler() && compare_time == entity3910.compare_time && group_id.equals(entity3910.group_id);
    }

}
