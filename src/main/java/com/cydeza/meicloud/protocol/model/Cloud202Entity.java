/*
 * Builds the request for function 202, sending session key and meiid as JSON, and holds the reply
 * code, message and notice list. onEncode logs the request with the session key removed, but only
 * after the string to return has been made. copyReqParam copies function, subversion, session key
 * and meiid from another Cloud202Entity and ignores a null or other-typed source.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.bean.NoticeBean;
import com.cydeza.meicloud.protocol.AProtocol;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud202Entity extends AProtocol implements Serializable {
	private static final String TAG = "Cloud202Entity";

	private static final long serialVersionUID = 3485898560842288162L;

	/* request */
	private int subversion = 0;
	public String sessionkey;
	public long meiid;


	/* response */
	public int code = -999;
	public String message;
	public List<NoticeBean> notice_list;

	public Cloud202Entity() {
		super(202);
	}

	@Override
	public String onEncode() {
		JSONObject jSonObj = new JSONObject();
		try {
			jSonObj.put("subversion", this.subversion);
			jSonObj.put("function", this.function);
			jSonObj.put("sessionkey", this.sessionkey);
			// meiid is a long, so it is written as a JSON number. A sessionkey of null is left out
			// of the object by put.
			jSonObj.put("meiid", this.meiid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strCMD = jSonObj.toString();
		// keep the session key out of the log
		jSonObj.remove("sessionkey");
		Logger.debug(TAG, "请求参数为：" + jSonObj.toString());
		return strCMD;
	}

	@Override
	public void copyReqParam(AProtocol p) {
		super.copyReqParam(p);
		if (null == p) {
			return;
		}
		if (!(p instanceof Cloud202Entity)) {
			return;
		}
		Cloud202Entity protocol = (Cloud202Entity) p;
		this.function = protocol.function;
		this.subversion = protocol.subversion;
		this.sessionkey = protocol.sessionkey;
		this.meiid = protocol.meiid;
	}
}
