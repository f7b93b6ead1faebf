/*
 * Plain holder for the signed WeChat Pay parameters; its public fields are read and written
 * directly, with no checks.
 */
package com.cydeza.meicloud.bean;

/**
 * WeChat Pay request parameters returned by the pay server.
 */
public class WxPayParameterBean {
    public String appid;
    public String partnerid;
    public String prepayid;
    public String packageValue;
    public String noncestr;
    public String timestamp;
    public String sign;
}
