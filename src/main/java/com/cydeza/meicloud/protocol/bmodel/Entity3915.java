/*
 * Renames a file in a group folder. onEncode sends the session key, meiid, group, folder path, the
 * file's fileid and new_filename, and onDecode reads only code and message back. The info field is
 * neither written nor read by this class's methods.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在群组文件夹里重命名文件的协议
 */

public class Entity3915 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1;
    private static final String TAG = "Entity3915";
    public long meiid;
    public String group_id;
    public String fileid;
    public String new_filename;
    public String folder_path;
    public FileInfo info;
    //----------------------Ret--------------------------------------------
    public int code;
    public String message;

    public Entity3915() {
        super(3915, 0);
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
            jo.put("fileid", fileid);
            jo.put("new_filename", new_filename);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    @Override
    public void onDecode(String jsonString) {
        try {
            // Empty input is skipped and malformed JSON is swallowed, so both leave code at its
            // previous value, 0 for a new object.
            if (!TimeStringUtils.isEmpty(jsonString)) {
                JSONObject jo = new JSONObject(jsonString);
                // optInt and optString fill code and message without throwing, so a reply missing
                // either key still decodes.
                setCode(jo.optInt("code"));
                setMessage(jo.optString("message"));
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

        Entity3915 entity3915 = (Entity3915) o;

        // All four request fields take part, so renaming one file to two different names gives two
        // unequal requests.
        return getHandler() == entity3915.getHandler() && FileUtils.isStringEqual(group_id, entity3915.group_id)
                && FileUtils.isStringEqual(folder_path, entity3915.folder_path) && FileUtils.isStringEqual(fileid, entity3915.fileid)
                && FileUtils.isStringEqual(new_filename, entity3915.new_filename);
    }
}
