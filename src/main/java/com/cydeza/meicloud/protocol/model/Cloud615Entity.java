/*
 * Builds the JSON request body for protocol 615, which submits a group id and a group name
 * together with the caller's session key and meiid. onEncode writes those fields, plus subversion
 * and function, into one JSON object. copyReqParam copies the request fields from another 615
 * instance. code and message are only held for getCode and getMessage.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：提交群id与群名称 615
 */
public class Cloud615Entity extends AProtocol implements Serializable {

    public String sessionkey;
    public long meiid;
    public String message;

    public String group_id;
    public String group_name;
    private short subversion = 0x0000;
    public int code;

    /**
     * The session key is read once, when the object is built, so a later change reaches this
     * request only if sessionkey is reassigned or copied in.
     */
    public Cloud615Entity() {
        super(615);
        mEncryptType = 2;
        this.sessionkey = SessionManager.getInstance().getSessionKey();
    }

    @Override
    public String onEncode() {
        JSONObject object = new JSONObject();
        // org.json drops a key whose value is null, so an unset group_name is left out rather than
        // sent as null; on a JSONException the trace is printed and the object built so far is
        // still returned.
        try {
            object.put("subversion", this.getSubversion());
            object.put("function", this.getFunction());
            object.put("sessionkey", sessionkey);
            object.put("meiid", meiid);
            object.put("group_id", group_id);
            object.put("group_name", group_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    @Override
    public void copyReqParam(AProtocol req) {
        // The base copy runs before the checks, so it happens even when req is null or another
        // protocol type.
        super.copyReqParam(req);
        if (req == null) {
            return;
        }
        if (req instanceof Cloud615Entity == false) {
            return;
        }
        Cloud615Entity bean = (Cloud615Entity) req;
        this.sessionkey = bean.sessionkey;
        this.meiid = bean.meiid;
        this.group_id = bean.group_id;
        this.group_name = bean.group_name;
    }

    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
    }

    public short getSubversion() {
        return subversion;
    }

    /**
     * The int is narrowed to its low 16 bits, so 0x10001 is stored as 1.
     */
    public void setSubversion(int subversion) {
        this.subversion = (short) subversion;
    }

    @Override
    public int getCode() {
        return code;
    }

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
}
