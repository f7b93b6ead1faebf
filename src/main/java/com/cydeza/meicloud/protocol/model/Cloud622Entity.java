/*
 * Builds the JSON request body for protocol 622, which sets a remark text for friend_meiid.
 * onEncode writes remark and friend_meiid along with sessionkey, meiid, subversion and function.
 * copyReqParam copies those same four request fields.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：备注好友 622
 */

public class Cloud622Entity extends AProtocol implements Serializable {

    public String sessionkey;
    public long meiid;
    public String message;

    /**
     * Held as a long, so it is always written as a JSON number and sent as 0 when never set.
     */
    public long friend_meiid;
    public String remark;

    private short subversion = 0x0000;
    public int code;

    /**
     * The session key is taken once at construction.
     */
    public Cloud622Entity() {
        super(622);
        mEncryptType = 2;
        this.sessionkey = SessionManager.getInstance().getSessionKey();
    }

    @Override
    public String onEncode() {
        JSONObject object = new JSONObject();
        try {
            object.put("subversion", this.getSubversion());
            object.put("function", this.getFunction());
            object.put("sessionkey", sessionkey);
            object.put("meiid", meiid);
            object.put("friend_meiid", friend_meiid);
            // A null remark drops the "remark" key instead of sending null; an empty string is
            // sent as "".
            object.put("remark", remark);
        } catch (JSONException e) {
            // Only printed; the method still returns the object built up to the failure.
            e.printStackTrace();
        }
        return object.toString();
    }

    @Override
    public void copyReqParam(AProtocol req) {
        super.copyReqParam(req);
        if (req == null) {
            return;
        }
        if (req instanceof Cloud622Entity == false) {
            return;
        }
        Cloud622Entity bean = (Cloud622Entity) req;
        this.sessionkey = bean.sessionkey;
        this.meiid = bean.meiid;
        this.friend_meiid = bean.friend_meiid;
        this.remark = bean.remark;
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
     * Values wider than 16 bits are truncated, so 0x10003 is stored as 3.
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
