/*
 * Builds the request for function 138 with session key, meiid and yunbangsn, and receives code,
 * message, score_flag and can_score_switch. onEncode returns the full JSON and logs it without the
 * session key. copyReqParam copies function, subversion and the three request fields from another
 * Cloud138Entity.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud138Entity extends AProtocol implements Serializable {
	private static final String TAG = "Cloud138Entity";

	private static final long serialVersionUID = 3485898560842288162L;

	/* request */
	private int subversion = 0;
	public String sessionkey;
	public long meiid;
	public String yunbangsn;


	/* response */
	public int code = -999;
	public String message;
	/**
	 * Unlike in function 137, score_flag here is only a reply field, and onEncode does not send
	 * it.
	 */
	public int score_flag;
	public int can_score_switch;//返回是否可以打开得分功能

	public Cloud138Entity() {
		super(138);
	}

	@Override
	public String onEncode() {
		JSONObject jSonObj = new JSONObject();
		try {
			jSonObj.put("subversion", this.subversion);
			jSonObj.put("function", this.function);
			jSonObj.put("sessionkey", this.sessionkey);
			jSonObj.put("meiid", this.meiid);
			jSonObj.put("yunbangsn", this.yunbangsn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Taken before sessionkey is removed, so only the logged text lacks it.
		String strCMD = jSonObj.toString();
		// keep the session key out of the log
		jSonObj.remove("sessionkey");
		Logger.debug(TAG, "请求参数为：" + jSonObj.toString());
		return strCMD;
	}

	@Override
	public void copyReqParam(AProtocol p) {
		super.copyReqParam(p);
		if (null == p) {
			return;
		}
		if (!(p instanceof Cloud138Entity)) {
			return;
		}
		Cloud138Entity protocol = (Cloud138Entity) p;
		this.function = protocol.function;
		this.subversion = protocol.subversion;
		this.sessionkey = protocol.sessionkey;
		this.meiid = protocol.meiid;
		this.yunbangsn = protocol.yunbangsn;
	}
}
