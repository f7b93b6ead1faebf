/*
 * Builds the JSON request for protocol 1101, which unbinds a device, from the user id, the base
 * class's session key and the password. It reads the reply's code and message back into public
 * fields. Callers set meiid and password before encoding and read getCode after decoding.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解绑设备接口<br/>
 * 【协议号】<br/>
 * 1101<br/>
 * <br/>
 *
 * 【作用】<br/>
 * 用户凭密码解除与设备的绑定<br/>
 */
public class Base1101Entity extends EntityImpl implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Base1101Entity";

	private long meiid; // 用户id
	private String password; // 密码认证
	/**
	 * -999 stays in place when no reply has been decoded or its code could not be read.
	 */
	public int code = -999; // 错误码
	public String message; // 服务端信息

	public Base1101Entity() {
		super(1101, 0);
	}

	@Override
	public String onEncode() {
		JSONObject json = new JSONObject();
		try {
			json.put("meiid", meiid);
			json.put("sessionkey", getNormalSessionKey());
			json.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void onDecode(String content) {
		try {
			JSONObject json = new JSONObject(content);
			// getInt throws when code is missing, which skips reading the message too. A missing
			// message becomes an empty string through optString.
			code = json.getInt("code");
			message = json.optString("message");
		} catch (Exception e) {
			Logger.error(TAG, "解析数据发生了异常", e);
		}
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMeiid(long meiid) {
		this.meiid = meiid;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
