/*
 * Sends disk operation command 3103 with an operate_cmd code and an optional password, and reads
 * back code and message. onEncode puts an empty string in place of a null password, so the
 * password key is always present. equals compares operate_cmd alone.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作名称：磁盘操作指令
 */
public class Entity3103 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3103";
    private static final long serialVersionUID = 1L;

    public int code = -999;
    public String message;
    public long meiid;

    public int operate_cmd;
    public String password;

    public Entity3103() {
        super(3103, 0);
        setPriority(99);
    }

    @Override
    public String onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("meiid", meiid);
            json.put("sessionkey", getNormalSessionKey());
            json.put("operate_cmd", operate_cmd);
            json.put("password", password == null ? "" : password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Taken before the removals below, so the request that is sent still contains the password
        // and the session key.
        String text = json.toString();
        // 日志中不输出密码和会话密钥
        json.remove("password");
        json.remove("sessionkey");
        Logger.debug(TAG, "发送的3103数据为:" + json.toString());
        return text;
    }


    @Override
    public void onDecode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Both fields are required; a missing message throws after code is set, so message
            // keeps its prior value.
            code = json.getInt("code");
            message = json.getString("message");// 返回信息
        } catch (Exception e) {
            Logger.error(TAG, "解析数据发生了异常", e);
        }
    }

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
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Entity3103 other = (Entity3103) obj;
        // Password and handler are ignored, so two requests with the same operate_cmd are equal
        // even when their passwords differ.
        return this.operate_cmd == other.operate_cmd;
    }

}
