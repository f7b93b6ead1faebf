/*
 * Builds the request for function 601 from a master meiid and password, a device id, an invited
 * meiid and extra info, and keeps the reply code and message behind getters and setters. onEncode
 * reads subversion and function through their getters, so the JSON shows what those setters last
 * stored. copyReqParam copies function, subversion and the five encoded fields from another
 * Cloud601Entity.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud601Entity extends AProtocol implements Serializable {
	private static final long serialVersionUID = -5241797995421066669L;

	/* request */
	private short subversion = 0;
	public long master_meiid;
	public String master_password;
	public String deviceid;
	public long meiid_invited;
	public String subjoin_info;
	public String invitation_msg;

	/* response */
	private int code;
	private String message;

	public Cloud601Entity() {
		super(601);
	}

	@Override
	public String onEncode() {
		JSONObject jSonObj = new JSONObject();
		try {
			jSonObj.put("subversion", this.getSubversion());
			jSonObj.put("function", this.getFunction());
			jSonObj.put("master_meiid", this.master_meiid);
			jSonObj.put("master_password", this.master_password);
			jSonObj.put("deviceid", this.deviceid);
			jSonObj.put("meiid_invited", this.meiid_invited);
			jSonObj.put("subjoin_info", this.subjoin_info);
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
	 * The cast keeps only the low 16 bits: 70000 becomes 4464, and 40000 becomes -25536.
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
		if (!(p instanceof Cloud601Entity)) {
			return;
		}
		Cloud601Entity protocol = (Cloud601Entity) p;
		this.function = protocol.function;
		this.subversion = protocol.subversion;
		this.master_meiid = protocol.master_meiid;
		this.master_password = protocol.master_password;
		this.deviceid = protocol.deviceid;
		this.meiid_invited = protocol.meiid_invited;
		this.subjoin_info = protocol.subjoin_info;
	}
}
