/*
 * Holds the request and reply fields for protocol function 101. The constructor passes 101 to
 * AProtocol, and onEncode writes only the request fields into a JSON string. The reply fields are
 * reached through their setters and getters. copyReqParam copies the request side of another
 * Cloud101Entity and leaves the reply fields untouched.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud101Entity extends AProtocol implements Serializable {
    private static final long serialVersionUID = -5529343232328461084L;
    private short subversion = 0;
    private String userid;
    private String password;
    private String username;
    private String vcode;
    private short accounttype;
    
    /**
     * Reply fields: onEncode does not write them and copyReqParam does not copy them.
     */
    private int code;
    private String message;
    private String sessionkey;
    private long meiid;
    public Cloud101Entity() {
        super(101);
    }

    /**
     * Builds a new JSONObject on each call. The short subversion and accounttype are widened to
     * int for put, so they are written as numbers. If put throws a JSONException, it is printed
     * and the keys after the failing one are left out.
     */
    @Override
    public String onEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("function", getFunction());
            jo.put("subversion", getSubversion());
            jo.put("userid", getUserid());
            jo.put("password", getPassword());
            jo.put("username", getUsername());
            jo.put("vcode", getVcode());
            jo.put("accounttype", getAccounttype());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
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
     * The cast keeps only the low 16 bits, so 70000 becomes 4464, since 70000 - 65536 = 4464.
     */
    public void setSubversion(int subversion) {
        this.subversion = (short) subversion;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getVcode() {
        return vcode;
    }

    public void setVcode(String vcode) {
        this.vcode = vcode;
    }

    public short getAccounttype() {
        return accounttype;
    }

    public void setAccounttype(short accounttype) {
        this.accounttype = accounttype;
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

    public String getSessionkey() {
        return sessionkey;
    }

    public void setSessionkey(String sessionkey) {
        this.sessionkey = sessionkey;
    }

    public long getMeiid() {
        return meiid;
    }

    public void setMeiid(long meiid) {
        this.meiid = meiid;
    }

	/**
	 * The superclass copy runs first. The method then returns early for null or for a different
	 * type, so in those cases only the superclass part is copied.
	 */
	@Override
	public void copyReqParam(AProtocol src) {
		super.copyReqParam(src);
		if (src == null) {
			return;
		}
		if (! (src instanceof Cloud101Entity)){
			return;
		}
		Cloud101Entity _src = (Cloud101Entity)src;
		function = _src.function;
		subversion = _src.subversion;
		userid = _src.userid;
		password = _src.password;
		username = _src.username;
		vcode = _src.vcode;
		accounttype = _src.accounttype;
	}
    
}
