/*
 * Builds the command 3102 request that mounts or unmounts storage, sending is_mount, select_all
 * and storage_path with the session key and meiid, and reads code and message from the reply.
 * Unlike its sibling entities, this one starts code at 0 and reads it with optInt, so a reply
 * without code also yields 0.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作名称：挂载（卸载）磁盘指令
 */
public class Entity3102 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3102";
    private static final long serialVersionUID = 1L;

    public long meiid;
    public boolean is_mount;
    public boolean select_all;
    public String storage_path;
    public int code;
    public String message;

    /**
     * 构造函数
     */
    public Entity3102() {
        super(3102, 0);
    }

    @Override
    public String onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("sessionkey", getNormalSessionKey());
            // meiid is read through getMeiid, so the field must be set, directly or through
            // setMeiid, before encoding.
            json.put("meiid", getMeiid());
            json.put("is_mount", is_mount);
            json.put("select_all", select_all);
            json.put("storage_path", storage_path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public void onDecode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Missing keys give 0 and an empty string; a reply that is not valid JSON throws and
            // is ignored, leaving code and message as they were.
            setCode(json.optInt("code"));
            setMessage(json.optString("message"));
        } catch (JSONException e) {

        }
    }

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
    public long getTimeout() {
        // Four times the value Entity3001 returns.
        return 40000L;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Entity3102 other = (Entity3102) obj;
        // Equal only when handler, both flags and storage path all match, the path compared with
        // FileUtils.isStringEqual.
        if (this.getHandler() == other.getHandler()
                && (this.is_mount == other.is_mount)
                && (this.select_all == other.select_all)
                && FileUtils.isStringEqual(this.storage_path, other.storage_path)) {
            return true;
        } else {
            return false;
        }
    }

}
