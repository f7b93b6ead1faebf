/*
 * Encodes and decodes command 3908, which sends a group_id and share_id and reads back that single
 * share's details. onEncode sends meiid, the session key and both ids. onDecode records code and
 * message, and builds a GroupParentFilesBean from the response only when code is 0. No local data
 * is loaded before encoding, and only the same instance counts as equal.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Entity3908 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3908";
    public long meiid;
    public String group_id;
    public String share_id;

    public int code = -999;
    public String message;

    /**
     * Null unless a response with code 0 parsed completely.
     */
    public GroupParentFilesBean mGroupParentFilesBean;

    private static final long serialVersionUID = 1L;

    public Entity3908() {
        super(3908, 0);
    }

    @Override
    public String onEncode() {
        JSONObject param = new JSONObject();
        try {
            param.put("meiid", meiid);
            param.put("sessionkey", getNormalSessionKey());
            param.put("group_id", group_id);
            param.put("share_id", share_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param.toString();
    }

    @Override
    public void onDecode(String data) {
        try {
            JSONObject object = new JSONObject(data);

            code = object.getInt("code");
            message = object.getString("message");

            // 只有成功时才解析返回的分享信息
            if (code != 0) {
                return;
            }
            // The bean is assigned only after all its required keys parse, so a missing share_id,
            // meiid, file_count, date_added or date_modified leaves mGroupParentFilesBean at its
            // earlier value.
            GroupParentFilesBean backGroupParentFilesBean = new GroupParentFilesBean();

            backGroupParentFilesBean.share_id = object.getString("share_id");
            backGroupParentFilesBean.meiid = object.getLong("meiid");
            // icon_path is the only optional key and becomes an empty string when it is absent.
            backGroupParentFilesBean.icon_path = object.optString("icon_path");
            backGroupParentFilesBean.file_count = object.getInt("file_count");
            backGroupParentFilesBean.date_added = object.getLong("date_added");
            backGroupParentFilesBean.date_modified = object.getLong("date_modified");

            mGroupParentFilesBean = backGroupParentFilesBean;
        } catch (Exception e) {
            Logger.error(TAG, "解析数据发生了异常", e);
        }
    }

    @Override
    public void getDatabaseData() {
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
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        return false;
    }
}
