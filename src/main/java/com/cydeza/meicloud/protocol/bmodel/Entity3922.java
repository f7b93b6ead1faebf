/*
 * Encodes a type 3922 request that copies local files into a family album, and reads the
 * message-level result. The caller sets upload_kind, the account fields, req_id, group_id,
 * device_sn, the two upload paths, target_name and filelist. onEncode copies these, with the
 * session key, into one JSON object. onDecode fills only code and message, while progress for the
 * same req_id is what type 3923 queries.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 终端请求拷贝本地文件到家庭相册
 */

public class Entity3922 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;

    //meiid
    public long meiid;
    //消息级返回码
    public int code;
    //组id
    public String group_id;
    //上传方式
    public int upload_kind;
    //账号
    public String account_number;
    //用户id
    public String userid;
    //密码
    public String password;
    //客户端生成的请求id
    public String req_id;
    //设备sn号
    public String device_sn;
    //上传目录(维护方用)
    public String upload_path;
    //上传过后生成的文件（夹）名
    public String target_name;
    //上传目录(显示用)
    public String display_upload_path;
    //文件列表
    public List<FileInfo> filelist;
    //消息级错误信息
    public String message;

    public Entity3922() {
        super(3922, 0);
        setPriority(99);
    }

    @Override
    public String onEncode() {
        JSONObject mJsonObject = new JSONObject();

        try {
            mJsonObject.put("sessionkey", getNormalSessionKey());
            mJsonObject.put("meiid", getMeiid());
            // upload_kind is sent as an int without any range check. Null string fields are
            // dropped by org.json.
            mJsonObject.put("upload_kind", upload_kind);
            mJsonObject.put("account_number", account_number);
            mJsonObject.put("userid", userid);
            mJsonObject.put("password", password);
            mJsonObject.put("req_id", req_id);
            mJsonObject.put("group_id", group_id);
            mJsonObject.put("device_sn", device_sn);
            mJsonObject.put("upload_path", upload_path);
            mJsonObject.put("target_name", target_name);
            mJsonObject.put("display_upload_path", display_upload_path);
            JSONArray mArray2 = new JSONArray();
            // filelist must be non-null. Each entry sends eight fields in the order listed, and an
            // empty list sends an empty array.
            for (int j = 0; j < filelist.size(); j++) {
                FileInfo mFileInfo = filelist.get(j);
                JSONObject mObject = new JSONObject();
                mObject.put("fileid", mFileInfo.fileid);
                mObject.put("filename", mFileInfo.filename);
                mObject.put("is_file", mFileInfo.is_file);
                // The wire keys differ from the bean's names: filepath goes out as local_path and
                // filesize as size.
                mObject.put("local_path", mFileInfo.filepath);
                mObject.put("size", mFileInfo.filesize);
                mObject.put("orientation", mFileInfo.orientation);
                mObject.put("duration", mFileInfo.duration);
                mObject.put("mediatype", mFileInfo.mediatype);
                mArray2.put(mObject);
            }
            mJsonObject.put("filelist", mArray2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mJsonObject.toString();
    }

    @Override
    public void onDecode(String json) {
        try {
            if (!TimeStringUtils.isEmpty(json)) {
                JSONObject object = new JSONObject(json);
                // Only code and message are read, defaulting to 0 and an empty string when
                // missing.
                setCode(object.optInt("code"));
                setMessage(object.optString("message"));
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
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Entity3922 mEntity = (Entity3922) obj;
        if (getHandler() != mEntity.getHandler())
            return false;
        // Equality rests on handler identity and req_id alone, so two requests with the same
        // req_id but different file lists compare equal.
        if (!FileUtils.isStringEqual(req_id, mEntity.req_id)) {
            return false;
        }
        return true;
    }
}
