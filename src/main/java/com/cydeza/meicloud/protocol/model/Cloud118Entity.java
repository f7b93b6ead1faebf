/*
 * Builds the request that passes 118 to AProtocol from pcode, yunbangsn, innerversion and the
 * inherited clienttype and function values. Unlike the other entities, these request fields are
 * public, so callers can assign them directly as well as through setters. onEncode writes the
 * request to JSON. The other fields, such as displayversion, url, md5 and the update messages, are
 * never encoded. copyReqParam copies subversion, pcode, yunbangsn and clienttype from another
 * Cloud118Entity.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序版本检查
 */
public class Cloud118Entity extends AProtocol implements Serializable {


    private static final long serialVersionUID = -3316942654653969838L;

    public Cloud118Entity() {
        super(118);
    }

    private static final String TAG = Cloud118Entity.class.getSimpleName();

    /**
     * 版本信息
     */
    public short subversion = 0;
    /**
     * 产品码
     */
    public String pcode;
    /**
     * 云邦上的序列号
     */
    public String yunbangsn;
    /**
     * 程序内部版本号
     */
    public int innerversion;

    /**
     * 错误码
     */
    private int code;
    /**
     * 信息
     */
    private String message;
    /**
     * 显示的版本号
     */
    private String displayversion;
    /**
     * 是否强制更新
     */
    private int forceflag;
    /**
     * URL链接地址
     */
    private String url;
    /**
     * 文件大小
     */
    private int filesize;
    /**
     * md5编码
     * */
    private String md5;
    /**
     * 更新语句
     * */
    private String updatemsg;

    private String updatemsg_cn;

    private String updatemsg_tw;

    private String type;




    @Override
    public String onEncode() {
        // A JSONException is printed, not rethrown, and the keys added before it are still
        // returned.
        JSONObject json = new JSONObject();
        try {
            json.put("function",getFunction());
            json.put("subversion", getSubversion());
            json.put("pcode", getPcode());
            json.put("yunbangsn", getYunbangsn());
            json.put("innerversion", getInnerversion());
            // clienttype is an inherited field read directly rather than through a getter, and
            // copyReqParam carries it over as well.
            json.put("clienttype", clienttype);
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
     * Casting to short wraps large values: 70000 becomes 4464 (70000 − 65536).
     */
    public void setSubversion(int subversion) {
        this.subversion = (short) subversion;
    }

    public String getPcode() {
        return pcode;
    }

    public void setPcode(String pcode) {
        this.pcode = pcode;
    }

    public String getYunbangsn() {
        return yunbangsn;
    }

    public void setYunbangsn(String yunbangsn) {
        this.yunbangsn = yunbangsn;
    }

    public int getInnerversion() {
        return innerversion;
    }

    public void setInnerversion(int innerversion) {
        this.innerversion = innerversion;
    }

    public String getDisplayversion() {
        return displayversion;
    }

    public void setDisplayversion(String displayversion) {
        this.displayversion = displayversion;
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

    public int getForceflag() {
        return forceflag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUpdatemsg() {
        return updatemsg;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void copyReqParam(AProtocol entity) {
        // The superclass copy always runs first, and null or a different entity type ends the
        // method after it.
        super.copyReqParam(entity);
        if(entity == null) {
            return;
        }
        if(!(entity instanceof Cloud118Entity)) {
            return;
        }
        Cloud118Entity cloud118Entity = (Cloud118Entity)entity;
        function = cloud118Entity.function;
        this.subversion = cloud118Entity.subversion;
        this.pcode = cloud118Entity.pcode;
        this.yunbangsn = cloud118Entity.yunbangsn;
        // Although clienttype is not declared in this class, it is copied here explicitly along
        // with the class's own fields.
        this.clienttype = cloud118Entity.clienttype;
    }
}
