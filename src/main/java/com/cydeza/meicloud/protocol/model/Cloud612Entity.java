/*
 * Builds the request for function 612 for a meiid's friend list, sending a time value and a query
 * count, and holds the reply code, message and friend_list. The session key comes from
 * SessionManager at construction, and the encryption type is set to 2. copyReqParam copies session
 * key and meiid from another Cloud612Entity, while time and querynumber keep this object's own
 * values.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.bean.FriendBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud612Entity extends AProtocol implements Serializable {
	private static final long serialVersionUID = -2235444619719080283L;

	/* request */
	private short subversion = 0;
	public String sessionkey=SessionManager.getInstance().getSessionKey();
	public long meiid;
	/**
	 * time is a long sent as a JSON number, and it defaults to 0.
	 */
	public long time;
	/**
	 * Defaults to 500, so onEncode sends 500 unless a caller changes it.
	 */
	public int querynumber = 500;

	/* response */
	public int code;
	public String message;
	public List<FriendBean> friend_list;

	public Cloud612Entity() {
		super(612);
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
			jSonObj.put("time", this.time);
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
	 * Narrows to a short, so 100000 is stored as -31072.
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
		if (!(p instanceof Cloud612Entity)) {
			return;
		}
		Cloud612Entity protocol = (Cloud612Entity) p;
		this.sessionkey = protocol.sessionkey;
		this.meiid = protocol.meiid;
	}
}
