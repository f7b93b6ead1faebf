/*
 * Fetches the list of files deleted in a group since a stored compare time. getDatabaseData loads
 * compare_time from ChatDao under a key built from 3911 and group_id only, so unlike the folder
 * listing it covers the whole group. onEncode sends that time with querynums, which starts at 500.
 * onDecode turns each dellist entry into a FileInfo that holds only a fileid, a folder path and a
 * deletion time.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取删除文件列表协议
 */
public class Entity3911 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1;
    private static final String TAG = "Entity3911";
    public int querynums = 500;
    public long compare_time;
    public String group_id;
    public long meiid;
    /**
     * Stays null unless the reply has a non-empty dellist, so readers must null-check it rather
     * than test for an empty list.
     */
    public List<FileInfo> dellist;
    public int code = -999;
    public String message;

    public Entity3911() {
        super(3911, 0);
        setPriority(98);
    }

    @Override
    public void getDatabaseData() {
        compare_time = ChatDao.getConfigLong(meiid, MbkConstants.getKeyProtocolCompareTime(3911, group_id));
    }

    @Override
    public String onEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("meiid", meiid);
            jo.put("sessionkey", getNormalSessionKey());
            jo.put("group_id", group_id);
            jo.put("compare_time", compare_time);
            jo.put("querynums", querynums);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    @Override
    public void onDecode(String jsonString) {
        try {
            JSONObject joDecode = new JSONObject(jsonString);
            code = joDecode.getInt("code");
            message = joDecode.getString("message");

            JSONArray array = joDecode.optJSONArray("dellist");
            if (array != null && array.length() > 0) {
                // A new list is made on each decode, so unlike Entity3910 a second reply replaces
                // the entries of the first instead of adding to them.
                dellist = new ArrayList<FileInfo>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject joFile = array.getJSONObject(i);
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.fileid = joFile.getString("fileid");
                    // parentPath takes each entry's own folder_path, because one deletion list can
                    // span several folders of the group.
                    fileInfo.parentPath = joFile.getString("folder_path");
                    // The reply's delete_time is kept in datemodified.
                    fileInfo.datemodified = joFile.getLong("delete_time");
                    // If an entry lacks fileid, folder_path or delete_time, the exception is
                    // logged and dellist keeps only the entries before it.
                    dellist.add(fileInfo);
                }
            }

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
    public long getTimeout() {
        return 30000;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entity3911 entity3911 = (Entity3911) o;

        // Folder path plays no part here, in line with the group-wide key used in getDatabaseData.
        return getHandler() == entity3911.getHandler() && compare_time == entity3911.compare_time && group_id.equals(entity3911.group_id);
    }

}
