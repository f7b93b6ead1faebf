/*
 * Sends command 3106 carrying path and disk_name, together with meiid and the session key, and
 * reads code and message from the reply. Both request fields are put as they are, and org.json
 * drops a key whose value is null, so a null field is absent from the request. equals checks the
 * handler by reference before it compares the two strings.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Entity3106 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3106";
    private static final long serialVersionUID = 1L;

    /**
     * Stays -999 when the reply is not parsed or has no code.
     */
    public int code = -999;
    public String message;
    public long meiid;

    public String path;
    public String disk_name;

    public Entity3106() {
        super(3106, 0);
    }

    @Override
    public String onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("meiid", meiid);
            json.put("sessionkey", getNormalSessionKey());
            json.put("path", path);
            json.put("disk_name", disk_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    @Override
    public void onDecode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Both fields are required; a parse error is logged and any value already read is
            // kept.
            code = json.getInt("code");
            message = json.getString("message");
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
    public String getMessage() {
        return this.message;
    }

    /**
     * Equal when the handler matches and both path and disk_name match through
     * FileUtils.isStringEqual.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Entity3106 other = (Entity3106) obj;
        // The reference check on the handler returns early, before any string comparison runs.
        if (this.getHandler() != other.getHandler()) {
            return false;
        } else {
            if (!FileUtils.isStringEqual(this.path, other.path))
                return false;
            else if (!FileUtils.isStringEqual(this.disk_name, other.disk_name))
                return false;
            else
                return true;
        }
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

}
