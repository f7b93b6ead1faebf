/*
 * Serializes a reset-password request as JSON: a function number, a subversion of 0, the account
 * and its type, the new password and the verification code. Nothing in the class reads a reply,
 * and code and message are never assigned within it.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request entity for protocol function 110 (reset password): the account and its type, the new
 * encoded password and the verification code.
 */
public class Cloud110Entity extends AProtocol implements Serializable {

    private static final long serialVersionUID = 1L;

    public Cloud110Entity() {
        super(110);
    }

    private short subversion = 0;
    private String userid;
    /**
     * Sent as a JSON number; left unset, it goes out as 0.
     */
    private short accounttype;
    private String password;
    private String vcode;
    private int code;
    private String message;

    @Override
    protected String onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("function", function);
            json.put("subversion", subversion);
            json.put("userid", userid);
            json.put("accounttype", accounttype);
            // Null values are dropped by put, so an unset password or vcode is missing from the
            // request rather than sent as null.
            json.put("password", password);
            json.put("vcode", vcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setAccounttype(short accounttype) {
        this.accounttype = accounttype;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVcode(String vcode) {
        this.vcode = vcode;
    }

    /**
     * Never assigned in this class, so it returns 0, and getMessage returns null.
     */
    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
