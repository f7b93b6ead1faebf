/*
 * Request for protocol 1115 at priority 80. It sends the user id, session key, password and new
 * device_name as JSON, and reads code and message from the JSON reply. code is -999 until a reply
 * is parsed or setCode is called. Two requests are treated as the same when their device names and
 * handlers match.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备名称修改接口 <br/>
 * 【协议号】<br/>
 * 1115<br/>
 * <br/>
 * 
 * 【作用】<br/>
 * 用户修改设备名称 <br/>
 * <br/>
 * 
 * 【优先级】80
 */
public class Entity1115 extends EntityImpl implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Entity1115";

	public long meiid; // 用户id
	public String password; // 密码认证
	public String device_name; // 设备名称
	public int code = -999; // 错误码
	public String message; // 服务端错误信息

	/**
	 * 发送请求对象
	 */
	public Entity1115() {
		super(1115, 0);
		setPriority(80);
	}

	@Override
	public String onEncode() {
		JSONObject json = new JSONObject();
		try {
			// meiid 和 sessionkey 是必须添加的
			json.put("meiid", meiid); // 用户id
			json.put("sessionkey", getNormalSessionKey());
			json.put("password", password); // 密码认证
			json.put("device_name", device_name); // 设备名称
		} catch (JSONException e) {
			// Keys put before the failure stay in the JSON that is returned.
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void onDecode(String content) {
		try {
			JSONObject json = new JSONObject(content);
			// Parse errors are logged, not thrown; code and message keep their earlier values for
			// any key that was not read.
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

	/**
	 * 设置错误码
	 * @param code
	 */
	@Override
	public void setCode(int code){
		this.code = code;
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
		Entity1115 other = (Entity1115) obj;
		// meiid and password are never compared, so only the device name and the handler decide
		// equality.
		if (!FileUtils.isStringEqual(device_name, other.device_name)) {
			return false;
		}
		// 通用参数中，handler是区分是否为同一个类的， 所以这里直接判断通用参数的handler
		// ，如果被判定handler不相同，则直接返回false
		if (this.getHandler() != other.getHandler())
			return false;
		// 其它参数都不区分，可以确定是同一个请求，不需要判断equals的对象
		return true;
	}

	@Override
	public void getDatabaseData() {
	}
}
