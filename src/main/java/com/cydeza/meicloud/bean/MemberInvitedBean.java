/*
 * Holds one member invitation: invite id, meiid, invitee account details, extra info, device name
 * and id, and its status.
 */
package com.cydeza.meicloud.bean;

public class MemberInvitedBean {

	/**
	 * 邀请的id
	 */
	public long invite_id;

	public long meiid;

	/**
	 * 受邀人账号
	 */
	public String userid;

	/**
	 * 受邀人呢称
	 */
	public String username;

	/**
	 * 受邀人图像URL
	 */
	public String faceurl;

	public String subjoin_info;

	public String device_name;

	public String deviceid;

	/**
	 * 0为未处理，1为接受，2为拒绝
	 */
	public int status;
}
