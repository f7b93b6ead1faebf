/*
 * Queries the upload list for meiid and merges it with what the client already holds.
 * getDatabaseData loads local upload requests from ChatDao into reqlist, using the same meiid,
 * offset, querynums, is_completed and order_kind. onEncode sends those query parameters plus the
 * req_id and date_modified of each local request. reqlist is only sent if it was filled before
 * onEncode runs. onDecode reads the reply into dellist (req_ids) and uploadlist (full upload
 * records, each with an optional nested file list).
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.UploadRequestBean;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询客户端的上传列表
 */
public class Entity3925 extends EntityImpl implements Serializable {

    private static final long serialVersionUID = 1L;

    public long meiid;
    public int code;
    public String message;

    public int is_completed; /* 0:未完成列表,1:完成列表 */
    public int offset;
    public int querynums;
    public int order_kind;
    /**
     * Filled by onDecode; stays null when the reply has no uploadlist or an empty one.
     */
    public List<UploadRequestBean> uploadlist;

    /**
     * req_ids taken from the reply's dellist; null when that array is absent or empty.
     */
    public List<String> dellist;

    /**
     * Local upload requests loaded by getDatabaseData; their ids and modification times are what
     * onEncode reports to the server.
     */
    public List<UploadRequestBean> reqlist;

