/*
 * Carries the request and reply fields for protocol function 103. The constructor passes 103 to
 * AProtocol and sets the inherited mEncryptType to 2. onEncode writes six request keys into a JSON
 * string, and the other fields are held for the reply or for callers. copyReqParam copies request
 * fields from another Cloud103Entity, including currpassword, which onEncode does not send.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Cloud103Entity extends AProtocol implements Serializable {
	private static final String TAG = Cloud103Entity.class.getSimpleName();
	private static final long serialVersionUID = -5529343232328461084L;
	private short subversion = 5;// 协议版本号
	private String username; // 昵称
	private String userid;// 账号
	private String password; // 新密码
	private String currpassword; // 当前（原）密码
	private String mobile;// 手机
	private String faceurl; // 头像地址
	private String email;// 邮箱
	private int accounttype; // 账号类型
	private int app_kind = 3;
	public String invitation_userid; // 对方的账号userid
	public String invitation_devicename; // 设备名称
	private String authip;
	public String account_number;
	private long meiid; // 唯一标识
	/**
	 * Holds -999 until setCode is first called.
	 */
	private int code = -999;
	private String message;
	private String sessionkey;
	private String homecover_url;
	/**
	 * Starts empty, and getBindlist returns this same list, so callers add to it or read it in
	 * place.
	 */
	private List<YunbangEntity> bindlist = new ArrayList<YunbangEntity>(); // 绑定列表

	public Cloud103Entity() {
		super(103);
		super.mEncryptType = 2;
	}

	/**
	 * Only function, subversion, userid, password, accounttype and app_kind are sent. username,
	 * mobile, email, faceurl, currpassword and the invitation fields stay local. If put throws a
	 * JSONException, it is printed and the keys after the failing one are skipped.
	 */
	@Override
	public String onEncode() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("function", getFunction());
			jo.put("subversion", getSubversion());
			jo.put("userid", getUserid());
			jo.put("password", getPassword());
			jo.put("accounttype", getAccounttype());
			jo.put("app_kind", app_kind);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

	public String getCurrpassword() {
		return currpassword;
	}

	public void setCurrpassword(String currpassword) {
		this.currpassword = currpassword;
	}

	public int getFunction() {
		return function;
	}

	public short getSubversion() {
		return subversion;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getAccounttype() {
		return accounttype;
	}

	public void setAccounttype(int accounttype) {
		this.accounttype = accounttype;
	}

	@Override
	public int getCode() {
		return code;
	}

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

	public String getSessionkey() {
		return sessionkey;
	}

	public void setSessionkey(String sessionkey) {
		this.sessionkey = sessionkey;
	}

	public long getMeiid() {
		return meiid;
	}

	public void setMeiid(long meiid) {
		this.meiid = meiid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFaceurl() {
		return faceurl;
	}

	public void setFaceurl(String faceurl) {
		this.faceurl = faceurl;
	}

	/**
	 * Takes a short, unlike the int-taking subversion setters in the sibling entities, so no cast
	 * happens here.
	 */
	public void setSubversion(short subversion) {
		this.subversion = subversion;
	}

	public List<YunbangEntity> getBindlist() {
		return bindlist;
	}
	
	public String getAuthip() {
		return authip;
	}
	

	/**
	 * The superclass copy always runs, and the early returns skip only the fields of this class.
	 */
	@Override
	public void copyReqParam(AProtocol src) {
		super.copyReqParam(src);
		if (src == null) {
			return;
		}
		if (!(src instanceof Cloud103Entity)) {
			return;
		}
		Cloud103Entity _src = (Cloud103Entity) src;
		function = _src.function;
		subversion = _src.subversion;
		userid = _src.userid;
		password = _src.password;
		currpassword = _src.currpassword;
		accounttype = _src.accounttype;
		// app_kind is copied too, so a source whose app_kind differs from 3 carries its own value
		// over.
		app_kind = _src.app_kind;
	}
}
