/*
 * Base for request protocols that turns a request into three string parameters. getParams combines
 * a version tag chosen by mEncryptType, a JSON block of client details, and the subclass's
 * onEncode body. That body is encrypted only in the AES-and-RSA mode. mEncryptType is public and
 * is read on each getParams call, so it must be set before that call. getCode, getMessage and
 * copyReqParam are defaults that subclasses may override.
 */
package com.cydeza.meicloud.protocol;

import android.content.pm.PackageInfo;

import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.EncryptUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AProtocol {
	private static final String TAG = "AProtocol";

	protected int function = 101; // 协议号
	protected String commonversion = "1.0"; // 通用参数的版本号
	protected String clienttype = "21"; // 客户端类型
	protected String clientdescription = "Android"; // 客户端描述
	protected String clientversion;
	/**
	 * Taken once when the instance is built, so every later getParams call on the same object
	 * sends the same timestamp.
	 */
	protected String timestamp = String.valueOf(DateUtils.now()); // 客户端时间戳
	protected String format = "0"; // 数据格式

	public static final int NENCRYPT_NONE = 0;
	public static final int ENCRYPT_AES_AND_RSA = 2;

	public int mEncryptType = NENCRYPT_NONE;

	/**
	 * 构造器
	 * 
	 * @param function 协议号
	 */
	public AProtocol(int function) {
		this.function = function;
	}

	private String getCommoninfo() {
		JSONObject json = new JSONObject();
		try {
			json.put("commonversion", commonversion);
			json.put("clienttype", clienttype);
			// 取当前应用的版本名，取不到时沿用原值
			try {
				PackageInfo pi = MeiApp.appContext.getPackageManager().getPackageInfo(MeiApp.appContext.getPackageName(), 0);
				// If the lookup fails, clientversion keeps its previous value, which starts as
				// null. Android's JSONObject.put with a null value removes the key, so
				// clientversion can then be missing from commoninfo.
				clientversion = pi.versionName;
			} catch (Exception e) {
			}
			json.put("clientversion", clientversion);
			json.put("clientdescription", clientdescription);
			json.put("timestamp", timestamp);
			json.put("format", format);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * 主版本号
	 */
	private String getMainversion(){
		if (mEncryptType != ENCRYPT_AES_AND_RSA){
			return "1.0";
		}
		return "2.2";
	}
	

	/**
	 * Example: with mEncryptType left at NENCRYPT_NONE, the map holds mainversion 1.0, the
	 * commoninfo JSON and the plain onEncode JSON under json.
	 */
	public Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mainversion", getMainversion());
		params.put("commoninfo", getCommoninfo());

		String content = onEncode();
		params.put("json", switchEntry(content)); // 数据内容

		return params;
	}

	/**
	 * 按加密方式处理数据内容，只有 ENCRYPT_AES_AND_RSA 时才加密
	 * 
	 * @param content 数据内容
	 * @return 处理后的内容，加密失败时为 null
	 */
	private String switchEntry(String content) {
		if (mEncryptType != ENCRYPT_AES_AND_RSA) {
			return content;
		}
		// Stays null if encryption throws, and getParams then stores a null json value, which
		// HashMap accepts.
		String json = null;
		try {
			json = EncryptUtils.encryptToJson(EncryptUtils.getPublicKey(), content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	protected abstract String onEncode();

	public int getCode() {
		return 0;
	}

	public String getMessage() {
		return "";
	}

	/**
	 * 复制请求参数
	 * @param other
	 */
	public void copyReqParam(AProtocol other) {
	}

}
