/*
 * Builds the command 3001 request for one page of a folder's file list and parses the reply into
 * file entries. getDatabaseData loads the locally stored files for the same folder page into
 * reqFileList, and onEncode sends them as fileid/datemodified pairs beside the paging fields.
 * onDecode fills the returned paths, the ids in dellist and the entries in filelist, tagging each
 * entry with the requested folder_path. equals treats two requests for the same folder page, order
 * and handler as one request.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作名称：返回设备文件列表
 */
public class Entity3001 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3001";
    private static final long serialVersionUID = 1L;

    /**
     * Starts at -999 so a caller can tell that no reply code was parsed; it stays -999 when
     * onDecode fails before reading code.
     */
    public int code = -999;
    public String message;
    public long meiid;
    public String folder_path;//文件夹路径
    public int offset;
    public int querynums;
    public int order_kind;
    /**
     * onDecode adds to this list and never clears it, so decoding a second reply into the same
     * object appends to the first reply's entries.
     */
    public List<FileInfo> filelist = new ArrayList<>();
    /**
     * getDatabaseData sets this; when it is null or empty, onEncode leaves the filelist key out
     * entirely.
     */
    public List<FileInfo> reqFileList;

    //返回参数
    public String backFolderPath;
    public String backDisplayPath;
    public String backParentFolderPath;
    public String backParentDisplayPath;
    /**
     * Stays null unless the reply carries a non-empty dellist array, so callers must check for
     * null rather than for an empty list.
     */
    public List<String> dellist;

    public Entity3001() {
        super(3001, 0);
        setPriority(98);
    }

    @Override
    public String onEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put("meiid", meiid);
            json.put("sessionkey", getNormalSessionKey());
            json.put("folder_path", folder_path);//文件夹路径
            json.put("offset", offset);
            json.put("querynums", querynums);
            json.put("order_kind", order_kind);
            if (reqFileList != null && reqFileList.size() > 0) {
                JSONArray jArray = new JSONArray();
                // Only fileid and datemodified go out per local file; two local files give an
                // array of two objects, each holding just those two keys.
                for (FileInfo fileInfo : reqFileList) {
                    JSONObject item = new JSONObject();
                    item.put("fileid", fileInfo.fileid);
                    item.put("datemodified", fileInfo.datemodified);
                    jArray.put(item);
                }
                json.put("filelist", jArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The string is taken before sessionkey is removed, so the returned request still carries
        // the key and only the logged copy lacks it.
        String text = json.toString();
        // 日志中不输出会话密钥
        json.remove("sessionkey");
        Logger.debug(TAG, "请求参数为:" + json.toString());
        return text;
    }

    @Override
    public void onDecode(String text) {
        Logger.debug(TAG, "3001返回数据为:" + text);
        try {
            JSONObject json = new JSONObject(text);
            // A missing code, message or any of the four path fields throws straight to the catch,
            // so the fields after it and both lists stay unset.
            code = json.getInt("code");
            message = json.getString("message");
            backFolderPath = json.getString("folder_path");
            backDisplayPath = json.getString("display_path");
            backParentFolderPath = json.getString("parent_folder_path");
            backParentDisplayPath = json.getString("parent_display_path");
            //这个JSONArray可能为空
            JSONArray jdellist = json.optJSONArray("dellist");
            if (jdellist != null && jdellist.length() > 0) {
                dellist = new ArrayList<String>();
                for (int i = 0; i < jdellist.length(); i++) {
                    JSONObject job = jdellist.getJSONObject(i);
                    String fileid = job.getString("fileid");
                    dellist.add(fileid);
                }
            }
            //这个JSONArray可能为空
            JSONArray jfilelist = json.optJSONArray("filelist");
            if (jfilelist != null && jfilelist.length() > 0) {
                for (int i = 0; i < jfilelist.length(); i++) {
                    JSONObject job = jfilelist.getJSONObject(i);
                    // Fields read with get* are required and stop the whole parse if absent, while
                    // opt* fields default to an empty string or 0; entries added before a failure
                    // stay in filelist.
                    FileInfo info = new FileInfo();
                    info.is_file = job.getInt("is_file");
                    info.fileid = job.getString("fileid");
                    info.filepath = job.getString("filepath");
                    info.thumbpath = job.optString("thumbpath");
                    info.localpath = job.optString("localpath");
                    info.deviceid = job.optString("deviceid");
                    info.filename = job.optString("filename");
                    info.filesize = job.getLong("filesize");
                    info.mediatype = job.getInt("mediatype");
                    info.width = job.getInt("width");
                    info.height = job.getInt("height");
                    info.longitude = job.getDouble("longitude");
                    info.latitude = job.getDouble("latitude");
                    info.year = job.getInt("year");
                    info.month = job.getInt("month");
                    info.day = job.getInt("day");
                    info.orientation = job.getInt("orientation");
                    info.datetaken = job.getLong("datetaken");
                    info.duration = job.getLong("duration");
                    info.md5 = job.optString("md5");
                    info.dateadded = job.getLong("dateadded");
                    info.datemodified = job.getLong("datemodified");
                    info.file_modified = job.optLong("file_modified");
                    // parentPath comes from the request's folder_path, not from the reply's
                    // backFolderPath, so it is only meaningful when the request field was set.
                    info.parentPath = folder_path;
                    info.sync_status = job.optInt("sync_status");
                    Logger.debug(TAG, "获取到的镜像状态为：" + info.sync_status);

                    filelist.add(info);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "解析数据发生了异常", e);
        }
    }

    @Override
    public void getDatabaseData() {
        //获取客户端文件列表
        reqFileList = SpaceFilesDbManager.queryFiles(getDeviceSn(), folder_path, offset, querynums, order_kind);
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
        return this.message;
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
        Entity3001 other = (Entity3001) obj;
        // A request with a null folder_path equals no other instance; it equals only itself,
        // through the identity check above.
        if (this.folder_path == null) {
            return false;
        } else if (!this.folder_path.equals(other.folder_path)) {
            return false;
        }
        if (this.offset != other.offset)
            return false;
        if (this.querynums != other.querynums)
            return false;
        if (this.order_kind != other.order_kind)
            return false;
        // Handlers are compared by reference, so identical page requests from different handlers
        // stay distinct.
        return this.getHandler() == other.getHandler();
    }

    @Override
    public long getTimeout() {
        long timeout = 10000L;
        return timeout;
    }
}
