/*
 * Request for protocol 1116 that sends the user id, session key, file_path and network_type as
 * JSON. Its reply is read by the byte-array onDecode, and the String overload does nothing. No
 * priority is set and equals is not overridden. This class never assigns message, so it stays null
 * unless the public field is set from outside.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.ByteUtils;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 链接视频接口<br/>
 * 【协议号】<br/>
 * 1116<br/>
 * <br/>
 * 
 * 【作用】<br/>
 * 用户链接视频<br/>
 */
public class Entity1116 extends EntityImpl implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "Entity1116";

	public long meiid; // 用户id
	public String file_path; // 视频文件路径
	public int network_type; // 网络类型

	public int code = -999; // 错误码
	public int video_width; // 视频实际宽度
	public int video_height; // 视频实际高度
	
	public String message;

	/**
	 * 发送请求对象
	 */
	public Entity1116() {
		super(1116, 0);
	}

	@Override
	public String onEncode() {
		JSONObject json = new JSONObject();
		try {
			// meiid 和 sessionkey 是必须添加的
			json.put("meiid", meiid); // 用户id
			json.put("sessionkey", getNormalSessionKey());
			json.put("file_path", file_path); // 视频文件路径
			json.put("network_type", network_type); // 网络类型
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void onDecode(String content) {

	}
	
	/**
	 * 解析二进制返回：错误码、视频宽度、视频高度各占 4 字节
	 */
	public void onDecode(byte[] content) {
		// Offsets 0, 4 and 8 mean content must hold at least 12 bytes; byte order is whatever
		// ByteUtils.readInt uses.
		code = ByteUtils.readInt(content, 0);
		video_width = ByteUtils.readInt(content, 4);
		video_height = ByteUtils.readInt(content, 8);
		Logger.debug(TAG, "1116\u89e3\u6790\u51fa\u6765\u7684code\u4e3a\uff1a" + code);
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
	
	@Override
	public void getDatabaseData() {
	}
}
