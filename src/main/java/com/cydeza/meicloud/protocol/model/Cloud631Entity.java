/*
 * Builds the JSON request for protocol number 631 with the same payload as the 628 request:
 * session key, meiid, password and new_account_number plus subversion and function. The
 * constructor fixes the number, sets encryption type 2 and reads the session key once. Callers
 * fill the public fields before onEncode. copyReqParam carries sessionkey, meiid and password into
 * another instance of this class.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改数据中心协议
 */
public class Cloud631Entity extends AProtocol implements Serializable {

    private short subversion = 0;
    public String sessionkey;

    public long meiid;
    /**
     * A null value leaves its key out of the JSON, since org.json's put removes a key when given
     * null.
     */
    public String password;
    public String new_account_number;

    public int code;
    public String message;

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
        // The int is narrowed to a short, so values above 32767 wrap around.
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

    public Cloud631Entity() {
        super(631);
        mEncryptType = 2;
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
            jsonObject.put("password", password);
            jsonObject.put("new_account_number", new_account_number);
        } catch (JSONException e) {
            // The JSON built before the exception is still returned.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void copyReqParam(AProtocol src) {
        // The base copy runs first. A null or different source stops right after it.
        super.copyReqParam(src);
        if (src == null)
            return;
        if (!(src instanceof Cloud631Entity))
            return;
        Cloud631Entity tmp = (Cloud631Entity) src;
        this.sessionkey = tmp.sessionkey;
        this.meiid = tmp.meiid;
        // new_account_number is not among the copied fields, so the target keeps its own value.
        this.password = tmp.password;
    }

}
