/*
 * Builds the request that passes 115 to AProtocol, sending sessionkey, meiid, sex, username,
 * faceimg and extenname. subversion starts at 1, while every other entity in this package starts
 * it at 0. onEncode puts the request fields and the inherited function number into JSON. faceurl,
 * code and message are not encoded and are filled only through their setters. copyReqParam copies
 * exactly the encoded fields from another Cloud115Entity.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改账号个人信息
 */
public class Cloud115Entity extends AProtocol implements Serializable{

    private static final long serialVersionUID = -7319850283884796483L;

    public Cloud115Entity() {
        super(115);
    }

    /**
     * 协议版本号
     */
    private short subversion = 1;
    /**
     * 会话key
     */
    private String sessionkey;
    /**
     * 账号ID
     */
    private long meiid;
    /**
     * 头像图片
     */
    private String faceimg;
    /**
     * 用户名
     */
    private String username;
    /**
     * 图片后缀名
     */
    private String extenname;
    /**
     * 性别
     */
    private int sex;
    /**
     * 图片url路径
     */
    private String faceurl;

    /**
     * 错误码
     */
    private int code;
    /**
     * 信息
     */
    private String message;


    @Override
    public String onEncode() {
        // A JSONException is printed and swallowed, and the method still returns the object's text
        // with whatever keys were set.
        JSONObject json = new JSONObject();
        try {
            json.put("function",getFunction());
            json.put("subversion", getSubversion());
            json.put("sessionkey", getSessionkey());
            // meiid is a primitive long, so an unset id is sent as 0 rather than omitted.
            json.put("meiid", getMeiid());
            json.put("sex", getSex());
            json.put("username", getUsername());
            // faceimg and extenname are sent as strings, and if either is null its key is absent
            // from the output.
            json.put("faceimg", getFaceimg());
            json.put("extenname", getExtenname());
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
     * There are two overloads. This one casts an int and wraps outside the short range (40000
     * becomes -25536), while setSubversion(short) stores its value unchanged.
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getFaceimg() {
        return faceimg;
    }

    public void setFaceimg(String faceimg) {
        this.faceimg = faceimg;
    }

    public String getExtenname() {
        return extenname;
    }

    public void setExtenname(String extenname) {
        this.extenname = extenname;
    }

    public void setSubversion(short subversion) {
        this.subversion = subversion;
    }

    public String getFaceurl() {
        return faceurl;
    }

    public void setFaceurl(String faceurl) {
        this.faceurl = faceurl;
    }

    @Override
    public void copyReqParam(AProtocol entity) {
        // super.copyReqParam runs before the null and type checks, so it sees every argument,
        // including null.
        super.copyReqParam(entity);
        if(entity == null) {
            return;
        }
        if(!(entity instanceof Cloud115Entity)) {
            return;
        }
        Cloud115Entity cloud115Entity = (Cloud115Entity)entity;
        function = cloud115Entity.function;
        this.subversion = cloud115Entity.subversion;
        this.sessionkey = cloud115Entity.sessionkey;
        this.meiid = cloud115Entity.meiid;
        this.username = cloud115Entity.username;
        this.sex = cloud115Entity.sex;
        this.faceimg = cloud115Entity.faceimg;
        this.extenname = cloud115Entity.extenname;
    }
}
