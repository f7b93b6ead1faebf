/*
 * Encodes a type 3919 request that deletes a local-copy task in a family album, naming the task by
 * both req_id and server_req_id. The reply is decoded only for its message-level code and message.
 * Both ids should be set before encoding, since org.json drops a key whose value is null.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家庭相册终端删除拷贝Copy文件到本地操作的任务
 */

public class Entity3919 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = Entity3919.class.getSimpleName();
    //meiid
    public long meiid;
    //消息级返回码
    public int code;
    //客户端生成的请求id
    public String req_id;
    //服务器生成的唯一id
    public String server_req_id;
    //消息级错误信息
    public String message;

    public Entity3919() {
        super(3919, 0);
        setPriority(99);
    }

    @Override
    public String onEncode() {
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("sessionkey", getNormalSessionKey());
            mJsonObject.put("meiid", getMeiid());
            mJsonObject.put("req_id", req_id);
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
                // The reply carries only code and message, and both are read with opt, so missing
                // ones become 0 and an empty string. Malformed JSON throws in the constructor
                // above and is swallowed, leaving both fields unchanged.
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
        Entity3919 mEntity = (Entity3919) obj;
        // The handler is compared by reference, and then req_id and server_req_id are compared
        // with FileUtils.isStringEqual.
        if (getHandler() != mEntity.getHandler())
            return false;
        if (!FileUtils.isStringEqual(req_id, mEntity.req_id)) {
            return false;
        }
        if (!FileUtils.isStringEqual(server_req_id, mEntity.server_req_id)) {
            return false;
        }
        return false;
    }
}
