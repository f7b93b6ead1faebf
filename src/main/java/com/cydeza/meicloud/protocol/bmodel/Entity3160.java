/*
 * Describes one file upload to the cloud. Its public fields hold the file's metadata, which
 * onEncode turns into the JSON request. onDecode reads the server reply into code, message, offset
 * and paths, and into a FileInfo and a LatelyBean when the reply carries them. equals decides when
 * two queued uploads are the same record, with upload_prior choosing which fields are compared.
 * getShowUploadPath builds the label shown for the upload target from targetName and the decoded
 * or local display path.
 */
package com.cydeza.meicloud.protocol.bmodel;

import android.text.TextUtils;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LatelyBean;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Entity3160 extends EntityImpl implements Serializable {

    private static final long serialVersionUID = -2960340327975154849L;
    private static final String TAG = "Entity3160";
    /************************下面全部为用户数据******************************/
    public long meiid;
    public String fileid; // 相片id(必选)
    public int upload_kind;
    public String account_number; //标签（可选）
    /**
     * Sent as-is and compared in equals when upload_prior is 10 or 20.
     */
    public String group_id;
    public String folder_path; // 自动创建的文件目录(必选)
    public int year; // 拍摄年
    public int month; // 拍摄月
    public int day; // 拍摄日
    public long phototime; // 拍摄时间
    public double latitude; // 纬度
    public double longitude; // 经度
    public String filename; //相片名称(带后缀)(必选)
    public String extenname; // 扩展名
    public long filesize; // 相片文件大小(字节)
    public String localpath; // 相片在本地中的路径
    public String deviceid; // 设备号(必选)
    public int orientation; // 相片的方向
    public String md5; //md5 上传之前校验码
    public int file_count; //文件夹下的子文件夹个数
    public long bank_width; //带宽限制
    public int mediaType; // 文件类型，FileTypes.getFileType 的值
    /********************************************************/
    //------------------------额外------------------------
    public long duration; // 持续时间
    public long date_added; // 添加时间
    public long date_modified; // 最后修改时间
    public int width; // 图片宽
    public int height; // 图片高
    public int uploadStatus = 0;
    public boolean isSuccess = false;// 文件传输是否成功

    public int code;
    public String message;

    /**
     * Filled by onDecode from the reply's req_fileid, or "" when the reply lacks it.
     */
    public String backFileId;
    /**
     * Used as the leading part of the string returned by getShowUploadPath.
     */
    public String targetName;

    public int group_type;//请求类型
    public ChatTargetType mTargetType;

    public long uploadsize =0;

    //备份的时候优先级
    public int upload_prior;
    /**
     * Sent in the request and compared in equals when upload_prior is 10 or 20.
     */
    public String share_id;

    public String yunbang_sn;
    public long startUploadTime ;
    public boolean isPauseed = false;
    /**
     * Set by onDecode from the reply's required offset key; a reply without it throws there,
     * leaving filepath, display_path and both beans untouched.
     */
    public long offset;
    public boolean is4GTransmit = false;
    /**
     * Only created by onDecode when the reply's lately_id is above zero; otherwise it keeps its
     * earlier value.
     */
    public LatelyBean latelyBean;
    /**
     * Only created by onDecode when the reply has a non-empty filepath; otherwise it keeps its
     * earlier value.
     */
    public FileInfo fileInfo;
    // 获得系统型号
    public String system_model = FileUtils.getDeviceModel();
    public String filepath; //  相片路径
    public String display_path; //显示路径，注意和filepath的区别，显示用此路径
    /**
     * getShowUploadPath reads this only when display_path is null or empty.
     */
    public String local_display_path; //显示路径，单个文件夹下的文件上传，需要完整显示路径

    public Entity3160() {
        super(3160, 0);
    }

    @Override
    public String onEncode() {
        // Android's JSONObject drops a key whose value is null, so unset strings such as
        // account_number, group_id or share_id are left out rather than sent as null.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("sessionkey", getNormalSessionKey());
            jsonObj.put("meiid", getMeiid());
            jsonObj.put("account_number", account_number);// "account_number":"标签"
            jsonObj.put("fileid", fileid);//必选
            jsonObj.put("upload_kind", getUpload_kind());
            jsonObj.put("folder_path", folder_path);//必选
            // conflict_strategy and clienttype are fixed values sent with every request.
            jsonObj.put("conflict_strategy", 2);
            jsonObj.put("year", getYear());// 年
            jsonObj.put("month", getMonth());// 月
            jsonObj.put("day", getDay());// 日
            jsonObj.put("phototime", getPhototime());
            // JSONObject.put rejects NaN or infinite doubles with JSONException; the catch then
            // ends the build here, so every key after this one is missing from the returned
            // string.
            jsonObj.put("latitude", getLatitude());// 经纬度
            jsonObj.put("longitude", getLongitude());
            jsonObj.put("filename", getFilename());// 文件名字
            jsonObj.put("filesize", getFilesize());
            jsonObj.put("localpath", localpath);// 本机路径
            // A null or empty deviceid falls back to DeviceUtils.getDeviceId(), so the key is
            // always present.
            jsonObj.put("deviceid", TextUtils.isEmpty(deviceid) ? DeviceUtils.getDeviceId() : deviceid);//必选
            jsonObj.put("orientation", getOrientation());
            // A null md5 is sent as an empty string, so this key is always present, unlike the
            // other optional strings.
            jsonObj.put("md5", TextUtils.isEmpty(md5) ? "" : md5);
            jsonObj.put("duration", getDuration());
            jsonObj.put("system_model", system_model);
            jsonObj.put("clienttype", 3);//客户端类型
            jsonObj.put("group_id", group_id);
            jsonObj.put("share_id", share_id);
            // 上传文件的最后修改时间
            File uploadFile = new File(localpath);
            // File.lastModified returns 0 when the file at localpath does not exist or cannot be
            // read, so file_modified is 0 in that case.
            long lastModified = uploadFile.lastModified();
            jsonObj.put("file_modified",lastModified);
        } catch (JSONException e) {
            // A failed put is only logged; the partly built object is still returned.
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    @Override
    public void onDecode(String jsonStr) {
        try {
            // code, message and offset are read with get*, which throws on a missing key; the
            // catch then leaves every later field with its previous value, so the order of these
            // reads decides what gets filled in.
            JSONObject jsonObject = new JSONObject(jsonStr);
            code = jsonObject.getInt("code");
            message = jsonObject.getString("message");
            // opt* calls return "" or 0 for a missing key instead of throwing.
            backFileId = jsonObject.optString("req_fileid");
            offset = jsonObject.getLong("offset");
            filepath = jsonObject.optString("filepath");//文件路径
            display_path = jsonObject.optString("display_path");//显示路径
            file_count = jsonObject.optInt("file_count");//文件夹下的子文件夹个数
            if (!TextUtils.isEmpty(filepath)) {
                // fileInfo is assigned before its fields are read, so a missing required key such
                // as is_file or width leaves a partly filled FileInfo on the entity.
                fileInfo = new FileInfo();
                fileInfo.fileid = jsonObject.optString("fileid");
                fileInfo.is_file = jsonObject.getInt("is_file");
                fileInfo.filepath = filepath;
                fileInfo.thumbpath = jsonObject.optString("thumbpath");
                fileInfo.localpath = jsonObject.optString("localpath");
                fileInfo.deviceid = jsonObject.optString("deviceid");
                fileInfo.filename = jsonObject.optString("filename");
                fileInfo.filesize = jsonObject.getLong("filesize");
                fileInfo.mediatype = jsonObject.getInt("mediatype");
                fileInfo.width = jsonObject.getInt("width");
                fileInfo.height = jsonObject.getInt("height");
                fileInfo.longitude = jsonObject.getDouble("longitude");
                fileInfo.latitude = jsonObject.getDouble("latitude");
                fileInfo.year = jsonObject.getInt("year");
                fileInfo.month = jsonObject.getInt("month");
                fileInfo.day = jsonObject.getInt("day");
                fileInfo.orientation = jsonObject.getInt("orientation");
                fileInfo.datetaken = jsonObject.getLong("datetaken");
                fileInfo.duration = jsonObject.getLong("duration");
                fileInfo.md5 = jsonObject.optString("md5");
                fileInfo.dateadded = jsonObject.getLong("dateadded");
                fileInfo.datemodified = jsonObject.getLong("datemodified");
                fileInfo.file_modified = jsonObject.optLong("file_modified");
            }
            // optLong gives 0 for a missing lately_id, so no LatelyBean is made in that case.
            long lately_id = jsonObject.optLong("lately_id");
            if(lately_id>0){
                // Reads the same top-level keys as the FileInfo block, but fileid and filepath are
                // required here; a reply with lately_id and no fileid throws after
                // lately_datemodified and leaves a partly filled latelyBean.
                latelyBean = new LatelyBean();
                latelyBean.lately_id = lately_id;
                latelyBean.action_kind = jsonObject.getInt("action_kind");
                latelyBean.device_type = jsonObject.getInt("device_type");
                latelyBean.lately_dateadded = jsonObject.optLong("lately_dateadded");
                latelyBean.lately_datemodified = jsonObject.optLong("lately_datemodified");
                latelyBean.fileid = jsonObject.getString("fileid");
                latelyBean.filepath = jsonObject.getString("filepath");
                latelyBean.thumbpath = jsonObject.optString("thumbpath");
                latelyBean.localpath = jsonObject.optString("localpath");
                latelyBean.deviceid = jsonObject.optString("deviceid");
                latelyBean.filename = jsonObject.optString("filename");
                latelyBean.filesize = jsonObject.getLong("filesize");
                latelyBean.mediatype = jsonObject.getInt("mediatype");
                latelyBean.width = jsonObject.getInt("width");
                latelyBean.height = jsonObject.getInt("height");
                latelyBean.longitude = jsonObject.getDouble("longitude");
                latelyBean.latitude = jsonObject.getDouble("latitude");
                latelyBean.year = jsonObject.getInt("year");
                latelyBean.month = jsonObject.getInt("month");
                latelyBean.day = jsonObject.getInt("day");
                latelyBean.orientation = jsonObject.getInt("orientation");
                latelyBean.datetaken = jsonObject.getLong("datetaken");
                latelyBean.duration = jsonObject.getLong("duration");
                latelyBean.md5 = jsonObject.optString("md5");
                latelyBean.dateadded = jsonObject.getLong("dateadded");
                latelyBean.datemodified = jsonObject.getLong("datemodified");
                latelyBean.file_modified = jsonObject.optLong("file_modified");
                latelyBean.is_file = jsonObject.getInt("is_file");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public long getUploadsize() {
        return uploadsize;
    }

    public void setUploadsize(long uploadsize) {
        this.uploadsize = uploadsize;
    }

    public long getMeiid() {
        return meiid;
    }

    public void setMeiid(long meiid) {
        this.meiid = meiid;
    }

    /************************setter or getter**************************/
    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public long getPhototime() {
        return phototime;
    }

    public void setPhototime(long phototime) {
        this.phototime = phototime;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getExtenname() {
        return extenname;
    }

    public void setExtenname(String extenname) {
        this.extenname = extenname;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public String getLocalPath() {
        return localpath;
    }

    public void setLocalPath(String localPath) {
        this.localpath = localPath;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getUpload_kind() {
        return upload_kind;
    }

    public void setUpload_kind(int upload_kind) {
        this.upload_kind = upload_kind;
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

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        // Requires exactly the same class, so a subclass instance never equals an Entity3160.
        if (getClass() != o.getClass())
            return false;

        Entity3160 other = (Entity3160) o;
        //同一条3160记录判定：deviceSn、fileId、upload_prior，再按upload_prior比较其余字段
        if (upload_prior != other.upload_prior) return false;
        if (!FileUtils.isStringEqual(fileid, other.fileid))
            return false;
        if (!FileUtils.isStringEqual(getDeviceSn(), other.getDeviceSn()))
            return false;

        if (upload_prior == 1) {
            if (FileUtils.isStringEqual(folder_path, other.folder_path))
                return true;
            else
                return false;
        } else if (upload_prior == 10) {
            if (!FileUtils.isStringEqual(group_id, other.group_id))
                return false;
            if (!FileUtils.isStringEqual(share_id, other.share_id))
                return false;
            return true;
        } else if (upload_prior == 20) {
            if (!FileUtils.isStringEqual(group_id, other.group_id))
                return false;
            if (!FileUtils.isStringEqual(share_id, other.share_id))
                return false;
            if (!FileUtils.isStringEqual(fileid, other.fileid))
                return false;
            if (!FileUtils.isStringEqual(folder_path, other.folder_path))
                return false;
            return true;
        } else if (upload_prior == 30) {
            return true;
        }else if(upload_prior ==0){
            return true;
        }else if(upload_prior ==5){
            return true;
        }
        return false;
    }


    public String getFolder_path() {
        return folder_path;
    }

    public void setFolder_path(String folder_path) {
        this.folder_path = folder_path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getBank_width() {
        return bank_width;
    }

    public void setBank_width(long bank_width) {
        this.bank_width = bank_width;
    }

    /**
     * Returns fileid under the getter name that Entity3161 also uses.
     */
    public String getImageid() {
        return fileid;
    }

    @Override
    public String toString() {
        // Shows meiid plus the three keys that equals checks first.
        return "Entity3160{" +
                "meiid=" + meiid +
                ", fileid='" + fileid + '\'' +
                ", upload_prior='" + upload_prior + '\'' +
                ", deviceSn='" + getDeviceSn() + '\'' +
                '}';
    }

    /**
     * Prefers display_path and falls back to local_display_path, keeps only the parent directory,
     * makes sure it starts with "/" and puts targetName in front. Example: targetName "Photos"
     * with display_path "a/b/c.jpg" gives parent "a/b", then "/a/b", then "Photos/a/b"; a bare
     * name such as "c.jpg" has no parent, so the result is just "Photos".
     */
    public String getShowUploadPath() {
        // 目标名加上显示路径的上级目录
        String path = TextUtils.isEmpty(display_path) ? local_display_path : display_path;
        if(TextUtils.isEmpty(path)) {
            path = "";
        } else {
            // getParent returns null for a path with no separator, and the next check turns that
            // into "".
            path = new File(path).getParent();
            if(TextUtils.isEmpty(path)) {
                path = "";
            } else {
                // An absolute parent already starts with "/", so only a relative one gets it
                // added.
                if(!path.startsWith("/")) {
                    path = "/" + path;
                }
            }
        }
        path = targetName + path;
        return path;
    }

}
