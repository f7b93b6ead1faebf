/*
 * Builds the JSON request for protocol number 626. The constructor fixes the protocol number, sets
 * encryption type 2 and reads the current session key once. Callers then set meiid and add ids
 * with addQueryUser before onEncode turns the fields into a JSON string. copyReqParam carries the
 * request fields into another instance of this class. The response fields code, message and
 * userlist are only read and written through this class's accessors.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询子用户协议
 */
public class Cloud626Entity extends AProtocol implements Serializable {

    /**
     * Stored as a short, so setSubversion narrows its int: passing 70000 stores 4464 (70000 -
     * 65536).
     */
    private short subversion = 0;
    public String sessionkey;
    public long meiid;

    public int code;
    public String message;
    public List<UserDetailBean> userlist;
    public List<Long> meiid_list;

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
        this.subversion = (short)subversion;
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

    public Cloud626Entity() {
        super(626);
        mEncryptType = 2;
        // The key is read only here, so a session change after construction is not seen unless
        // sessionkey is reassigned.
        sessionkey = SessionManager.getInstance().getSessionKey();
    }

    @Override
    public String onEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("subversion", getSubversion());
            jsonObject.put("function", getFunction());
            jsonObject.put("sessionkey", sessionkey);
            jsonObject.put("meiid", meiid);

            // A null list leaves the meiid_list key out. An empty list sends an empty array.
            if (meiid_list != null) {
                JSONArray meiidList = new JSONArray();
                for (int i = 0; i < meiid_list.size(); i++) {
                    JSONObject object = new JSONObject();
                    // Each id is wrapped in its own object, so ids 5 and 7 encode as
                    // [{"meiid":5},{"meiid":7}].
                    object.put("meiid", meiid_list.get(i));
                    meiidList.put(object);
                }
                jsonObject.put("meiid_list", meiidList);
            }
        } catch (JSONException e) {
            // After a JSONException, whatever was added before the failure is still returned as a
            // string.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void copyReqParam(AProtocol src) {
        // The base copy always runs first. A null source or another subclass stops right after it.
        super.copyReqParam(src);
        if (src == null)
            return;
        if (!(src instanceof Cloud626Entity))
            return;
        Cloud626Entity tmp = (Cloud626Entity) src;
        this.sessionkey = tmp.sessionkey;
        this.meiid = tmp.meiid;
        // This assigns the same list reference, so a later addQueryUser on either object changes
        // both.
        this.meiid_list = tmp.meiid_list;
    }

    public void addQueryUser(long meiid) {
        // An id of 0 is skipped. Duplicates are appended again, and the list is created on the
        // first real id.
        if (meiid == 0)
            return;
        if (meiid_list == null)
            meiid_list = new ArrayList<Long>();
        meiid_list.add(meiid);
    }
}
