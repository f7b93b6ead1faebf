/*
 * Builds the request that passes 130 to AProtocol, sending the session credentials,
 * invitation_code and a fixed app_kind. As in Cloud129Entity, the session key, uid and password
 * are copied from SessionManager when the object is created.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.bean.InviteCodeBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud130Entity extends AProtocol implements Serializable {

    private static final long serialVersionUID = 3485898560842288162L;  //序列化UID
    private static final String TAG = "Cloud131Entity";
    private int subversion = 0; //本协议版本号
    private String sessionkey;  //会话秘钥
    private long meiid;         //账号ID
    private String password;    //账号的密码

    /**
     * Private with no setter, so every request from this class sends app_kind 3.
     */
    private int app_kind = 3;

    public String invitation_code;    //邀请码
    public List<InviteCodeBean> yunbanglist;
    public String message;
    /**
     * Starts at -999 rather than 0.
     */
    public int code = -999;


    public Cloud130Entity() {
        super(130);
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
            // A null invitation_code leaves the key out, since JSONObject.put with null removes
            // the mapping.
            json.put("invitation_code", invitation_code);
            json.put("app_kind",app_kind);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
