/*
 * Builds the request for function 602, a paged query by meiid and password using offset and
 * querynumber, and holds the reply code, message and invited list. Subversion and function reach
 * the JSON through getters, and the subversion setter narrows its int argument to a short.
 * copyReqParam copies only meiid, password, offset and querynumber from another Cloud602Entity,
 * after the base class has handled the source.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.bean.MemberInvitedBean;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud602Entity extends AProtocol implements Serializable {
	private static final long serialVersionUID = -2235444619719080283L;

	/* request */
	private short subversion = 0;
	public long meiid;
	public String password;
	/**
	 * offset and querynumber default to 0 and are sent as given, with no range check in this
	 * class.
	 */
	public int offset;
	public int querynumber;

	/* response */
	private int code;
	public List<MemberInvitedBean> invited_list;
	private String message;

	public Cloud602Entity() {
		super(602);
	}

	@Override
	public String onEncode() {
		JSONObject jSonObj = new JSONObject();
		try {
			jSonObj.put("subversion", this.getSubversion());
			jSonObj.put("function", this.getFunction());
			jSonObj.put("meiid", this.meiid);
			jSonObj.put("password", this.password);
			jSonObj.put("offset", this.offset);
			jSonObj.put("querynumber", this.querynumber);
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
	 * An argument outside -32768..32767 wraps, so 32768 is stored as -32768.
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
		if (!(p instanceof Cloud602Entity)) {
			return;
		}
		Cloud602Entity protocol = (Cloud602Entity) p;
		this.meiid = protocol.meiid;
		this.password = protocol.password;
		this.offset = protocol.offset;
		this.querynumber = protocol.querynumber;
	}
}