    public Entity3925() {
        super(3925, 0);
        setPriority(99);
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
    public void getDatabaseData() {
        // Only is_completed == 1 queries the completed list; any other value, such as 0 or 2, is
        // passed as false.
        reqlist = ChatDao.queryUploadRequests(meiid, offset, querynums, is_completed == 1, order_kind);
    }

    @Override
    public String onEncode() {
        JSONObject jsonRoot = new JSONObject();
        try {
            jsonRoot.put("sessionkey", getNormalSessionKey());
            jsonRoot.put("meiid", getMeiid());
            jsonRoot.put("is_completed", is_completed);
            jsonRoot.put("offset", offset);
            jsonRoot.put("querynums", querynums);
            jsonRoot.put("order_kind", order_kind);
            // When reqlist is null or empty the reqlist key is left out entirely rather than sent
            // as an empty array.
            if (reqlist != null && reqlist.size() > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < reqlist.size(); i++) {
                    UploadRequestBean uprBean = reqlist.get(i);
                    JSONObject idjb = new JSONObject();
                    // Each local request is reduced to its req_id and date_modified; no other bean
                    // fields go to the server.
                    idjb.put("req_id", uprBean.reqId);
                    idjb.put("date_modified", uprBean.dateModified);
                    array.put(idjb);
                }
                jsonRoot.put("reqlist", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRoot.toString();
    }

    @Override
    public void onDecode(String jsonStr) {
        JSONObject jsonRoot;
        try {
            // An empty reply returns before parsing, leaving code, message and both lists
            // unchanged.
            if (TimeStringUtils.isEmpty(jsonStr)) {
                return;
            }

            jsonRoot = new JSONObject(jsonStr);
            setCode(jsonRoot.optInt("code"));
            setMessage(jsonRoot.optString("message"));

            // optJSONArray yields null both when dellist is missing and when it is not an array,
            // so either case skips this block.
            JSONArray array = jsonRoot.optJSONArray("dellist");
            if (array != null && array.length() > 0) {
                dellist = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Each element must be an object with a req_id string. Otherwise a
                    // JSONException jumps to the catch, and the uploadlist section below is never
                    // reached.
                    JSONObject jsonObject = array.getJSONObject(i);
                    dellist.add(jsonObject.getString("req_id"));
                }
            }

            // 新的上传队列
            JSONArray uploadArray = jsonRoot.optJSONArray("uploadlist");
            if (uploadArray != null && uploadArray.length() > 0) {
                uploadlist = new ArrayList<>();
                for (int i = 0; i < uploadArray.length(); i++) {
                    // Most record fields use get* accessors, so a record lacking any of them
                    // throws. Decoding then stops, and uploadlist keeps only the records completed
                    // before it.
                    JSONObject jsonObject = uploadArray.getJSONObject(i);
                    UploadRequestBean urBean = new UploadRequestBean();
                    urBean.meiid = jsonObject.getLong("meiid");
                    urBean.accountNumber = jsonObject.getString("account_number");
                    urBean.password = jsonObject.getString("password");
                    urBean.reqId = jsonObject.getString("req_id");
                    urBean.clientReqId = jsonObject.getString("client_req_id");
                    urBean.deviceSn = jsonObject.getString("device_sn");
                    urBean.uploadKind = jsonObject.getInt("upload_kind");
                    urBean.fileId = jsonObject.getString("fileid");
                    urBean.size = jsonObject.getLong("size");
                    urBean.displayName = jsonObject.getString("filename");
                    urBean.isFile = jsonObject.getInt("is_file");
                    urBean.status = jsonObject.getInt("status");
                    urBean.localPath = jsonObject.getString("local_path");
                    urBean.uploadPath = jsonObject.getString("upload_path");
                    urBean.targetName = jsonObject.getString("target_name");
                    urBean.displayUploadPath = jsonObject.getString("display_upload_path");
                    urBean.mediaType = jsonObject.getInt("mediatype");
                    urBean.groupId = jsonObject.getString("group_id");
                    urBean.errorCode = jsonObject.getInt("error_code");
                    urBean.duration = jsonObject.getInt("duration");
                    urBean.orientation = jsonObject.getInt("orientation");
                    urBean.dateAdded = jsonObject.getLong("date_added");
                    urBean.dateModified = jsonObject.getLong("date_modified");
                    // yunbangSn is not read from the reply; it is this entity's device serial,
                    // which falls back to the main serial when unset.
                    urBean.yunbangSn = getDeviceSn();

                    // The nested file list is optional; when it is absent or empty,
                    // urBean.filelist stays unset.
                    JSONArray fileArray = jsonObject.optJSONArray("filelist");
                    if (fileArray != null && fileArray.length() > 0) {
                        urBean.filelist = new ArrayList<>();
                        for (int j = 0; j < fileArray.length(); j++) {
                            JSONObject fileJb = fileArray.getJSONObject(j);
                            FileInfo finfo = new FileInfo();
                            // Keys read with get* are required and throw when missing. Keys read
                            // with opt* default to an empty string or 0.
                            finfo.is_file = fileJb.getInt("is_file");
                            finfo.fileid = fileJb.getString("fileid");
                            finfo.filepath = fileJb.getString("filepath");
                            finfo.parentPath = fileJb.getString("parent_path");
                            finfo.thumbpath = fileJb.optString("thumbpath");
                            finfo.localpath = fileJb.optString("localpath");
                            finfo.deviceid = fileJb.optString("deviceid");
                            finfo.filename = fileJb.optString("filename");
                            finfo.filesize = fileJb.getLong("filesize");
                            finfo.mediatype = fileJb.getInt("mediatype");
                            finfo.width = fileJb.getInt("width");
                            finfo.height = fileJb.getInt("height");
                            finfo.longitude = fileJb.getDouble("longitude");
                            finfo.latitude = fileJb.getDouble("latitude");
                            finfo.year = fileJb.getInt("year");
                            finfo.month = fileJb.getInt("month");
                            finfo.day = fileJb.getInt("day");
                            finfo.orientation = fileJb.getInt("orientation");
                            finfo.datetaken = fileJb.getLong("datetaken");
                            finfo.duration = fileJb.getLong("duration");
                            finfo.md5 = fileJb.optString("md5");
                            finfo.dateadded = fileJb.getLong("dateadded");
                            finfo.datemodified = fileJb.getLong("datemodified");
                            // file_modified and sync_status are optional and default to 0 when the
                            // entry omits them.
                            finfo.file_modified = fileJb.optLong("file_modified");
                            finfo.sync_status = fileJb.optInt("sync_status");
                            urBean.filelist.add(finfo);
                        }
                    }
                    // A record is appended only after its whole file list has parsed, so a failure
                    // midway drops that record.
                    uploadlist.add(urBean);
                }
            }
        } catch (JSONException e) {
            // Any parse failure is only printed; code and message may already be set while the
            // lists are partial or null.
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        Entity3925 entity3925 = (Entity3925) o;

        // Equality uses handler identity, offset, is_completed and querynums. meiid and order_kind
        // are not compared.
        if (getHandler() != entity3925.getHandler()) return false;
        if (offset != entity3925.offset) return false;
        if (is_completed != entity3925.is_completed) return false;
        return querynums == entity3925.querynums;
    }
}
