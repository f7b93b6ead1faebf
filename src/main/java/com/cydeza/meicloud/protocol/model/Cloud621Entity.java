/*
 * Builds the JSON request body for protocol 621, which sends a list of user ids to look up.
 * Callers fill requestUserlist through addQueryUser, which skips empty ids and creates the list on
 * first use. onEncode then writes each id as a {"userid": ...} object under "userlist". The
 * userlist field of ContactsBean entries is neither encoded nor copied by this class.
 */
package com.cydeza.meicloud.protocol.model;

import android.text.TextUtils;

import com.cydeza.meicloud.bean.ContactsBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：查询用户 621
 */
public class Cloud621Entity extends AProtocol implements Serializable {

    public String sessionkey;
    public long meiid;
    public String message;

    public List<ContactsBean> userlist;
    /**
     * Stays null until the first non-empty id is added or a list is assigned.
     */
    public List<String> requestUserlist;

    private short subversion = 0x0000;
    public int code;

    public Cloud621Entity() {
        super(621);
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
            // Only a null list leaves the key out: an assigned empty list still sends "userlist":
            // []. Ids go out in list order, with duplicates kept.
            if (requestUserlist != null) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < requestUserlist.size(); i++) {
                    JSONObject userids = new JSONObject();
                    userids.put("userid", requestUserlist.get(i));
                    array.put(userids);
                }
                object.put("userlist", array);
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
        if (req instanceof Cloud621Entity == false) {
            return;
        }
        Cloud621Entity bean = (Cloud621Entity) req;
        this.sessionkey = bean.sessionkey;
        this.meiid = bean.meiid;
        // Shares the list reference, so a later addQueryUser on either entity changes what both
        // send.
        this.requestUserlist = bean.requestUserlist;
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

    /**
     * TextUtils.isEmpty rejects null and "" alike, so adding "7", "" and "8" leaves ["7", "8"].
     * Because the list is created only on the first accepted id, an entity with no valid ids
     * encodes without "userlist". The same id added twice is kept twice.
     */
    public void addQueryUser(String str){
        if (TextUtils.isEmpty(str)){
            return;
        }
        if (requestUserlist == null){
            requestUserlist = new ArrayList<>();
        }
        requestUserlist.add(str);
    }
}
