package com.cydeza.meicloud.bean;

/**
 * 设备状态实体
 */

public class DeviceStatusBean {
	/**
	 * 状态 0：在线 1：离线  2：同步中 3:需要联网升级 4:需要设备重启升级
	 */
	public int status;
	/**
	 * 设备SN
	 */
	public String deviceSn;
	/**
	 * 会话key
	 */
	public String sessionKey;
	//默认值 -1 硬件版本号
	public int deviceVersionCode = -1;
}
