/*
 * Builds the progress query for type 3918, which covers copying from a family album to a local
 * folder, and reads its answer. onEncode sends only the session key, meiid and req_id, so req_id
 * must name the copy request whose progress is wanted. onDecode fills total_size, downloaded_size,
 * speed, end and download_code from the reply, with code and message at message level.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家庭相册拷贝文件到本地文件夹进度查询
 */

public class Entity3918 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = Entity3918.class.getSimpleName();
    //meiid
    public long meiid;
    //消息级返回码
    public int code;
    //客户端生成的请求id
    public String req_id;
    //总大小(byte)
    public long total_size;
    //已下载大小(byte)
    public long downloaded_size;
    //下载速度(byte/s)
    public long speed;
    //服务器生成的唯一id
    public String server_req_id;
    //消息级错误信息
    public String message;
    //是否结束标志
    public int end;
    //下载结果码
    public int download_code;

    public Entity3918() {
        super(3918, 0);
        setPriority(99);
    }

    @Override
    public String onEncode() {
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("sessionkey", getNormalSessionKey());
            mJsonObject.put("meiid", getMeiid());
            // A null req_id is dropped from the JSON by org.json rather than sent as null.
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
                // req_id, total_size, downloaded_size, speed, end and download_code are required,
                // and a missing one throws and stops decoding. Fields after it keep their old
                // values. For example, if total_size is missing, downloaded_size, speed, end and
                // download_code stay unchanged.
                this.req_id = object.getString("req_id");
                // server_req_id is read with optString, so an absent value becomes an empty string
                // and decoding goes on.
                this.server_req_id = object.optString("server_req_id");
                this.total_size = object.getLong("total_size");
                this.downloaded_size = object.getLong("downloaded_size");
                this.speed = object.getLong("speed");
                this.end = object.getInt("end");
                this.download_code = object.getInt("download_code");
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
        Entity3918 mEntity = (Entity3918) obj;
        // The handler must be the same instance, compared by reference.
        if (getHandler() != mEntity.getHandler())
            return false;
        if (!FileUtils.isStringEqual(req_id, mEntity.req_id)) {
            return false;
        }
        return false;
    }
}
