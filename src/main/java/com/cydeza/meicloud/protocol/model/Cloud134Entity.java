/*
 * Builds the request for function 134 from a user id, password, main serial and invitation code.
 * It holds the reply's code, message, meiid, master user id and is_master flag. onEncode returns
 * the full JSON and logs a copy without the password, and copyReqParam copies the request fields
 * from another Cloud134Entity.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud134Entity extends AProtocol implements Serializable {
	private static final String TAG = "Cloud134Entity";

	private static final long serialVersionUID = 3485898560842288162L;

	/* request */
	private int subversion = 0;
	public String userid;
	public String password;
	public String mainsn;
	public String invitation_code;

	/* response */
	public int code = -999;
	public String message;
	public long meiid;
	public String master_userid;
	public int is_master;

	public Cloud134Entity() {
		super(134);
	}

	@Override
	public String onEncode() {
		JSONObject jSonObj = new JSONObject();
		try {
			jSonObj.put("subversion", this.subversion);
			jSonObj.put("function", this.function);
			jSonObj.put("userid", this.userid);
			jSonObj.put("password", this.password);
			jSonObj.put("mainsn", this.mainsn);
			jSonObj.put("invitation_code", this.invitation_code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The string is taken before the password is removed, so the returned request keeps it.
		// Moving the removal above this line would send the request without a password.
		String strCMD = jSonObj.toString();
		// keep the password out of the log
		jSonObj.remove("password");
		Logger.debug(TAG, "请求参数为：" + jSonObj.toString());
		return strCMD;
	}

	@Override
	public void copyReqParam(AProtocol p) {
		super.copyReqParam(p);
		if (null == p) {
			return;
		}
		if (!(p instanceof Cloud134Entity)) {
			return;
		}
		Cloud134Entity protocol = (Cloud134Entity) p;
		this.function = protocol.function;
		this.subversion = protocol.subversion;
		this.userid = protocol.userid;
		this.password = protocol.password;
		this.mainsn = protocol.mainsn;
		this.invitation_code = protocol.invitation_code;
	}
}
