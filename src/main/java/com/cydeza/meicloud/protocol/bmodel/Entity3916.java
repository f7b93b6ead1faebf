/*
 * Queries the download queue's total and downloaded sizes. The request carries only the session
 * key and meiid, and onDecode reads code and message, then both sizes with getLong.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取当前下载队列的总大小和已下载大小协议
 */

public class Entity3916 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1;
    private static final String TAG = "Entity3916";
    public long meiid;
    //----------------------Ret--------------------------------------------
    public int code;
    public String message;
    /**
     * Stays 0 for a new object until a reply containing total_size is decoded.
     */
    public long total_size;
    public long downloaded_size;

    public Entity3916() {
        super(3916, 0);
        setPriority(99);
    }

    @Override
    public String onEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("sessionkey", getNormalSessionKey());
            jo.put("meiid", getMeiid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    @Override
    public void onDecode(String jsonString) {
        try {
            if (!TimeStringUtils.isEmpty(jsonString)) {
                JSONObject jo = new JSONObject(jsonString);
                setCode(jo.optInt("code"));
                setMessage(jo.optString("message"));
                // total_size is read first; if it is missing, the exception stops decoding before
                // downloaded_size, which keeps its old value while code and message are already
                // set.
                total_size = jo.getLong("total_size");
                downloaded_size = jo.getLong("downloaded_size");
            }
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entity3916 entity3916 = (Entity3916) o;

        // Only the handler is compared, so any two 3916 requests with the same handler are equal
        // whatever their meiid.
        return getHandler() == entity3916.getHandler();
    }
}
