/*
 * Encodes a type 3921 request that deletes a local-copy task in a family album, identified by
 * server_req_id alone, and reads back the message-level code and message. Unlike type 3919, no
 * req_id is sent.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家庭相册中删除Copy文件到本地操作的任务
 */

public class Entity3921 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = Entity3921.class.getSimpleName();
    //meiid
    public long meiid;
    //消息级返回码
    public int code;
    //服务器生成的唯一id
    public String server_req_id;
    //消息级错误信息
    public String message;

    public Entity3921() {
        super(3921, 0);
        setPriority(99);
    }

    @Override
    public String onEncode() {
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("sessionkey", getNormalSessionKey());
            mJsonObject.put("meiid", getMeiid());
            // A null server_req_id is dropped from the JSON by org.json.
            mJsonObject.put("server_req_id", server_req_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mJsonObject.toString();
    }

    @Override
    public void onDecode(String json) {
        try {
            if (!TimeStringUtils.isEmpty(json)) {
                JSONObject object = new JSONObject(json);
                // Missing code or message become 0 and an empty string. Malformed JSON is
                // swallowed and leaves both fields unchanged.
                setCode(object.optInt("code"));
                setMessage(object.optString("message"));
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
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Entity3921 mEntity = (Entity3921) obj;
        // Two requests are equal when they share the handler instance and their server_req_id
        // values match by FileUtils.isStringEqual. meiid and the decoded results are not compared.
        if (getHandler() != mEntity.getHandler())
            return false;
        if (!FileUtils.isStringEqual(server_req_id, mEntity.server_req_id)) {
            return false;
        }
        return true;
    }
}
