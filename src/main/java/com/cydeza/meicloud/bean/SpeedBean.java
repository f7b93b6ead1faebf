package com.cydeza.meicloud.bean;

/**
 * 网络速度
 */
public class SpeedBean {
    /**
     * Speed together with the network it was measured on.
     */
    public long speed;//网络速度
    public boolean isInnerNetwork;//是否连接的是内部硬件局域网wifi
    public String wifiName;//连接wifi的名称
}
