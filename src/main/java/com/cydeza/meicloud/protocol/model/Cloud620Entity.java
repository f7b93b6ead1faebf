/*
 * Builds the JSON request body for protocol 620, which sends msg_content of type msg_type to
 * group_id together with sessionkey, meiid and deviceid. copyReqParam carries over uuid and
 * date_added as well. Those two stay on the entity and are not encoded. send_time and id are
 * neither encoded nor copied.
 */
package com.cydeza.meicloud.protocol.model;

import com.cydeza.meicloud.constant.MessageType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.AProtocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：群聊消息 620
 */
public class Cloud620Entity extends AProtocol implements Serializable {

    public String sessionkey;
    public long meiid;
    public String message;

    /**
     * A null group_id makes org.json leave the key out of the request.
     */
    public String group_id;
    /**
     * 消息内容
     */
    public String msg_content;

    /**
     * 消息类型
     */
    public MessageType msg_type;

    public String deviceid;

    public String uuid;
    public long date_added;
    public long send_time;
    public String id;
    private short subversion = 0x0000;
    public int code;

    /**
     * sessionkey is read from the session once and not refreshed.
     */
    public Cloud620Entity() {
        super(620);
        mEncryptType = 2;
        this.sessionkey = SessionManager.getInstance().getSessionKey();
    }

    @Override
    public String onEncode() {
        JSONObject object = new JSONObject();
        try {
            object.put("subversion", this.getSubversion());
            object.put("function", this.getFunction());
            object.put("sessionkey", sessionkey);
            object.put("meiid", meiid);
            object.put("group_id", group_id);
            object.put("msg_content", msg_content);
            // msg_type has to be non-null before onEncode, since a null here throws
            // NullPointerException, which escapes the JSONException catch.
            object.put("msg_type", msg_type.getValue());
            object.put("deviceid", deviceid);
        } catch (JSONException e) {
            // A JSONException is printed, and the partly filled object is still returned.
            e.printStackTrace();
        }
        return object.toString();
    }

    @Override
    public void copyReqParam(AProtocol req) {
        super.copyReqParam(req);
        if (req == null) {
            return;
        }
        if (req instanceof Cloud620Entity == false) {
            return;
        }

        Cloud620Entity bean = (Cloud620Entity) req;
        this.sessionkey = bean.sessionkey;
        this.meiid = bean.meiid;
        this.group_id = bean.group_id;
        this.msg_content = bean.msg_content;
        this.msg_type = bean.msg_type;
        this.deviceid = bean.deviceid;
        // Copied for use by whoever holds this entity; these values never reach the JSON.
        this.uuid = bean.uuid;
        this.date_added = bean.date_added;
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
     * The low 16 bits are kept, so 65538 is stored as 2.
     */
    public void setSubversion(int subversion) {
        this.subversion = (short) subversion;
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
}
