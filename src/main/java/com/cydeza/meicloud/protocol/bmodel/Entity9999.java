/*
 * Decodes the generic 9999 error reply into a code and a message. It sends no request body, since
 * onEncode returns an empty string. code starts at -999, so it keeps that value when the reply
 * cannot be parsed.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 9999 协议：解析服务器回应的错误码和消息
 */
public class Entity9999 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity9999";
    private static final long serialVersionUID = 1L;

    /**
     * -999 remains when decoding fails before a code is read, so callers can tell no code was
     * received.
     */
    public int code = -999;
    public String message;

    public Entity9999() {
        super(9999, 0);
    }

    @Override
    public String onEncode() {
        return "";
    }

    @Override
    public void onDecode(String jsonStr) {
        JSONObject jsonRoot;
        try {
            jsonRoot = new JSONObject(jsonStr);
            // getInt and getString throw when the key is missing. If code parses but message is
            // absent, code is updated and message stays null.
            code = jsonRoot.getInt("code");
            message = jsonRoot.getString("message");
        } catch (Exception e) {
            Logger.error(TAG, "解析数据发生了异常", e);
        }
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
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
    public void getDatabaseData() {

    }
}
