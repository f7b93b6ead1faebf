/*
 * Builds the request that passes 126 to AProtocol from sessionkey, meiid, homecoverimg and its
 * extendname, plus subversion and the inherited function number. onEncode writes those fields as
 * JSON. homecover_url, code and message are not encoded and only hold what their setters store.
 * The class does not override copyReqParam, so copying relies on the inherited version alone.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家居封面
 */
public class Cloud126Entity extends AProtocol implements Serializable {


    private static final long serialVersionUID = -997686172087860979L;

    public Cloud126Entity() {
        super(126);
    }

    /**
     * 0:默认值
     */
    private short subversion = 0;
    /**
     * 会话key
     */
    private String sessionkey;
    /**
     * 账号ID
     */
    private long meiid;
    /**
     * 图片文件
     */
    private String homecoverimg;
    /**
     * Not part of the encoded request, and it is set and read only through its own accessors.
     */
    private String homecover_url;    //图片文件地址
    /**
     * 错误码
     */
    private int code;
    /**
     * 信息
     */
    private String message;
    /*
        后缀名
     */
    private String extendname;

    @Override
    public String onEncode() {
        // Failures in put are printed and swallowed, so the method returns the partly filled JSON
        // text rather than throwing.
        JSONObject json = new JSONObject();
        try {
            json.put("function", getFunction());
            json.put("subversion", getSubversion());
            json.put("sessionkey", getSessionkey());
            json.put("meiid", getMeiid());
            // A null image string removes the key instead of sending JSON null.
            json.put("homecoverimg", getHomecoverimg());
            json.put("extendname", getExtendname());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
    }

    public short getSubversion() {
        return subversion;
    }

    /**
     * The int overload wraps out-of-range values (32768 becomes -32768), while the short overload
     * further down stores its argument unchanged.
     */
    public void setSubversion(int subversion) {
        this.subversion = (short) subversion;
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

    public String getHomecoverimg() {
        return homecoverimg;
    }

    public void setHomecoverimg(String homecoverimg) {
        this.homecoverimg = homecoverimg;
    }

    public String getExtendname() {
        return extendname;
    }

    public void setExtendname(String extendname) {
        this.extendname = extendname;
    }

    public String getHomecover_url() {
        return homecover_url;
    }

    public void setHomecover_url(String homecover_url) {
        this.homecover_url = homecover_url;
    }

    public void setSubversion(short subversion) {
        this.subversion = subversion;
    }
}
