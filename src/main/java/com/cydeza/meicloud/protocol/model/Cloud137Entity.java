/*
 * Builds the request for function 137 with session key, meiid, yunbangsn and score_flag, and keeps
 * the reply code and message. The constructor sets the inherited encryption type to 2. onEncode
 * returns the full JSON while logging a copy without the session key.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud137Entity extends AProtocol implements Serializable {
	private static final String TAG = "Cloud137Entity";

	private static final long serialVersionUID = 3485898560842288162L;

	/* request */
	private int subversion = 0;
	public String sessionkey;
	public long meiid;
	public String yunbangsn;
	public int score_flag;

	/* response */
	public int code = -999;
	public String message;

	public Cloud137Entity() {
		super(137);
		// Assigned after super(137), so any value the base constructor gives mEncryptType is
		// replaced.
		mEncryptType=2;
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
			jSonObj.put("score_flag", this.score_flag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Serialized before the removal below, so the session key stays in the returned string and
		// is only left out of the log.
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
		if (!(p instanceof Cloud137Entity)) {
			return;
		}
		Cloud137Entity protocol = (Cloud137Entity) p;
		this.sessionkey = protocol.sessionkey;
		this.meiid = protocol.meiid;
		this.yunbangsn = protocol.yunbangsn;
		this.score_flag = protocol.score_flag;
	}
}
