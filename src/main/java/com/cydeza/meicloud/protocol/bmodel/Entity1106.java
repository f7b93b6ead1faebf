/*
 * Encodes the device login request for protocol 1106 from the account fields and client details.
 * It decodes the reply into the session key and the device's name, model and system version. No
 * session key goes out in the request; it is only read from the reply. Two requests count as equal
 * when they name the same device serial and handler, whatever their account fields.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录设备接口<br/>
 * 【协议号】<br/>
 * 1106<br/>
 * <br/>
 *
 * 【作用】<br/>
 * 用户登录设备，获取设备会话sessionkey及设备信息<br/>
 */
public class Entity1106 extends EntityImpl implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Entity1106";

	private long meiid; // 用户id
	private String userid; // 账号
	private String username; // 昵称
	private String password; // 密码（已编码）
	private int accounttype; // 账号类型
	private int devicetype; // 客户端设备类型
	private String deviceid; // 客户端设备id
	public String clientversion; // 客户端版本
	/**
	 * -999 remains when no reply has been decoded or the reply carried no readable code.
	 */
	public int code = -999; // 错误码
	public String message; // 服务端信息
	public String sessionkey; // 设备会话
	private String mainsn_name; // 设备名称
	private String mainsn_type; // 设备型号
	private String meios_version; // 设备系统版本名
	public int meios_inversion; // 设备系统版本号

	public Entity1106() {
		super(1106, 0);
	}

	@Override
	public String onEncode() {
		JSONObject json = new JSONObject();
		try {
			json.put("meiid", meiid);
			json.put("userid", userid);
			json.put("username", username);
			json.put("password", password);
			json.put("accounttype", accounttype);
			json.put("devicetype", devicetype);
			json.put("deviceid", deviceid);
			// A null string given to put drops the key, so an unset userid, username, password,
			// deviceid or clientversion is left out of the request.
			json.put("clientversion", clientversion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void onDecode(String content) {
		try {
			JSONObject json = new JSONObject(content);
			code = json.getInt("code");
			message = json.optString("message");
			// Missing reply fields become empty strings, and a missing meios_inversion becomes 0.
			// Only a missing or non-integer code counts as a parse failure, and then none of the
			// later fields are read.
			sessionkey = json.optString("sessionkey");
			mainsn_name = json.optString("mainsn_name");
			mainsn_type = json.optString("mainsn_type");
			meios_version = json.optString("meios_version");
			meios_inversion = json.optInt("meios_inversion");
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

	public long getMeiid() {
		return meiid;
	}

	public void setMeiid(long meiid) {
		this.meiid = meiid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAccounttype(int accounttype) {
		this.accounttype = accounttype;
	}

	public void setDevicetype(int devicetype) {
		this.devicetype = devicetype;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getMainsn_name() {
		return mainsn_name;
	}

	public String getMainsn_type() {
		return mainsn_type;
	}

	public String getMeios_version() {
		return meios_version;
	}

	public int getMeios_inversion() {
		return meios_inversion;
	}

	/**
	 * 同一设备、同一handler的登录请求视为同一请求
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Entity1106 other = (Entity1106) obj;
		// A request with no device serial equals nothing but itself. Two logins by different users
		// to the same device and handler compare equal.
		return getDeviceSn() != null && getDeviceSn().equals(other.getDeviceSn())
				&& getHandler() == other.getHandler();
	}
}
