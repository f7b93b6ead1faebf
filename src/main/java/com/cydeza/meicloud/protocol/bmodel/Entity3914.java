/*
 * Submits a folder, named folder_name under folder_path in a group, and reads the fileid the reply
 * returns. onEncode sends the session key, meiid, group, path and name; onDecode fills code,
 * message and then fileid.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按 folder_path 与 folder_name 提交文件夹的协议，返回 fileid
 */
public class Entity3914 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1;
    public long meiid;
    public String group_id;
    /**
     * Only onDecode sets this; it keeps its previous value when the reply lacks fileid or cannot
     * be parsed.
     */
    public String fileid;
    public String folder_path;
    public String folder_name;
    //----------------------Ret--------------------------------------------
    public int code;
    public String message;

    public Entity3914() {
        super(3914, 0);
        setPriority(99);
    }

    @Override
    public String onEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("sessionkey", getNormalSessionKey());
            jo.put("meiid", getMeiid());
            jo.put("group_id", group_id);
            jo.put("folder_path", folder_path);
            jo.put("folder_name", folder_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    @Override
    public void onDecode(String jsonString) {
        try {
            if (!TimeStringUtils.isEmpty(jsonString)) {
                JSONObject jo = new JSONObject(jsonString);
                setCode(jo.optInt("code"));
                setMessage(jo.optString("message"));
                // getString throws for a missing fileid after code and message are already stored,
                // so a failure reply without fileid still reports its code and message.
                fileid = jo.getString("fileid");
            }
        } catch (JSONException e) {
        }
    }

    public long getMeiid() {
        return meiid;
    }

    public void setMeiid(long meiid) {
        this.meiid = meiid;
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entity3914 entity3914 = (Entity3914) o;

        // FileUtils.isStringEqual receives the fields as they are, so none is dereferenced here;
        // fileid, a reply value, takes no part.
        return getHandler() == entity3914.getHandler() && FileUtils.isStringEqual(folder_path, entity3914.folder_path)
                && FileUtils.isStringEqual(folder_name, entity3914.folder_name) && FileUtils.isStringEqual(group_id, entity3914.group_id);

    }
}
