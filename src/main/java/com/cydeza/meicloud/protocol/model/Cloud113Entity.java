/*
 * Builds the request that passes 113 to AProtocol from userid, accounttype and vcode, and stores a
 * reply's code and message through plain setters. onEncode writes the request fields, subversion
 * and the inherited function number to JSON text. copyReqParam copies that same set of fields from
 * another Cloud113Entity, so a new request field must be added to both methods to survive a copy.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 */

public class Cloud113Entity extends AProtocol implements Serializable{

    private static final long serialVersionUID = -7447292752644579591L;

    public Cloud113Entity() {
        super(113);
    }

    private static final String TAG = Cloud113Entity.class.getSimpleName();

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
     * 验证码
     */
    private String vcode;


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
        // Errors from put are printed and not rethrown, so keys written before a failure remain in
        // the returned string.
        JSONObject json = new JSONObject();
        try {
            json.put("subversion", getSubversion());
            json.put("function",getFunction());
            json.put("userid", getUserid());
            json.put("accounttype", getAccounttype());
            // A null vcode is omitted from the JSON rather than sent as null, which is how
            // JSONObject.put treats null values.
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
     * Values outside the short range wrap. For example, 32768 is stored as -32768.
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
        super.copyReqParam(entity);
        // Null or foreign entities still pass through super.copyReqParam before this early return,
        // so only the 113-specific fields are skipped.
        if(entity == null) {
            return;
        }
        if(!(entity instanceof Cloud113Entity)) {
            return;
        }
        Cloud113Entity cloud113Entity = (Cloud113Entity)entity;
        function = cloud113Entity.function;
        this.subversion = cloud113Entity.subversion;
        this.userid = cloud113Entity.userid;
        this.accounttype = cloud113Entity.accounttype;
        this.vcode = cloud113Entity.vcode;
    }
}
