/*
 * Holds a feedback request for protocol function 105. The constructor passes 105 to AProtocol,
 * callers fill the session, question and text fields, and onEncode turns them into a JSON string.
 * code and message hold the reply through their setters. copyReqParam copies only the request
 * fields from another Cloud105Entity.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 *
 */
public class Cloud105Entity extends AProtocol implements Serializable {
    private static final String TAG = Cloud105Entity.class.getSimpleName();
    private short subversion = 0;
    private String sessionkey;
    private long meiid;
    /**
     * A byte, so it is widened to int when passed to JSONObject.put and is written as a plain
     * number.
     */
    private byte questionkind;
    private String title;
    private String content;
    private int code;
    private String message;

    public Cloud105Entity() {
        super(105);
    }

    /**
     * The session key and meiid are sent inside the JSON body itself. If put throws a
     * JSONException, it is printed and the keys after the failing one are left out.
     */
    @Override
    public String onEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("subversion", getSubversion());
            jo.put("function", getFunction());
            jo.put("sessionkey", getSessionkey());
            jo.put("meiid", getMeiid());
            jo.put("questionkind", getQuestionkind());
            jo.put("title", getTitle());
            jo.put("content", getContent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    public short getSubversion() {
        return subversion;
    }

    /**
     * The narrowing cast keeps the low 16 bits, so 65537 becomes 1 and 40000 becomes -25536.
     */
    public void setSubversion(int version) {
        this.subversion = (short) version;
    }

    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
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

    public byte getQuestionkind() {
        return questionkind;
    }

    public void setQuestionkind(byte questionkind) {
        this.questionkind = questionkind;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

	/**
	 * The superclass copy runs even when src is null or of another type, and code and message are
	 * never copied.
	 */
	@Override
	public void copyReqParam(AProtocol src) {
		super.copyReqParam(src);
		if (src == null) {
			return;
		}
		if (! (src instanceof Cloud105Entity)){
			return;
		}
		Cloud105Entity _src = (Cloud105Entity)src;
		function = _src.function;
		subversion = _src.subversion;
		sessionkey = _src.sessionkey;
		meiid = _src.meiid;
		questionkind = _src.questionkind;
		title = _src.title;
		content = _src.content;
	}
}
