/*
 * Creates an album called name: onEncode sends sessionkey, meiid and name, and onDecode stores the
 * reply's code, message, name and albumid.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建相册
 */
public class Entity3201 extends EntityImpl implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "Entity3201";
	public long meiid;
	public String name;
	public String albumid;
	public String backName;// 回包
	public int code;
	public String message;

	public Entity3201(){
		super(3201, 0);
		// Unlike the other entities here, this one sets a priority at construction.
		setPriority(97);
	}
	@Override
	public String onEncode() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("sessionkey",getNormalSessionKey());
			jsonObj.put("meiid", getMeiid());
			jsonObj.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	@Override
	public void onDecode(String jsonStr) {
		Logger.debug(TAG, "\u521b\u5efa\u76f8\u518c\u8fd4\u56de:" + jsonStr);
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			// optInt and optString give 0 and "" for missing keys, so a reply without code leaves
			// code at 0.
			setCode(jsonObj.optInt("code"));
			setMessage(jsonObj.optString("message"));
			// The reply's name goes into backName, so the requested name that equals compares
			// stays unchanged.
			this.backName = jsonObj.optString("name");
			this.albumid = jsonObj.optString("albumid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public long getMeiid() {
		return meiid;
	}

	public void setMeiid(long meiid) {
		this.meiid = meiid;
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
	@Override
	public boolean equals(Object o) {
		// Two create requests match only when they hold the very same handler object, compared
		// with != rather than equals, and the same album name.
		if (this == o) return true;
		if (o == null) return false;

		if (getClass() != o.getClass())
			return false;

		Entity3201 other = (Entity3201) o;
		if(getHandler() != other.getHandler())
			return false;
		if(!FileUtils.isStringEqual(name, other.name))
			return false;
		return true;
	}

}
