/*
 * Renames the album albumid to newname; onDecode fills only code and message from the reply.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重命名相簿
 */
public class Entity3202 extends EntityImpl implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "Entity3602";
	/************************请求包参数**************************/
	public long meiid;
	public String albumid;		//	相簿id
	public String newname;				//新的名字
	/************************回包参数**************************/
	public int code = -999;
	public String message;

	public Entity3202(){
		super(3202, 0);
	}
	@Override
	public String onEncode() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("sessionkey",getNormalSessionKey());
			jsonObj.put("meiid", getMeiid());
			jsonObj.put("albumid", albumid);
			jsonObj.put("newname", newname);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	@Override
	public void onDecode(String jsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			// code starts at -999 and is replaced only here; optInt returns 0 for a missing key,
			// so -999 remains only when onDecode never ran or the reply was not valid JSON, which
			// the empty catch ignores without logging.
			setCode(jsonObj.optInt("code"));
			setMessage(jsonObj.optString("message"));
		} catch (JSONException e) {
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
		if (this == o) return true;
		if (o == null) return false;

		if (getClass() != o.getClass())
			return false;

		Entity3202 other = (Entity3202) o;
		if(getHandler() != other.getHandler())
			return false;
		if(!FileUtils.isStringEqual(this.albumid, other.albumid))
			return false;
		if(!FileUtils.isStringEqual(this.newname, other.newname))
			return false;
		return true;
	}
}
