/*
 * Builds the request that passes 117 to AProtocol from userid and accounttype, plus subversion and
 * the inherited function number. onEncode writes those four values as JSON. code and message have
 * setters for a reply. copyReqParam copies the same four request fields from another
 * Cloud117Entity.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  查询一个账号信息
 */
public class Cloud117Entity extends AProtocol implements Serializable {


    private static final long serialVersionUID = -2050571526669618744L;

    public Cloud117Entity() {
        super(117);
    }

    private static final String TAG = Cloud117Entity.class.getSimpleName();

    /**
     * 0:默认值
     */
    private short subversion = 0;
    /**
     * 帐号
     */
    private String userid;
    /**
     * 帐号类型
     */
    private short accounttype;



    /**
     * 错误码
     */
    private int code;
    /**
     * 信息
     */
    private String message;


    /**
     * 是否存在
     */
    private byte isexists;



    @Override
    public String onEncode() {
        // Exceptions from put are printed and swallowed, and the caller receives the partly built
        // JSON text.
        JSONObject json = new JSONObject();
        try {
            json.put("function",getFunction());
            json.put("subversion", getSubversion());
            json.put("userid", getUserid());
            // accounttype is a primitive short and is always written, as 0 when unset.
            json.put("accounttype", getAccounttype());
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
     * Narrowing cast: 32768 is stored as -32768.
     */
    public void setSubversion(int subversion) {
        this.subversion = (short) subversion;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public short getAccounttype() {
        return accounttype;
    }

    public void setAccounttype(short accounttype) {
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

    /**
     * Only a getter is defined, and the class never writes isexists, so within this class it stays
     * at the byte default 0.
     */
    public byte getIsexists() {
        return isexists;
    }


    @Override
    public void copyReqParam(AProtocol entity) {
        // The base copy always runs first, and the guards below only stop the 117-specific fields.
        super.copyReqParam(entity);
        if(entity == null) {
            return;
        }
        if(!(entity instanceof Cloud117Entity)) {
            return;
        }
        Cloud117Entity cloud117Entity = (Cloud117Entity)entity;
        function = cloud117Entity.function;
        this.subversion = cloud117Entity.subversion;
        this.userid = cloud117Entity.userid;
        this.accounttype = cloud117Entity.accounttype;

    }
}
