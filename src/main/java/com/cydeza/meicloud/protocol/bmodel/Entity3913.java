/*
 * Sends a group folder a list of files named only by fileid and reads back just code and message.
 * Unlike Entity3912 it sends meiid through getMeiid, carries no req_id and expects no progress
 * counts. code has no starting value, so it reads 0 until a reply sets it.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向群组文件夹提交文件列表（仅 fileid）的协议
 */
public class Entity3913 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1;
    private static final String TAG = "Entity3913";
    public String group_id;
    /**
     * Must be set when onEncode runs; only each entry's fileid reaches the request.
     */
    public List<FileInfo> filelist;
    public String folder_path;
    public long meiid;
    //----------------------Ret--------------------------------------------
    public int code;
    public String message;

    public Entity3913() {
        super(3913, 0);
        setPriority(99);
    }

    @Override
    public String onEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("sessionkey", getNormalSessionKey());
            jo.put("meiid", getMeiid());
            jo.put("group_id", group_id);
            jo.put("folder_path", folder_path);
            JSONArray filesArray = new JSONArray();
            for (int i = 0; i < filelist.size(); i++) {
                FileInfo fileInfo = filelist.get(i);
                JSONObject file = new JSONObject();
                file.put("fileid", fileInfo.fileid);
                filesArray.put(file);
            }
            jo.put("filelist", filesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    @Override
    public void onDecode(String jsonString) {
        try {
            // A reply that TimeStringUtils.isEmpty accepts is skipped, leaving code and message as
            // they were.
            if (!TimeStringUtils.isEmpty(jsonString)) {
                // Malformed JSON throws a JSONException that is dropped with no log, unlike
                // Entity3909 to 3912, which log through Logger.
                JSONObject jo = new JSONObject(jsonString);
                // optInt returns 0 when code is absent, so a reply without code looks the same as
                // one reporting 0.
                setCode(jo.optInt("code"));
                setMessage(jo.optString("message"));
            }
        } catch (JSONException e) {
        }
    }

    /**
     * onEncode reads meiid through this getter rather than the field directly.
     */
    public long getMeiid() {
        return meiid;
    }

    public void setMeiid(long meiid) {
        this.meiid = meiid;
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entity3913 entity3913 = (Entity3913) o;

        // FileUtils.isStringEqual compares group and folder; filelist is matched only by instance.
        return getHandler() == entity3913.getHandler() && FileUtils.isStringEqual(group_id,entity3913.group_id) &&
                FileUtils.isStringEqual(folder_path,entity3913.folder_path)
                && filelist == entity3913.filelist;

    }
}
