/*
 * Builds the JSON request body for protocol 618, a group-list query that sends time, group_type
 * and querynumber along with the session key and meiid. copyReqParam carries over those request
 * fields. group_list, code and message are neither encoded nor copied here.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：获取群列表 618
 */
public class Cloud618Entity extends AProtocol implements Serializable {

    private static final long serialVersionUID = -2235444619719080283L;

    public String sessionkey;
    public long meiid;
    public String message;
    /**
     * The default of 0 is sent as is when time is never set.
     */
    public long time;
    /**
     * Defaults to 500 and is passed through unchecked, so 0 or a negative value goes out
     * unchanged.
     */
    public long querynumber = 500;
    private short subversion = 0x0000;
    public int code;

    public int group_type;
    public List<GroupBean> group_list;

    public Cloud618Entity() {
        super(618);
        mEncryptType = 2;
        this.sessionkey = SessionManager.getInstance().getSessionKey();
    }

    @Override
    public String onEncode() {
        JSONObject object = new JSONObject();
        // time, group_type and querynumber are primitives, so their keys are always present; only
        // a null sessionkey drops a key.
        try {
            object.put("subversion", this.getSubversion());
            object.put("function", this.getFunction());
            object.put("sessionkey", sessionkey);
            object.put("meiid", meiid);
            object.put("time", time);
            object.put("group_type", group_type);
            object.put("querynumber", querynumber);
        } catch (JSONException e) {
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
        if (req instanceof Cloud618Entity == false) {
            return;
        }
        Cloud618Entity bean = (Cloud618Entity) req;
        this.sessionkey = bean.sessionkey;
        this.meiid = bean.meiid;
        this.time = bean.time;
        // querynumber is copied as well, so a copy from an untouched source sends 500, not the
        // copy's own value.
        this.querynumber = bean.querynumber;
        this.group_type = bean.group_type;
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
     * The cast keeps the low 16 bits, so 65537 becomes 1.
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
