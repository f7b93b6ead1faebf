/*
 * Request for protocol 1117 that creates a group. onEncode sends the user id, session key,
 * password, group name and type, and an optional member array as JSON. onDecode reads code and
 * message and, only when code is 0, builds mGroupBean from the reply, so mGroupBean stays null on
 * any other code. Equality rests only on the device serial from getDeviceSn, never on the request
 * fields.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建群接口<br/>
 * 【协议号】<br/>
 * 1117<br/>
 * <br/>
 * 
 * 【作用】<br/>
 * 用户创建群<br/>
 */
public class Entity1117 extends EntityImpl implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "Entity1117";

	public long meiid; // 用户id
	public String password; // 密码认证
	public String group_name; // 群名称
	public int group_type; // 组群类别
	public List<Long> member_list; // 群成员数组
	public int code = -999; // 错误码
	public String message; // 服务端信息
	public String mDefaultName;
	public GroupBean mGroupBean; //群对象

	/**
	 * 发送请求对象
	 */
	public Entity1117() {
		super(1117, 1);
	}

	@Override
	public String onEncode() {
		JSONObject json = new JSONObject();
		try {
			// meiid 和 sessionkey 是必须添加的
			json.put("meiid", meiid); // 用户id
			json.put("sessionkey", getNormalSessionKey());
			json.put("password", password); // 密码认证
			json.put("group_name", group_name); // 群名称
			json.put("group_type", group_type); // 组群类别

			// 群成员数组，每项为组成员meiid
			if (member_list != null && member_list.size() > 0) {
				JSONArray members = new JSONArray();
				for (Long member_meiid : member_list) {
					JSONObject member = new JSONObject();
					member.put("member_meiid", member_meiid); // 群成员id
					members.put(member);
				}
				json.put("member_list", members);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonContent = json.toString();
		return jsonContent;
	}

	@Override
	public void onDecode(String content) {
		// Logs the whole raw reply before parsing it.
		Logger.debug(TAG, "\u8fd4\u56de\u53c2\u6570\u4e3a:" + content);
		try {
			JSONObject json = new JSONObject(content);
			code = json.getInt("code");
			message = json.getString("message"); // 服务端错误信息

			// 如果成功才去解析组的信息
			if (code == 0) {
				// mGroupBean is assigned before its fields are read, so a missing key further down
				// leaves a partly filled bean in place, and the error is only logged.
				mGroupBean = new GroupBean();
				mGroupBean.group_id = json.getString("group_id"); // 群id
				mGroupBean.master_meiid = json.getLong("master_meiid"); // 群主meiid
				mGroupBean.group_name = json.getString("group_name"); // 群名称
				mGroupBean.faceurl = json.getString("faceurl"); // 组群头像
				mGroupBean.device_sn = json.getString("device_sn"); // 群设备sn
				mGroupBean.role_number = json.getInt("role_number"); // 群成员角色数
				mGroupBean.update_time = json.getLong("update_time"); // 群更新时间
				// create_time is not read from the reply but copied from update_time, and
				// group_type comes from this request's own field rather than from the reply.
				mGroupBean.create_time=mGroupBean.update_time;
				mGroupBean.group_type = group_type; // 群类型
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
		Entity1117 other = (Entity1117) obj;
		// 设备sn相同即视为同一个请求
		if (getDeviceSn() != null) {
			if (getDeviceSn().equals(other.getDeviceSn()))
				return true;
		}
		return false;
	}

	/**
	 * 设置错误码
	 * 
	 * @param code
	 */
    @Override
	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public void getDatabaseData() {
	}
}
