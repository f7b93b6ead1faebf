/*
 * Builds the request that passes 116 to AProtocol, sending sessionkey, meiid, faceid, faceimg and
 * its extendname. onEncode writes these fields, subversion and the inherited function number into
 * a JSON object and returns its text. copyReqParam copies the same fields from another
 * Cloud116Entity. faceurl, code and message are outside both paths and hold only what their
 * setters store.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改账号个人头像
 */
public class Cloud116Entity extends AProtocol implements Serializable {


    private static final long serialVersionUID = -997686172087860979L;

    public Cloud116Entity() {
        super(116);
    }

    private static final String TAG = Cloud116Entity.class.getSimpleName();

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
     * 头像id
     */
    private int faceid;
    /**
     * 头像文件
     */
    private String faceimg;

    /**
     * 错误码
     */
    private int code;
    /**
     * 信息
     */
    private String message;

    /**
     * 扩展名
     */
    private String extendname;

    /**
     * Neither written by onEncode nor copied by copyReqParam, so its value comes only from
     * setFaceurl.
     */
    private String faceurl; // 头像url地址


    @Override
    public String onEncode() {
        // The catch only prints the stack trace, so a failing put yields a string holding the keys
        // written so far instead of an exception.
        JSONObject json = new JSONObject();
        try {
            json.put("subversion", getSubversion());
            json.put("function",getFunction());
            json.put("sessionkey", getSessionkey());
            json.put("meiid", getMeiid());
            // faceid is a primitive int and is always present in the output, as 0 when never set.
            json.put("faceid", getFaceid());
            json.put("faceimg", getFaceimg());
            // The JSON key is extendname, matching the field name, and a null value omits the key.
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
     * Only the low 16 bits survive the cast, so 65536 is stored as 0.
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

    public int getFaceid() {
        return faceid;
    }

    public void setFaceid(int faceid) {
        this.faceid = faceid;
    }

    public String getFaceimg() {
        return faceimg;
    }

    public void setFaceimg(String faceimg) {
        this.faceimg = faceimg;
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

    public String getExtendname() {
        return extendname;
    }

    public void setExtendname(String extendname) {
        this.extendname = extendname;
    }

    public String getFaceurl() {
        return faceurl;
    }

    public void setFaceurl(String faceurl) {
        this.faceurl = faceurl;
    }

    @Override
    public void copyReqParam(AProtocol entity) {
        // Parent fields are copied first, before the guards below, and a null or non-116 argument
        // then leaves this class's own fields untouched.
        super.copyReqParam(entity);
        if(entity == null) {
            return;
        }
        if(!(entity instanceof Cloud116Entity)) {
            return;
        }
        Cloud116Entity cloud116Entity = (Cloud116Entity)entity;
        function = cloud116Entity.function;
        this.subversion = cloud116Entity.subversion;
        this.sessionkey = cloud116Entity.sessionkey;
        this.meiid = cloud116Entity.meiid;
        this.faceid = cloud116Entity.faceid;
        this.extendname = cloud116Entity.extendname;
        this.faceimg = cloud116Entity.faceimg;
    }
}
