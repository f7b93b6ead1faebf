/*
 * Request for protocol 1114 at priority 97. onEncode packs meiid, the session key, password,
 * member_meiid and operate_cmd into JSON, and onDecode fills code and message from the JSON reply.
 * code starts at -999 and keeps that value until a reply is parsed or setCode is called. equals
 * decides when two requests count as the same one.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群信息修改接口<br/>
 * 【协议号】<br/>
 * 1114<br/>
 * <br/>
 * 
 * 【作用】<br/>
 * 用户修改群信息<br/>
 * <br/>
 * 
 * 【优先级】97
 */
public class Entity1114 extends EntityImpl implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Entity1114";

	public long meiid; // 用户id
	public String password; // 密码认证
	public long member_meiid; // 群成员id
	public int operate_cmd; // 操作命令
	public int code = -999; // 错误码
	public String message; // 服务端信息

	/**
	 * 发送请求对象
	 */
	public Entity1114() {
		super(1114, 0);
		setPriority(97);
	}

	@Override
	public String onEncode() {
		JSONObject json = new JSONObject();
		try {
			// meiid 和 sessionkey 是必须添加的
			json.put("meiid", meiid); // 用户id
			json.put("sessionkey", getNormalSessionKey());
			json.put("password", password); // 密码认证
			json.put("member_meiid", member_meiid); // 群成员id
			json.put("operate_cmd", operate_cmd); // 操作命令
		} catch (JSONException e) {
			// A failing put leaves the keys added so far, and that partial JSON is still returned.
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void onDecode(String content) {
		try {
			JSONObject json = new JSONObject(content);
			// If the reply lacks message, code is already updated while message keeps its old
			// value. Parse errors are only logged, never thrown.
			code = json.getInt("code");
			message = json.getString("message");
		} catch (Exception e) {
			Logger.error(TAG, "\u89e3\u6790\u6570\u636e\u53d1\u751f\u4e86\u5f02\u5e38", e);
		}
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * 判断两个请求类是否相等
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Entity1114 other = (Entity1114) obj;
		// Handlers are compared by reference. meiid is never compared, so requests that differ
		// only in meiid are equal.
		if (getHandler() != other.getHandler())
			return false;
		// With a null password this object is equal only to itself, because the identity check
		// above is then the only way to return true.
		if (password != null) {
			// 如果密码不相同，则请求的参数不相同
			if (!password.equals(other.password))
				return false;
		} else
			return false;
		
		if (member_meiid != other.member_meiid) {
			return false;
		}
		if (operate_cmd != other.operate_cmd) {
			return false;
		}
		// 其它参数都不区分，可以确定是同一个请求，不需要判断equals的对象
		return true;
	}

	@Override
	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public void getDatabaseData() {
	}

	@Override
	public long getTimeout() {
		// Fixed at 20 * 1000 = 20000 for this request type.
		return 20 * 1000;
	}

}
