/*
 * Builds the JSON request for protocol 3924 and reads the result code and message from the reply.
 * The request carries the session key, meiid, req_id and the two integer flags. The constructor
 * registers subfunction 3924, version 0, at priority 99. Through EntityImpl.compareTo, that
 * priority puts it ahead of entities left at the default of 6. An empty or unparsable reply leaves
 * code and message as they were.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Entity3924 extends EntityImpl implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "Entity3924";
    public long meiid;

    public int code;
    public String message;
    public String req_id;
    public int is_completed; /* 0:未完成,1:完成 */
    public int is_server_req_id;

    public Entity3924() {
        super(3924, 0);
        // 99 is well above the default priority of 6 set in EntityImpl. Because compareTo sorts
        // higher values first, this request is dequeued before default-priority entities.
        setPriority(99);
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
    public String onEncode() {
        JSONObject jsonRoot = new JSONObject();
        try {
            // The key is looked up by device serial; getDeviceSn falls back to SessionManager's
            // main serial when none was set.
            jsonRoot.put("sessionkey", getNormalSessionKey());
            jsonRoot.put("meiid", getMeiid());
            jsonRoot.put("req_id", req_id);
            jsonRoot.put("is_completed", is_completed);
            jsonRoot.put("is_server_req_id", is_server_req_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRoot.toString();
    }

    @Override
    public void onDecode(String jsonStr) {
        JSONObject jsonRoot;
        try {
            // An empty reply returns before parsing, so code keeps its previous value (0 unless
            // set).
            if (TimeStringUtils.isEmpty(jsonStr)) {
                return;
            }
            jsonRoot = new JSONObject(jsonStr);
            // optInt and optString return 0 and an empty string when the reply lacks these keys,
            // so a missing field does not abort decoding.
            setCode(jsonRoot.optInt("code"));
            setMessage(jsonRoot.optString("message"));
        } catch (JSONException e) {

        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        Entity3924 entity3924 = (Entity3924) o;

        // Handlers are compared by reference, so entities bound to different Handler instances are
        // not equal.
        if (getHandler() != entity3924.getHandler()) return false;
        if (!FileUtils.isStringEqual(req_id, entity3924.req_id)) return false;
        return false;
    }
}
