/*
 * Holds one Wi-Fi network's addressing, identity, signal level and state flags as a Serializable
 * value.
 */
package com.cydeza.meicloud.bean;

import java.io.Serializable;

public class WifiBean implements Serializable {
    /**
     * A fixed id keeps earlier serialized forms readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1773587229856321617L;
    public String ip;
    public String subnet_mask;
    public String gateway;
    public String dns;
    public String ssid;
    public String bssid;
    public int signal_level;//信号强度
    public int is_saved;//是否保存过
    public int is_encryption;//是否存在密码 0无密码 1有密码
    public int is_connected;//是否连接上
    public String mac;
}
