/*
 * Builds the JSON request body for protocol 617, which sends the session key, meiid and group_id
 * plus a "meiid_list" array holding one {"member_meiid": ...} object for each element of
 * req_member_list. The encoded shape matches 616; this class differs in its protocol number and in
 * typing the list exactly as List<UserDetailBean>. copyReqParam shares the list reference with the
 * copy, so later edits to the list affect both.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：提交群成员列表 617
 */
public class Cloud617Entity extends AProtocol implements Serializable {

    private static final long serialVersionUID = -2235444619719080283L;

    public String sessionkey;
    public long meiid;
    public String message;

    public String group_id;
    private short subversion = 0x0000;
    public int code;

    /**
     * Unlike a wildcard list, this type lets callers add UserDetailBean entries through the field
     * itself.
     */
    public List<UserDetailBean> req_member_list;

    /**
     * The session key is read once here and is not refreshed automatically.
     */
    public Cloud617Entity() {
        super(617);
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
            object.put("group_id", group_id);
            // When the list is null or has no entries, no "meiid_list" key is written; otherwise
            // each element adds one object in list order, so [a, a] sends two identical entries.
            if (req_member_list != null && req_member_list.size() > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < req_member_list.size(); i++) {
                    UserDetailBean bean = req_member_list.get(i);
                    JSONObject meiidObject = new JSONObject();
                    meiidObject.put("member_meiid", bean.meiid);
                    array.put(meiidObject);
                }
                object.put("meiid_list", array);
            }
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
        if (req instanceof Cloud617Entity == false) {
            return;
        }
        Cloud617Entity bean = (Cloud617Entity) req;
        this.sessionkey = bean.sessionkey;
        this.meiid = bean.meiid;
        this.group_id = bean.group_id;
        // This assigns the reference, not a copy of the list.
        this.req_member_list = bean.req_member_list;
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
     * Values above 16 bits are truncated: 0x10002 is stored as 2.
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
