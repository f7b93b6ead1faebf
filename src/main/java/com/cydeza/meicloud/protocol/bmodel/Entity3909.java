/*
 * Builds the 3909 request that reports files shared into a group, and reads back the share record
 * the server creates. onEncode writes meiid, the session key, query_type, group_id, device_sn,
 * req_id, save_path and, when the list is not empty, one JSON object per FileInfo. onDecode always
 * stores code and message, but fills mGroupParentFilesBean only when code is 0, so callers must
 * check code before reading the bean. getDatabaseData is empty, so the caller sets every request
 * field before encoding.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知云邦群组共享的分享文件信息
 */
public class Entity3909 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1;
    /**
     * Null for a new object; it is replaced only by a fully parsed successful reply, so a failed
     * or partial reply leaves the previous value in place.
     */
    public GroupParentFilesBean mGroupParentFilesBean;
    private static final String TAG = "Entity3909";
    public String group_id;
    public String device_sn;
    public String req_id;
    public String save_path;
    public List<FileInfo> file_list;
    public long meiid;
    /**
     * Starts at -999 so that a reply which cannot be parsed as far as the code key leaves a value
     * no server reply is read as.
     */
    public int code = -999;
    public String message;
    public int query_type;

    public Entity3909() {
        super(3909, 0);
    }

    @Override
    public void getDatabaseData() {

    }

    @Override
    public String onEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("meiid", meiid);
            jo.put("sessionkey", getNormalSessionKey());
            jo.put("query_type", query_type);
            jo.put("group_id", group_id);
            jo.put("device_sn", device_sn);
            jo.put("req_id", req_id);
            jo.put("save_path", save_path);
            // A null or empty list leaves the file_list key out of the request entirely, rather
            // than sending an empty array.
            if (file_list != null && file_list.size() > 0) {
                JSONArray array_old = new JSONArray();
                for (int i = 0; i < file_list.size(); i++) {
                    FileInfo fileInfo = file_list.get(i);
                    JSONObject on_old = new JSONObject();
                    on_old.put("file_id", fileInfo.fileid);
                    on_old.put("is_file", fileInfo.is_file);
                    on_old.put("filename", fileInfo.filename);
                    on_old.put("mediatype", fileInfo.mediatype);
                    on_old.put("filepath", fileInfo.filepath);
                    // Each file's req_id key carries that file's FileInfo.share_id, not this
                    // request's own req_id field.
                    on_old.put("req_id", fileInfo.share_id);
                    on_old.put("parent_path", fileInfo.parentPath);
                    on_old.put("filesize", fileInfo.filesize);
                    on_old.put("orientation", fileInfo.orientation);
                    on_old.put("duration", fileInfo.duration);
                    array_old.put(on_old);
                }
                jo.put("file_list", array_old);
            }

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
            // A non-zero code ends decoding here with message already set, so none of the share
            // fields are read.
            if (code != 0) {
                return;
            }

            GroupParentFilesBean groupParentFilesBean = new GroupParentFilesBean();
            // share_id, meiid, file_count and both dates use get* and are required: a missing one
            // throws before the bean is assigned; only icon_path may be absent.
            groupParentFilesBean.share_id = joDecode.getString("share_id");
            groupParentFilesBean.meiid = joDecode.getLong("meiid");
            groupParentFilesBean.icon_path = joDecode.optString("icon_path");
            groupParentFilesBean.file_count = joDecode.getInt("file_count");
            groupParentFilesBean.date_added = joDecode.getLong("date_added");
            groupParentFilesBean.date_modified = joDecode.getLong("date_modified");
            // Assigned only after every required field parsed, so a reply missing, for example,
            // date_modified leaves mGroupParentFilesBean unchanged.
            mGroupParentFilesBean = groupParentFilesBean;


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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Two distinct instances never compare equal, so only the very same object matches.
        return false;
    }

}
