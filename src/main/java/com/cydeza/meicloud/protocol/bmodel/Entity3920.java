/*
 * Pages through the copy-to-local task list of type 3920 and compares it with the local database.
 * getDatabaseData reads stored requests for meiid into reqlist, using offset and querynums as the
 * window. onEncode sends the paging settings plus each stored request's req_id and date_modified.
 * onDecode fills dellist with req_ids and downloadlist with full task records from the reply.
 * reqlist is filled only by getDatabaseData here, so calling it before onEncode is what puts
 * stored requests into the message. meiid, offset, querynums and is_completed must be set before
 * both calls.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.DownloadRequestBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家庭相册终端查询Copy文件到本地的任务列表
 */

public class Entity3920 extends EntityImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    public long meiid; //meiid
    public int code; //消息级返回码
    /**
     * Holds req_id strings taken from the reply. It stays null until a reply with a non-empty
     * dellist arrives.
     */
    public List<String> dellist; //删除的拷贝Copy文件到本地的任务列表
    public List<DownloadRequestBean> downloadlist; //拷贝到本地的任务列表
    public String message; //消息级错误信息
    /**
     * Sent as is in the message. In getDatabaseData only the value 1 passes true to the query, and
     * any other value, such as 0 or 2, passes false.
     */
    public int is_completed; //是否完成
    public int offset; //偏移量
    public int querynums; //拉取条数大小
    /**
     * Read from the local database by getDatabaseData. Only reqId and dateModified of each bean
     * are sent.
     */
    public List<DownloadRequestBean> reqlist; //从本地数据库读出、发送到服务器的任务
    public int order_kind;//排序方式

    public Entity3920() {
        super(3920, 0);
        setPriority(99);
    }

    @Override
    public String onEncode() {
        JSONObject mJsonObject = new JSONObject();

        try {
            mJsonObject.put("sessionkey", getNormalSessionKey());
            mJsonObject.put("meiid", getMeiid());
            // The same offset and querynums are passed to ChatDao.queryDownloadRequests in
            // getDatabaseData. With offset 20 and querynums 10, the local read and the request
            // both carry 20 and 10.
            mJsonObject.put("is_completed", is_completed);
            mJsonObject.put("offset", offset);
            mJsonObject.put("querynums", querynums);
            mJsonObject.put("order_kind", order_kind);

            // When reqlist is null or empty the reqlist key is left out entirely, instead of being
            // sent as an empty array.
            if(null != reqlist && reqlist.size() > 0){
                JSONArray mArray2 = new JSONArray();
                for (int i = 0; i < reqlist.size(); i++){

                    DownloadRequestBean requestBean = reqlist.get(i);
                    JSONObject mObject = new JSONObject();
                    mObject.put("req_id", requestBean.reqId);
                    mObject.put("date_modified", requestBean.dateModified);
                    mArray2.put(mObject);
                }
                mJsonObject.put("reqlist", mArray2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mJsonObject.toString();
    }

    @Override
    public void onDecode(String json) {
        try {
            // Empty input returns before any field is touched, so all earlier values remain.
            if (TimeStringUtils.isEmpty(json))
                return;
            JSONObject mJsonObject = new JSONObject(json);
            setCode(mJsonObject.optInt("code"));
            setMessage(mJsonObject.optString("message"));

            JSONArray jsonArray = mJsonObject.optJSONArray("dellist");
            // Each dellist element is a JSON object, and only its req_id is kept. The list is
            // replaced only when the array is non-empty.
            if(null != jsonArray && jsonArray.length() > 0){
                dellist = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    dellist.add(object.getString("req_id"));
                }
            }

            JSONArray mArray = mJsonObject.optJSONArray("downloadlist");
            // downloadlist is replaced only for a non-empty array. Otherwise it keeps its previous
            // value.
            if(null != mArray && mArray.length() > 0){
                downloadlist = new ArrayList<>();
                for (int i = 0; i < mArray.length(); i++) {
                    JSONObject object = mArray.getJSONObject(i);
                    DownloadRequestBean reqBean = new DownloadRequestBean();
                    // Every key read here with getLong, getString or getInt is required. A missing
                    // one throws, the bean being built is dropped, and later tasks are skipped,
                    // while tasks already added stay in downloadlist.
                    reqBean.meiid = object.getLong("meiid");
                    reqBean.reqId = object.getString("req_id");
                    reqBean.clientReqId = object.getString("client_req_id");
                    reqBean.deviceSn = object.getString("device_sn");
                    reqBean.fileId = object.getString("fileid");
                    reqBean.size = object.getLong("size");
                    reqBean.displayName = object.getString("filename");
                    reqBean.isFile = object.getInt("is_file");
                    reqBean.status = object.getInt("status");
                    reqBean.path = object.getString("path");
                    reqBean.parentPath = object.getString("parent_path");
                    reqBean.savePath = object.getString("save_path");
                    reqBean.mediaType = object.getInt("mediatype");
                    reqBean.groupId = object.getString("group_id");
                    reqBean.queryType = object.getInt("query_type");
                    reqBean.errorCode = object.getInt("error_code");
                    reqBean.orientation = object.getInt("orientation");
                    reqBean.duration = object.getInt("duration");
                    reqBean.localFilePath = object.getString("local_file_path");
                    reqBean.localDisplayFilePath = object.getString("local_display_file_path");
                    reqBean.dateAdded = object.getLong("date_added");
                    reqBean.dateModified = object.getLong("date_modified");

                    // The nested filelist is optional. Inside it, thumbpath, localpath, deviceid,
                    // filename, md5, file_modified and sync_status default to an empty string or
                    // 0, and the other keys are required.
                    JSONArray innerJArray = object.optJSONArray("filelist");
                    if(null != innerJArray && innerJArray.length() > 0){
                        reqBean.filelist = new ArrayList<>();
                        for (int j = 0; j < innerJArray.length(); j++) {
                            JSONObject innerObject = innerJArray.getJSONObject(j);
                            FileInfo info = new FileInfo();

                            info.is_file = innerObject.getInt("is_file");
                            info.fileid = innerObject.getString("fileid");
                            info.filepath = innerObject.getString("filepath");
                            info.parentPath = innerObject.getString("parent_path");
                            info.thumbpath = innerObject.optString("thumbpath");
                            info.localpath = innerObject.optString("localpath");
                            info.deviceid = innerObject.optString("deviceid");
                            info.filename = innerObject.optString("filename");
                            info.filesize = innerObject.getLong("filesize");
                            info.mediatype = innerObject.getInt("mediatype");
                            info.width = innerObject.getInt("width");
                            info.height = innerObject.getInt("height");
                            info.longitude = innerObject.getDouble("longitude");
                            info.latitude = innerObject.getDouble("latitude");
                            info.year = innerObject.getInt("year");
                            info.month = innerObject.getInt("month");
                            info.day = innerObject.getInt("day");
                            info.orientation = innerObject.getInt("orientation");
                            info.datetaken = innerObject.getLong("datetaken");
                            info.duration = innerObject.getLong("duration");
                            info.md5 = innerObject.optString("md5");
                            info.dateadded = innerObject.getLong("dateadded");
                            info.datemodified = innerObject.getLong("datemodified");
                            info.file_modified = innerObject.optLong("file_modified");
                            info.sync_status = innerObject.optInt("sync_status");
                            reqBean.filelist.add(info);
                        }
                    }
                    // The bean is added only after its filelist is fully parsed, so a failure
                    // inside filelist loses the whole task, not just the file.
                    downloadlist.add(reqBean);
                }
            }
        } catch (JSONException e) {
            // The exception is printed rather than swallowed as in the other entities. Lists
            // filled before the failure are kept.
            e.printStackTrace();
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
        Entity3920 entity = (Entity3920) obj;
        if (getHandler() != entity.getHandler())
            return false;
        // Equality uses handler identity plus offset, is_completed and querynums. order_kind,
        // meiid and reqlist are not compared, so two page requests that differ only in order_kind
        // are equal.
        if(offset != entity.offset)
            return false;
        if(is_completed != entity.is_completed)
            return false;
        return querynums == entity.querynums;
    }

    @Override
    public void getDatabaseData() {
        // getDeviceSn comes from EntityImpl. The boolean argument is true only when is_completed
        // is 1.
        reqlist = ChatDao.queryDownloadRequests(meiid,offset,querynums,(is_completed == 1), getDeviceSn());

    }
}
