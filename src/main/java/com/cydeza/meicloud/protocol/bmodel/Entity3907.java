/*
 * Encodes and decodes command 3907, which sends a group's share_id with the ids of selected files
 * and reads back that share's summary fields and a file list. No local data is loaded before
 * encoding. onDecode stores the response's meiid in share_meiid, copies the other share fields
 * into this object, and passes the filelist array to decodeFileList for backFileList.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity3907 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3907";
    public long meiid;
    public String group_id;
    public String share_id;
    public long date_added;
    public long date_modified;

    public int code = -999;
    public String message;

    public String uuid;
    public long msgTime;
    public List<FileInfo> file_list;

    public String icon_path;
    public int file_count;
    public long share_meiid;

    public List<FileInfo> backFileList;

    private static final long serialVersionUID = 1L;

    public Entity3907() {
        super(3907, 0);
    }

    @Override
    public String onEncode() {
        JSONObject param = new JSONObject();
        try {
            param.put("meiid", meiid);
            param.put("sessionkey", getNormalSessionKey());
            param.put("group_id", group_id);
            param.put("share_id", share_id);

            // Only each entry's fileid is sent, and the file_list key is left out when the list is
            // null or empty.
            if (file_list != null && file_list.size() > 0) {
                JSONArray fileJsonArray = new JSONArray();
                for (FileInfo fileInfo : file_list) {
                    JSONObject fileListObj = new JSONObject();
                    fileListObj.put("fileid", fileInfo.fileid);
                    fileJsonArray.put(fileListObj);
                }
                param.put("file_list", fileJsonArray);
            }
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

            // The response's meiid is required and goes to share_meiid, so the request's meiid is
            // kept. The other share fields are optional and default to an empty string or 0.
            // share_id, date_added and date_modified overwrite the values this object held before
            // decoding.
            share_meiid = object.getLong("meiid");
            share_id = object.optString("share_id");
            icon_path = object.optString("icon_path");
            file_count = object.optInt("file_count");
            date_added = object.optLong("date_added");
            date_modified = object.optLong("date_modified");

            JSONArray fileListArray = object.optJSONArray("filelist");
            // The array is passed on even when the key is absent, in which case optJSONArray
            // yields null.
            backFileList = decodeFileList(fileListArray);
        } catch (Exception e) {
            Logger.error(TAG, "解析数据发生了异常", e);
        }
    }

    /**
     * Left empty because this request reads nothing from local storage.
     */
    @Override
    public void getDatabaseData() {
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
        return false;
    }
}
