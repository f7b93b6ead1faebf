/*
 * Builds the request that passes 111 to AProtocol, carrying userid, accounttype, password and
 * vcode together with newuserid and newaccounttype. onEncode writes these fields, subversion and
 * the inherited function number into a JSON object and returns its text. code and message are not
 * encoded and hold only what their setters store. copyReqParam copies exactly the fields that
 * onEncode reads from another Cloud111Entity, so a copied entity encodes to the same JSON.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud111Entity extends AProtocol implements Serializable {


    private static final long serialVersionUID = -6796085187871706691L;

    public Cloud111Entity() {
        super(111);
    }

    private static final String TAG = Cloud111Entity.class.getSimpleName();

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
     * 密码
     */
    private String password;

    /**
     * 验证码
     */
    private String vcode;

    /**
     * 新帐号
     */
    private String newuserid;
    /**
     * 新帐号类型
     */
    private short newaccounttype;

    /**
     * 错误码
     */
    private int code;
    /**
     * 信息
     */
    private String message;


    @Override
    protected String onEncode() {
        JSONObject json = new JSONObject();
        // If a put fails, the exception is only printed and the partly filled object is still
        // returned, so callers always get a string.
        try {
            json.put("function",getFunction());
            json.put("subversion", getSubversion());
            json.put("userid", getUserid());
            json.put("accounttype", getAccounttype());
            // The password goes into the JSON as given, and a null value leaves the key out
            // because JSONObject.put with null removes it.
            json.put("password", getPassword());
            json.put("newuserid", getNewuserid());
            json.put("newaccounttype", getNewaccounttype());
            json.put("vcode", getVcode());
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
     * Narrowing cast: 65537 is stored as 1, since only the low 16 bits are kept.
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNewuserid() {
        return newuserid;
    }

    public void setNewuserid(String newuserid) {
        this.newuserid = newuserid;
    }

    public short getNewaccounttype() {
        return newaccounttype;
    }

    public void setNewaccounttype(short newaccounttype) {
        this.newaccounttype = newaccounttype;
    }

    public String getVcode() {
        return vcode;
    }

    public void setVcode(String vcode) {
        this.vcode = vcode;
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


    @Override
    public void copyReqParam(AProtocol entity) {
        // The superclass copy runs first even when entity is null or of another type; only the
        // class-specific fields depend on the checks below.
        super.copyReqParam(entity);
        if(entity == null) {
            return;
        }
        if(!(entity instanceof Cloud111Entity)) {
            return;
        }
        Cloud111Entity cloud111Entity = (Cloud111Entity)entity;
        // function is the inherited field, copied here so the encoded function key matches the
        // source entity.
        function = cloud111Entity.function;
        this.subversion = cloud111Entity.subversion;
        this.userid = cloud111Entity.userid;
        this.password = cloud111Entity.password;
        this.accounttype = cloud111Entity.accounttype;
        this.vcode = cloud111Entity.vcode;
        this.newuserid = cloud111Entity.newuserid;
        this.newaccounttype = cloud111Entity.newaccounttype;
    }
}
