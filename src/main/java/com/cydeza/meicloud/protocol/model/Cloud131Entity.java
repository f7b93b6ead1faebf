/*
 * Builds the request for function 131: an int searchkey, a searchvalue string and the session key,
 * turned into a JSON string by onEncode. It also holds the code, message and user list of the
 * reply. copyReqParam carries the request fields over from another instance of the same class, so
 * the copy encodes the same JSON.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud131Entity extends AProtocol implements Serializable {
	private static final String TAG = "Cloud131Entity";

	private static final long serialVersionUID = 3485898560842288162L;

	/* request */
	private int subversion = 0;
	/**
	 * Read once when the object is built, so a session key that changes afterwards reaches this
	 * request only through copyReqParam.
	 */
	private String sessionkey=SessionManager.getInstance().getSessionKey();
	public int searchkey;
	public String searchvalue;

	/* response */
	public int code = -999;
	public String message;
	public ArrayList<UserDetailBean> userlist;

	public Cloud131Entity() {
		super(131);
	}

	@Override
	public String onEncode() {
		JSONObject jSonObj = new JSONObject();
		try {
			jSonObj.put("subversion", subversion);
			jSonObj.put("function", function);
			jSonObj.put("searchkey",searchkey);
			jSonObj.put("searchvalue",searchvalue);
			jSonObj.put("sessionkey", sessionkey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strCMD = jSonObj.toString();
		return strCMD;
	}

	@Override
	public void copyReqParam(AProtocol p) {
		super.copyReqParam(p);
		// A null or differently typed source is still passed to the base class first, and then
		// every field declared here is left unchanged.
		if (p == null) {
			return;
		}
		if (!(p instanceof Cloud131Entity)) {
			return;
		}
		Cloud131Entity protocol = (Cloud131Entity) p;
		this.function = protocol.function;
		this.subversion = protocol.subversion;
		this.searchkey=protocol.searchkey;
		this.searchvalue=protocol.searchvalue;
		this.sessionkey = protocol.sessionkey;
	}
}
