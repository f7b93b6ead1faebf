/*
 * Builds the request for function 501, sending session key, meiid and an order id as JSON, and
 * holds the reply code, message and is_pay value. copyReqParam copies function, subversion and the
 * three request fields from another Cloud501Entity.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud501Entity extends AProtocol implements Serializable {
	private static final long serialVersionUID = 3485898560842288162L;

	/* request */
	private int subversion = 0;
	public String sessionkey;
	public long meiid;
	/**
	 * Sent as a JSON string. When it is null, put drops the key, so the request goes out without
	 * order_id.
	 */
	public String order_id;

	/* response */
	public int code = -999;
	public String message;
	/**
	 * is_pay is kept as a String, not a boolean or number.
	 */
	public String is_pay;

	public Cloud501Entity() {
		super(501);
	}

	@Override
	public String onEncode() {
		JSONObject jSonObj = new JSONObject();
		try {
			jSonObj.put("subversion", this.subversion);
			jSonObj.put("function", this.function);
			jSonObj.put("sessionkey", this.sessionkey);
			jSonObj.put("meiid", this.meiid);
			jSonObj.put("order_id", this.order_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strCMD = jSonObj.toString();
		return strCMD;
	}

	@Override
	public void copyReqParam(AProtocol p) {
		super.copyReqParam(p);
		if (null == p) {
			return;
		}
		if (!(p instanceof Cloud501Entity)) {
			return;
		}
		Cloud501Entity protocol = (Cloud501Entity) p;
		this.function = protocol.function;
		this.subversion = protocol.subversion;
		this.sessionkey = protocol.sessionkey;
		this.meiid = protocol.meiid;
		this.order_id = protocol.order_id;
	}
}
