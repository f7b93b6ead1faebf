/*
 * Builds the JSON request body for protocol 624, which asks for the members of group_id. Only
 * sessionkey, meiid, group_id, subversion and function are encoded. userlist, code and message are
 * not written or copied by this class.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.bean.GroupMemberBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：获取群成员列表 624
 */
public class Cloud624Entity extends AProtocol implements Serializable {

    private static final long serialVersionUID = -2235444619719080283L;

    public String sessionkey;
    public long meiid;
    public String message;

    public String group_id;
    private short subversion = 0x0000;
    public int code;
    /**
     * onEncode and copyReqParam never touch this field, so it keeps whatever is assigned to it
     * elsewhere.
     */
    public List<GroupMemberBean> userlist;

    /**
     * The session key is read once, when the object is built.
     */
    public Cloud624Entity() {
        super(624);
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
            // A null group_id is omitted by org.json, so the request is still sent, just without a
            // group.
            object.put("group_id", group_id);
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
        if (req instanceof Cloud624Entity == false) {
            return;
        }
        Cloud624Entity bean = (Cloud624Entity) req;
        this.sessionkey = bean.sessionkey;
        this.meiid = bean.meiid;
        // Only the three request fields are copied; userlist on this instance is left as it was.
        this.group_id = bean.group_id;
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
     * The cast keeps 16 bits, so 0x10001 becomes 1.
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
