/*
 * Builds the request for function 500: session key, meiid, total amount, payment platform and
 * payment manner, turned into JSON by onEncode. The reply's code, order id and message are held as
 * fields. The constructor sets the inherited encryption type to 2, and copyReqParam copies every
 * request field, including function and subversion, from another Cloud500Entity.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud500Entity extends AProtocol implements Serializable {
	private static final String TAG = "Cloud500Entity";
	private static final long serialVersionUID = 3485898560842288162L;

	/* request */
	private int subversion = 0;
	public String sessionkey;
	public long meiid;
	/**
	 * The amount is a String and is sent as a JSON string, not a number, so its format is whatever
	 * the caller puts here.
	 */
	public String total_amount;
	public String pay_plateform;
	public String pay_manner;

	/* response */
	public int code = -999;
	public String order_id;
	public String message;

	public Cloud500Entity() {
		super(500);
		mEncryptType = 2;
	}

	@Override
	public String onEncode() {
		JSONObject jSonObj = new JSONObject();
		try {
			jSonObj.put("subversion", this.subversion);
			jSonObj.put("function", this.function);
			jSonObj.put("sessionkey", this.sessionkey);
			jSonObj.put("meiid", this.meiid);
			jSonObj.put("total_amount", this.total_amount);
			jSonObj.put("pay_plateform", this.pay_plateform);
			jSonObj.put("pay_manner", this.pay_manner);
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
		if (!(p instanceof Cloud500Entity)) {
			return;
		}
		Cloud500Entity protocol = (Cloud500Entity) p;
		this.function = protocol.function;
		this.subversion = protocol.subversion;
		this.sessionkey = protocol.sessionkey;
		this.meiid = protocol.meiid;
		this.total_amount = protocol.total_amount;
		this.pay_plateform = protocol.pay_plateform;
		this.pay_manner = protocol.pay_manner;
	}
}
