/*
 * Models the 4003 notification and converts it in both directions. parseJson builds an instance
 * from JSON through Gson field-name mapping, while getSaveJson writes a reduced JSON for storage
 * that holds only the operator, the group and the affected users. getSaveJson never writes id,
 * meiid or msg_time, so those fields come back at their defaults when saved JSON is parsed again.
 */
package com.cydeza.meicloud.protocol.ws;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 4003 通知的ws协议
 */
public class WSProtocol4003 extends BaseWSProtocol {
	//内部类
	public class Bean {
		public long by_meiid;
		public String by_username;
	}

	/**
	 * 生成用于保存的json
	 */
	public String getSaveJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("opeate_meiid", opeate_meiid);
			object.put("opeate_username", opeate_username);
			object.put("group_id", group_id);
			// The list key is left out entirely when list is null or empty, so parsing the saved
			// JSON back gives a null list in both cases.
			if (list != null && list.size() > 0) {
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < list.size(); i++) {
					JSONObject jsonObject = new JSONObject();
					Bean bean = list.get(i);
					jsonObject.put("by_meiid", bean.by_meiid);
					jsonObject.put("by_username", bean.by_username);
					jsonArray.put(jsonObject);
				}
				object.put("list", jsonArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * Gson matches JSON keys to the field names below; unknown keys are ignored and missing ones
	 * keep their default values.
	 */
	public static WSProtocol4003 parseJson(String json) {
		Gson gs = new Gson();
		return gs.fromJson(json, WSProtocol4003.class);
	}

	public String id;                //唯一标识
	public long meiid;                   //用户id
	public String opeate_username;       //操作者用户名
	public long opeate_meiid;            //操作者meiid
	public long msg_time;                //时间戳
	public String group_id;           //组id
	public List<Bean> list;              //被操作对象
}
