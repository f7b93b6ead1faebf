/*
 * Submits a set of files in a group folder, identified by fileid, and reads back progress counts.
 * onEncode sends meiid, the session key, group, folder, req_id and a filelist array holding only
 * each file's fileid; no other FileInfo field is sent. onDecode stores code and message, then
 * total_count, completed_count and req_id, which overwrites the req_id the caller set.
 * getDatabaseData is empty, so every input comes from the caller.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交群组文件夹下的文件列表，返回处理进度（total_count / completed_count）
 */
public class Entity3912 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1;
    private static final String TAG = "Entity3912";
    public String group_id;
    /**
     * Must be set before onEncode runs; an empty list sends an empty filelist array.
     */
    public List<FileInfo> filelist;
    public long meiid;
    public int code = -999;
    public String message;
    public String folder_path;
    public String req_id;
    public int total_count;
    public int completed_count;

    public Entity3912() {
        super(3912, 0);
        setPriority(98);
    }

    @Override
    public void getDatabaseData() {

    }

    @Override
    public String onEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("meiid", meiid);
            jo.put("sessionkey", getNormalSessionKey());
            jo.put("group_id", group_id);
            jo.put("folder_path", folder_path);
            jo.put("req_id", req_id);
            JSONArray array = new JSONArray();
            for (int i = 0; i < filelist.size(); i++) {
                FileInfo fileinfo = filelist.get(i);
                JSONObject json = new JSONObject();
                json.put("fileid", fileinfo.fileid);
                array.put(json);
            }
            jo.put("filelist", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    @Override
    public void onDecode(String jsonString) {
        try {
            JSONObject joDecode = new JSONObject(jsonString);
            code = joDecode.getInt("code");
            message = joDecode.getString("message");
            // optInt gives 0 for a missing count, so a reply without counts reads as 0 completed
            // of 0 total.
            total_count = joDecode.optInt("total_count");
            completed_count = joDecode.optInt("completed_count");
            req_id = joDecode.optString("req_id");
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
        // 10 * 1000 = 10000, a third of the 30000 used by the listing requests Entity3910 and
        // Entity3911.
        return 10 * 1000;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entity3912 entity3912 = (Entity3912) o;

        // filelist is compared by reference, so two requests holding equal but separate lists are
        // not equal.
        return getHandler() == entity3912.getHandler() && filelist == entity3912.filelist &&
                group_id.equals(entity3912.group_id) && folder_path.equals(entity3912.folder_path);
    }

}
