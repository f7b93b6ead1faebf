/*
 * Builds the request for function 603 with session key, meiid, password, an invite id and an
 * action kind, and keeps the reply code and message behind getters and setters. onEncode writes
 * subversion and function through their getters and sends those five fields. yunbang_sn is held
 * and copied by copyReqParam but is not part of the JSON.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud603Entity extends AProtocol implements Serializable {
	private static final long serialVersionUID = -2235444619719080283L;

	/* request */
	private short subversion = 0;
	public String sessionkey;
	public long meiid;
	public String password;
	public long invite_id;
	/**
	 * action_kind is sent as a plain int, and this class assigns no meaning to its values.
	 */
	public int action_kind;
	public String yunbang_sn;

	/* response */
	private int code;
	private String message;

	public Cloud603Entity() {
		super(603);
	}

	@Override
	public String onEncode() {
		JSONObject jSonObj = new JSONObject();
		try {
			jSonObj.put("subversion", this.getSubversion());
			jSonObj.put("function", this.getFunction());
			jSonObj.put("sessionkey", this.sessionkey);
			jSonObj.put("meiid", this.meiid);
			jSonObj.put("password", this.password);
			jSonObj.put("invite_id", this.invite_id);
			jSonObj.put("action_kind", this.action_kind);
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
	 * Narrowing cast: 65535 is stored as -1, since only the low 16 bits remain.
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
		if (!(p instanceof Cloud603Entity)) {
			return;
		}
		Cloud603Entity protocol = (Cloud603Entity) p;
		this.sessionkey = protocol.sessionkey;
		this.meiid = protocol.meiid;
		this.password = protocol.password;
		this.invite_id = protocol.invite_id;
		this.action_kind = protocol.action_kind;
		this.yunbang_sn = protocol.yunbang_sn;
	}
}
