/*
 * Builds and reads the JSON for request type 3917, which asks to move a batch of files from
 * folder_path into target_folder_path of a family album. The caller fills meiid, req_id, group_id,
 * both paths and filelist, and onEncode turns them plus the session key into a JSON string.
 * onDecode later fills code, message, the progress counters total_count, completed_count and end,
 * and faillist from the reply. The public fields serve both directions, so decoded values
 * overwrite whatever was set for sending.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FailBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 终端请求将文件转移到目的家庭相册
 */

public class Entity3917 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = Entity3917.class.getSimpleName();
    //meiid
    public long meiid;
    //消息级返回码
    public int code;
    //客户端生成的请求id（一组批量转移文件为一组）
    public String req_id;
    //组id
    public String group_id;
    //源文件夹路径
    public String folder_path;
    //目标文件夹
    public String target_folder_path;
    //文件列表
    public List<FileInfo> filelist;
    //消息级错误信息
    public String message;
    //总个数
    public int total_count;
    //完成个数
    public int completed_count;
    //是否结束标志
    public int end;
    //失败列表
    public List<FailBean> faillist;

    public Entity3917() {
        super(3917, 0);
        setPriority(99);
    }

    @Override
    public String onEncode() {

        JSONObject mJsonObject = new JSONObject();
        try {
            // getNormalSessionKey comes from EntityImpl. With org.json, put with a null value
            // removes the key, so an unset req_id, group_id or path is left out of the message
            // rather than sent as null.
            mJsonObject.put("sessionkey", getNormalSessionKey());
            mJsonObject.put("meiid", getMeiid());
            mJsonObject.put("req_id", req_id);
            mJsonObject.put("group_id", group_id);
            mJsonObject.put("folder_path", folder_path);
            mJsonObject.put("target_folder_path", target_folder_path);
            JSONArray mArray2 = new JSONArray();
            // filelist must be non-null before encoding. Only each entry's fileid goes on the
            // wire, and entries are sent in list order with no removal of repeated ids.
            for (int j = 0; j < filelist.size(); j++) {
                FileInfo mFileInfo = filelist.get(j);
                JSONObject mObject = new JSONObject();
                mObject.put("fileid", mFileInfo.fileid);
                mArray2.put(mObject);
            }
            mJsonObject.put("filelist", mArray2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put throws, the exception is printed and the returned string holds only the keys
        // added before the failure.
        return mJsonObject.toString();
    }

    @Override
    public void onDecode(String json) {
        try {
            if (!TimeStringUtils.isEmpty(json)) {
                JSONObject object = new JSONObject(json);
                // optInt and optString give 0 and an empty string when the reply lacks code or
                // message, so these two reads never end decoding.
                setCode(object.optInt("code"));
                setMessage(object.optString("message"));
                // getString and getInt throw when the key is missing or has the wrong type. The
                // empty catch then ends decoding, and fields set before the failing key keep their
                // new values while later ones keep their old ones.
                this.req_id = object.getString("req_id");
                this.total_count = object.getInt("total_count");
                this.completed_count = object.getInt("completed_count");
                this.end = object.getInt("end");
                JSONArray mArray = object.optJSONArray("faillist");
                // faillist is replaced only when the reply carries a non-empty array. For an
                // absent or empty faillist the field keeps its previous value, which is null on a
                // fresh entity.
                if(null != mArray && mArray.length() > 0){
                    faillist = new ArrayList<FailBean>();
                    for (int i = 0; i < mArray.length(); i++) {
                        JSONObject mObject = mArray.getJSONObject(i);
                        FailBean mFailBean = new FailBean();
                        // Each failure entry needs both fileid and code. One bad entry stops the
                        // loop, and entries parsed before it stay in faillist.
                        mFailBean.fileid = mObject.getString("fileid");
                        mFailBean.code = mObject.getInt("code");
                        faillist.add(mFailBean);
                    }
                }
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
        Entity3917 mEntity = (Entity3917) obj;
        // Handlers are compared by reference, not with equals.
        if (getHandler() != mEntity.getHandler())
            return false;
        if (!FileUtils.isStringEqual(req_id, mEntity.req_id)) {
            return false;
        }
        if (!FileUtils.isStringEqual(group_id, mEntity.group_id)) {
            return false;
        }
        if (!FileUtils.isStringEqual(folder_path, mEntity.folder_path)) {
            return false;
        }
        if (!FileUtils.isStringEqual(target_folder_path, mEntity.target_folder_path)) {
            return false;
        }
        if (filelist != mEntity.filelist) {
            return false;
        }
        return false;
    }
}
