/*
 * Deletes the albums whose ids are in albumlist, sending each id in its own object under the key
 * albumid inside the albumlist array; the reply sets only code and message.
 */
package com.cydeza.meicloud.protocol.bmodel;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除相簿
 */
public class Entity3203 extends EntityImpl implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "Entity3203";
	/************************请求包参数**************************/
	public long meiid;
	public List<String> albumlist;
	/************************回包参数**************************/
	public int code = -999;
	public String message;

	public Entity3203(){
		super(3203, 0);
	}
	@Override
	public String onEncode() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("sessionkey",getNormalSessionKey());
			jsonObj.put("meiid", getMeiid());
			JSONArray albumJA = new JSONArray();
			// Ids keep their list order, and an empty albumlist sends an empty array.
			for(int i=0; i<albumlist.size(); i++){
				JSONObject obj =new JSONObject();
				obj.put("albumid",albumlist.get(i));//相簿id
				albumJA.put(obj);
			}
			jsonObj.put("albumlist", albumJA);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	@Override
	public void onDecode(String jsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			// code keeps its initial -999 when the reply is not valid JSON, since the exception is
			// swallowed; a valid reply without code gives 0.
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

}
