/*
 * Encodes and decodes command 3901, which asks the server for one group's share entries using a
 * stored timestamp and a count. getDatabaseData loads time from the per-user config entry whose
 * key is built from 3901 and group_id. onEncode sends that time with meiid, the session key,
 * group_id and querynums. onDecode fills code, message and sharelist, with one
 * GroupParentFilesBean per returned entry.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity3901 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3901";
    public long meiid;
    public String group_id;
    public long time;//需要查询的时间戳

    public int code = -999;
    public String message;

    /**
     * Defaults to 0, and nothing in this class assigns it, so the count sent is whatever the
     * caller set.
     */
    public int querynums;//本次取出的数据量

    public List<GroupParentFilesBean> sharelist;

    private static final long serialVersionUID = 1L;

    public Entity3901() {
        super(3901, 0);
    }

    @Override
    public String onEncode() {
        JSONObject param = new JSONObject();
        try {
            param.put("meiid", meiid);
            param.put("sessionkey", getNormalSessionKey());
            param.put("group_id", group_id);
            param.put("time", time);
            param.put("querynums", querynums);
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

            JSONArray shareListArray = object.optJSONArray("sharelist");
            if (shareListArray != null && shareListArray.length() > 0) {
                // sharelist stays null, not empty, when the response has no sharelist array or an
                // empty one. If an entry lacks a required key, parsing stops and the entries
                // already added remain.
                sharelist = new ArrayList<>();
                for (int i = 0; i < shareListArray.length(); i++) {
                    JSONObject arrayObj = shareListArray.getJSONObject(i);
                    GroupParentFilesBean groupParentFilesBean = new GroupParentFilesBean();

                    groupParentFilesBean.share_id = arrayObj.getString("share_id");
                    groupParentFilesBean.meiid = arrayObj.getLong("meiid");
                    groupParentFilesBean.icon_path = arrayObj.optString("icon_path");
                    groupParentFilesBean.file_count = arrayObj.getInt("file_count");
                    groupParentFilesBean.date_added = arrayObj.getLong("date_added");
                    groupParentFilesBean.date_modified = arrayObj.getLong("date_modified");

                    sharelist.add(groupParentFilesBean);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "解析数据发生了异常", e);
        }
    }

    @Override
    public void getDatabaseData() {
        try {
            // If getConfigLong throws NumberFormatException, time keeps its earlier value, which
            // is 0 on a fresh instance.
            time = ChatDao.getConfigLong(meiid, MbkConstants.getKeyProtocolCompareTime(3901, group_id));
        } catch (NumberFormatException e) {
            e.printStackTrace();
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
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        // Any two distinct instances compare unequal, even when their fields match, so only the
        // same object counts as equal.
        return false;
    }
}
