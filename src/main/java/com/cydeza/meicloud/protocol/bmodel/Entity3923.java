/*
 * Builds the progress query for type 3923, copying local files into a family album, and reads its
 * answer. onEncode sends the session key, meiid and req_id, so req_id selects which upload is
 * reported. onDecode fills the ids, sizes, speed, end flag and upload_code from the reply.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询拷贝本地文件到家庭相册的进度
 */

public class Entity3923 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = Entity3923.class.getSimpleName();
    //meiid
    public long meiid;
    //消息级返回码
    public int code;
    //客户端生成的请求id
    public String req_id;
    //总大小(byte)
    public long total_size;
    //已上传大小(byte)
    public long uploaded_size;
    //服务器生成的唯一id
    public String server_req_id;
    //上传速度(byte/s)
    public long speed;
    //是否结束标志
    public int end;
    //上传结果码
    public int upload_code;
    //协议级请求的唯一标识
    public String protocol_req_id;
    //消息级错误信息
    public String message;

    public Entity3923() {
        super(3923, 0);
        setPriority(99);
    }

    @Override
    public String onEncode() {
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("sessionkey", getNormalSessionKey());
            mJsonObject.put("meiid", getMeiid());
            // A null req_id is dropped from the JSON by org.json.
            mJsonObject.put("req_id", req_id);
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
                setCode(object.optInt("code"));
                setMessage(object.optString("message"));
                // Keys are read in this order. req_id, protocol_req_id, total_size, uploaded_size,
                // speed, end and upload_code are required, and a missing one stops decoding,
                // leaving the fields after it unchanged. For example, without protocol_req_id the
                // sizes, speed, end and upload_code all keep their old values.
                this.req_id = object.getString("req_id");
                // server_req_id is optional and becomes an empty string when absent.
                this.server_req_id = object.optString("server_req_id");
                this.protocol_req_id = object.getString("protocol_req_id");
                this.total_size = object.getLong("total_size");
                this.uploaded_size = object.getLong("uploaded_size");
                this.speed = object.getLong("speed");
                this.end = object.getInt("end");
                this.upload_code = object.getInt("upload_code");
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
        Entity3923 mEntity = (Entity3923) obj;
        // The handler is compared by reference, and then req_id by FileUtils.isStringEqual.
        if (getHandler() != mEntity.getHandler())
            return false;
        if (!FileUtils.isStringEqual(req_id, mEntity.req_id)) {
            return false;
        }
        return true;
    }
}
