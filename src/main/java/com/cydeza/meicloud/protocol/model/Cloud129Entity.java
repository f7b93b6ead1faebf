/*
 * Builds the request that passes 129 to AProtocol, sending the current sessionkey, meiid and
 * password together with meiid_invited and yunbangsn. The constructor reads the three credentials
 * from the SessionManager singleton once, so they reflect the session at construction time, not at
 * encode time.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud129Entity extends AProtocol implements Serializable {

    private static final long serialVersionUID = 3485898560842288162L;  //序列化UID
    private static final String TAG = "Cloud131Entity";

    private int subversion = 0; //本协议版本号
    private String sessionkey;  //会话秘钥
    private long meiid;         //账号ID
    private String password;    //账号的密码
    public long meiid_invited;     //被邀请人的账号。

    public int invitation_code;
    public String invitation_msg;
    public String message;
    public String yunbangsn;
    /**
     * Starts at -999 instead of Java's default 0.
     */
    public int code = -999;

    public Cloud129Entity() {
        super(129);
        sessionkey = SessionManager.getInstance().getSessionKey();
        meiid = SessionManager.getInstance().getUid();
        password = SessionManager.getInstance().getPassword();
    }

    @Override
    public String onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("subversion", subversion);
            json.put("function", function);
            json.put("sessionkey", sessionkey);
            json.put("meiid", meiid);
            json.put("password", password);
            // meiid_invited is a primitive long, so it is sent as 0 when never assigned, and a
            // null yunbangsn is left out of the JSON.
            json.put("meiid_invited", meiid_invited);
            json.put("yunbangsn", yunbangsn);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }
}
