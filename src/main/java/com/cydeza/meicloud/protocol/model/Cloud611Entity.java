/*
 * Builds the request for function 611 with the same fields and JSON layout as function 610:
 * session key, meiid and friend meiid, plus subversion and function read through getters. It keeps
 * the reply code and message. The constructor sets the inherited encryption type to 2 after the
 * base constructor runs, and copyReqParam copies the three request fields from another
 * Cloud611Entity.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud611Entity extends AProtocol implements Serializable {
	/* request */
	private short subversion = 0;
	/**
	 * Filled from SessionManager when the object is constructed, so a later change of session key
	 * is not seen here.
	 */
	public String sessionkey=SessionManager.getInstance().getSessionKey();
	public long meiid;
	public long friend_meiid;

	/* response */
	public int code;
	public String message;

	public Cloud611Entity() {
		super(611);
		mEncryptType=2;
	}

	@Override
	public String onEncode() {
		JSONObject jSonObj = new JSONObject();
		try {
			jSonObj.put("subversion", this.getSubversion());
			jSonObj.put("function", this.getFunction());
			jSonObj.put("sessionkey", this.sessionkey);
			jSonObj.put("meiid", this.meiid);
			jSonObj.put("friend_meiid", this.friend_meiid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strCMD = jSonObj.toString();
		return strCMD;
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
	 * Values beyond the short range wrap, so 32768 becomes -32768.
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

	@Override
	public void copyReqParam(AProtocol p) {
		super.copyReqParam(p);
		if (null == p) {
			return;
		}
		if (!(p instanceof Cloud611Entity)) {
			return;
		}
		Cloud611Entity protocol = (Cloud611Entity) p;
		this.sessionkey = protocol.sessionkey;
		this.meiid = protocol.meiid;
		this.friend_meiid = protocol.friend_meiid;
	}
}
