/*
 * Encodes and decodes command 3802, which lists one folder's files and subfolders a page at a
 * time. getDatabaseData loads locally stored records for the same folder, offset, count and sort
 * order into reqFileList. onEncode then sends each record's fileid and datemodified along with the
 * query. onDecode fills code and message, the returned folder and parent paths, an optional list
 * of removed file ids, and filelist, and tags each returned entry with the requested folder_path.
 */
package com.cydeza.meicloud.protocol.bmodel;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.FileShareDbManager;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity3802 extends EntityImpl implements Serializable {
    private static final String TAG = "Entity3802";
    public long meiid;
    public String folder_path;//需要查询的路径
    public int offset;//偏移量
    public int querynums;//查询数量
    public int order_kind;//排序方式

    public List<FileInfo> reqFileList;//请求参数

    /**
     * Stays -999 until onDecode reads a code from the response, so an instance that was never
     * decoded, or whose response was not JSON or lacked code, still reports -999.
     */
    public int code = -999;
    public String message;


    public String backFolderPath;//返回的查询路径
    public String backDisplayPath;//该文件夹的显示路径名称
    public String backParentFolderPath;//父文件夹路径
    public String backParentDisplayPath;//父文件夹的显示路径名称
    /**
     * Left null unless the response carries a non-empty dellist array; each element contributes
     * its fileid string.
     */
    public List<String> dellist;//删除的文件ID列表
    /**
     * Created once here, and onDecode only appends to it, so decoding twice into the same instance
     * adds to the existing entries instead of replacing them.
     */
    public List<FileInfo> filelist = new ArrayList<>();//返回的文件/文件夹

    private static final long serialVersionUID = 1L;

    public Entity3802() {
        super(3802, 0);
        setPriority(98);
    }

    @Override
    public String onEncode() {
        JSONObject param = new JSONObject();
        try {
            param.put("meiid", meiid);
            param.put("sessionkey", getNormalSessionKey());
            param.put("folder_path", folder_path);
            param.put("offset", offset);
            param.put("querynums", querynums);
            param.put("order_kind", order_kind);
            // Local records are sent only when there is at least one; with a null or empty
            // reqFileList the filelist key is left out entirely. Since only getDatabaseData fills
            // reqFileList, calling onEncode before it sends no local records.
            if (reqFileList != null && reqFileList.size() > 0) {
                JSONArray fileJsonArray = new JSONArray();
                for (FileInfo reqFileInfo : reqFileList) {
                    JSONObject lenJsonObj = new JSONObject();
                    lenJsonObj.put("fileid", reqFileInfo.fileid);
                    lenJsonObj.put("datemodified", reqFileInfo.datemodified);
                    fileJsonArray.put(lenJsonObj);
                }
                param.put("filelist", fileJsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = param.toString();
        Logger.debug(TAG, "请求参数为:" + data);
        return data;
    }

    @Override
    public void onDecode(String data) {
        Logger.debug(TAG, "3802返回数据为:" + data);
        try {
            JSONObject object = new JSONObject(data);

            // getInt and getString throw when a key is missing or has the wrong type, and the
            // catch below then stops parsing but keeps every field already assigned. For example,
            // a response without display_path sets backFolderPath but leaves the parent paths,
            // dellist and filelist untouched.
            code = object.getInt("code");
            message = object.getString("message");

            backFolderPath = object.getString("folder_path");
            backDisplayPath = object.getString("display_path");
            backParentFolderPath = object.getString("parent_folder_path");
            backParentDisplayPath = object.getString("parent_display_path");

            JSONArray delArray = object.optJSONArray("dellist");
            if (delArray != null && delArray.length() > 0) {
                dellist = new ArrayList<>();
                for (int i = 0; i < delArray.length(); i++) {
                    JSONObject delObject = delArray.getJSONObject(i);
                    String delfileid = delObject.getString("fileid");
                    dellist.add(delfileid);
                }
            }

            JSONArray fileListArray = object.optJSONArray("filelist");
            // In each entry the get calls mark required keys, and a missing one aborts the whole
            // loop while keeping the entries already added; optString falls back to an empty
            // string and optLong to 0 for the optional keys.
            if (fileListArray != null && fileListArray.length() > 0) {
                for (int i = 0; i < fileListArray.length(); i++) {
                    JSONObject arrayObj = fileListArray.getJSONObject(i);
                    FileInfo backFileInfo = new FileInfo();
                    backFileInfo.is_file = arrayObj.getInt("is_file");
                    backFileInfo.fileid = arrayObj.getString("fileid");
                    backFileInfo.filepath = arrayObj.getString("filepath");
                    backFileInfo.thumbpath = arrayObj.optString("thumbpath");
                    backFileInfo.localpath = arrayObj.optString("localpath");
                    backFileInfo.deviceid = arrayObj.optString("deviceid");
                    backFileInfo.filename = arrayObj.optString("filename");
                    backFileInfo.filesize = arrayObj.getLong("filesize");
                    backFileInfo.mediatype = arrayObj.getInt("mediatype");
                    backFileInfo.width = arrayObj.getInt("width");
                    backFileInfo.height = arrayObj.getInt("height");
                    backFileInfo.longitude = arrayObj.getDouble("longitude");
                    backFileInfo.latitude = arrayObj.getDouble("latitude");
                    backFileInfo.year = arrayObj.getInt("year");
                    backFileInfo.month = arrayObj.getInt("month");
                    backFileInfo.day = arrayObj.getInt("day");
                    backFileInfo.orientation = arrayObj.getInt("orientation");
                    backFileInfo.datetaken = arrayObj.getLong("datetaken");
                    backFileInfo.duration = arrayObj.getLong("duration");
                    backFileInfo.md5 = arrayObj.optString("md5");
                    backFileInfo.dateadded = arrayObj.getLong("dateadded");
                    backFileInfo.datemodified = arrayObj.getLong("datemodified");
                    backFileInfo.file_modified = arrayObj.optLong("file_modified");

                    // Each entry is tagged with the folder that was requested, not with the
                    // backFolderPath the server returned.
                    backFileInfo.parentPath = folder_path;

                    filelist.add(backFileInfo);
                }
            }

        } catch (Exception e) {
            Logger.error(TAG, "解析数据发生了异常", e);
        }
    }

    @Override
    public void getDatabaseData() {
        // Passes the request's folder, offset, count and sort order to the local query, and
        // onEncode sends the result as filelist.
        reqFileList = FileShareDbManager.queryFileInfos(folder_path, offset, querynums, order_kind);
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
        Entity3802 other = (Entity3802) obj;
        // Handlers are compared by reference, then the paging and sort values, then folder_path
        // through FileUtils.isStringEqual.
        if (getHandler() != other.getHandler()) return false;
        if (offset != other.offset) return false;
        if (querynums != other.querynums) return false;
        if (order_kind != other.order_kind) return false;
        if (!FileUtils.isStringEqual(folder_path, other.folder_path)) return false;
        return true;
    }
}
