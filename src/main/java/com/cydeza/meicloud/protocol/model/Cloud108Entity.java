/*
 * Builds a JSON request from subversion, userid, accounttype, vcodetype and the inherited function
 * value, and stores a reply's code and message through plain setters. The constructor passes 108
 * to AProtocol and sets the inherited mEncryptType to 2, which no other entity in this package
 * does. onEncode writes the request fields, and copyReqParam copies the same fields from another
 * Cloud108Entity.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud108Entity extends AProtocol implements Serializable {

    private static final long serialVersionUID = 5521502789227389364L;

    public Cloud108Entity() {
        super(108);
        // Only this entity changes the inherited encryption type in its constructor; the others
        // keep the value AProtocol gives them.
        mEncryptType = 2;
    }

    private static final String TAG = Cloud108Entity.class.getSimpleName();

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

    private short vcodetype;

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
        // A JSONException from any put is printed and swallowed, so the method never throws and
        // keys added before the failure still go out.
        JSONObject json = new JSONObject();
        try {
            json.put("function",getFunction());
            json.put("subversion", getSubversion());
            // A null userid drops the key, because JSONObject.put with a null value removes the
            // mapping rather than writing JSON null.
            json.put("userid", getUserid());
            json.put("accounttype", getAccounttype());
            json.put("vcodetype", getVcodetype());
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
     * The int is narrowed to short by keeping its low 16 bits, so values above 32767 wrap: 40000
     * becomes -25536.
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

    public short getVcodetype() {
        return vcodetype;
    }

    public void setVcodetype(short vcodetype) {
        this.vcodetype = vcodetype;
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
        if(entity == null) {
            return;
        }
        if(!(entity instanceof Cloud108Entity)) {
            return;
        }
        Cloud108Entity cloud108Entity = (Cloud108Entity)entity;
        function = cloud108Entity.function;
        this.subversion = cloud108Entity.subversion;
        this.userid = cloud108Entity.userid;
        this.accounttype = cloud108Entity.accounttype;
        this.vcodetype = cloud108Entity.vcodetype;

    }
}
