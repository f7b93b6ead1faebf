/*
 * Serializes a change-password request as JSON with a function number, a subversion of 0 and three
 * caller-set strings. The class defines no decoding, and its private code and message are never
 * assigned within it. As a result, getCode and getMessage return 0 and null here.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request entity for protocol function 109 (change password): the account, its current password and
 * the new one, both encoded. Code 3001 in the reply means the current password is wrong.
 */
public class Cloud109Entity extends AProtocol implements Serializable {

    private static final long serialVersionUID = 1L;

    public Cloud109Entity() {
        super(109);
    }

    /**
     * Always 0, because no setter changes it.
     */
    private short subversion = 0;
    private String userid;
    private String password;
    private String newpassword;
    private int code;
    private String message;

    @Override
    protected String onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("function", function);
            json.put("subversion", subversion);
            // put drops a null value, so an unset userid, password or newpassword leaves its key
            // out of the request.
            json.put("userid", userid);
            json.put("password", password);
            json.put("newpassword", newpassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNewpassword(String newpassword) {
        this.newpassword = newpassword;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
