/*
 * Builds the JSON request for protocol number 627, carrying subversion, function, the session key
 * read at construction and meiid. The constructor fixes the number and encryption type 2.
 * copyReqParam carries sessionkey and meiid across to another instance of this class.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud627Entity extends AProtocol implements Serializable {

    private short subversion = 0;
    public String sessionkey;

    public long meiid;

    public int code;
    public String message;

    /**
     * Nothing in this class encodes or sets enable.
     */
    public int enable;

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

    public Cloud627Entity() {
        super(627);
        mEncryptType = 2;
        // Read once at construction, so later session changes are not picked up here.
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
        } catch (JSONException e) {
            // The JSON built before the exception is still returned.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    @Override
    public void copyReqParam(AProtocol src) {
        // Base fields are copied first. A null or foreign source stops after that step.
        super.copyReqParam(src);
        if (src == null)
            return;
        if (!(src instanceof Cloud627Entity))
            return;
        Cloud627Entity tmp = (Cloud627Entity) src;
        this.sessionkey = tmp.sessionkey;
        this.meiid = tmp.meiid;
    }

}
