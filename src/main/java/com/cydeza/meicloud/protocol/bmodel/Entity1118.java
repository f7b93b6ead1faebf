/*
 * Request for protocol 1118 that looks up a group by group_id. onEncode sends the user id, session
 * key, password and group_id as JSON. onDecode reads code and message and, only when code is 0,
 * fills mGroupBean with the group's details. On a parse error the exception is logged and any
 * fields already set remain. Two requests are the same one when getDeviceSn gives equal non-null
 * values.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询群设备信息接口<br/>
 * 【协议号】<br/>
 * 1118<br/>
 * <br/>
 * 
 * 【作用】<br/>
 * 用户查询群设备信息<br/>
 */
public class Entity1118 extends EntityImpl implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "Entity1118";

	public long meiid; // 用户id
	public String password; // 密码认证
	public String group_id; // 群ID
	public int code = -999; // 错误码
	public String message; // 服务端信息
	public String mDefaultName;
	public GroupBean mGroupBean;// 群对象
	/**
	 * 发送请求对象
	 */
	public Entity1118() {
		super(1118, 0);
	}

	@Override
	public String onEncode() {
		JSONObject json = new JSONObject();
		try {
			// meiid 和 sessionkey 是必须添加的
			json.put("meiid", meiid); // 用户id
			json.put("sessionkey", getNormalSessionKey());
			json.put("meiid", meiid); // 用户id
			json.put("password", password); // 密码认证
			json.put("group_id", group_id); // 群ID
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void onDecode(String content) {
		try {
			JSONObject json = new JSONObject(content);
			// A reply without code leaves code at -999 and mGroupBean null.
			code = json.getInt("code");
			message = json.getString("message"); // 服务端错误信息

			// 如果成功才去解析组的信息
			if (code == 0) {
				// Unlike Entity1117, create_time and group_type are not set here, so they keep
				// whatever values a new GroupBean starts with.
				mGroupBean = new GroupBean();
				mGroupBean.group_id = json.getString("group_id"); // 群id
				mGroupBean.master_meiid = json.getLong("master_meiid"); // 群主meiid
				mGroupBean.group_name = json.getString("group_name"); // 群名称
				mGroupBean.faceurl = json.getString("faceurl"); // 组群头像
				mGroupBean.device_sn = json.getString("device_sn"); // 群设备sn
				mGroupBean.role_number = json.getInt("role_number"); // 群成员角色数
				mGroupBean.update_time = json.getLong("update_time"); // 群更新时间
				mGroupBean.is_available = json.getInt("is_available"); // 是否可用
			}

		} catch (Exception e) {
			Logger.error(TAG, "\u89e3\u6790\u6570\u636e\u53d1\u751f\u4e86\u5f02\u5e38", e);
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
		Entity1118 other = (Entity1118) obj;
		// 设备sn相同即视为同一个请求
		if (getDeviceSn() != null) {
			if (getDeviceSn().equals(other.getDeviceSn()))
				return true;
		}
		return false;
	}

	@Override
	public void getDatabaseData() {

	}
}
