/*
 * Base class for protocol entities, holding the state the request pipeline shares. That state
 * includes the subfunction and subversion ids, the callback Handler and the result type. It also
 * holds a priority and creation time used by compareTo for queue ordering, a status bit mask with
 * a send time, and a device serial that falls back lazily to the session's main serial.
 * decodeFileList is a shared helper for replies that carry file arrays.
 */
package com.cydeza.meicloud.protocol.bmodel;

import android.os.Handler;
import android.text.TextUtils;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EntityImpl implements IEntity, Comparable<EntityImpl> {

    private boolean isShowNetReqDialog;
    protected int subfunction;
    protected int subversion;
    private String mDeviceSn;

    protected Handler handler = null;
    /**
     * Default priority; subclasses such as the 3924 and 3925 entities raise it to 99.
     */
    private int mPriority = 6;
    /**
     * Captured at construction and used as the tie-breaker in compareTo, so earlier-created
     * entities go first among equal priorities.
     */
    private long mCreateTime = System.currentTimeMillis();
    /**
     * Bit mask of statuses. It starts with bit 1 set, and clearStatus keeps only that bit.
     */
    public int mStatus = 1;
    /**
     * Reset to 0 by clearStatus along with the status bits.
     */
    public long mSendTime;

    /**
     * Default result type reported by getResType until setResType changes it.
     */
    protected int resType = 1025;

    public EntityImpl() {
    }

    public EntityImpl(int subfunction, int subversion) {
        this.subfunction = subfunction;
        this.subversion = subversion;
    }

    @Override
    public int getSubfunction() {
        return subfunction;
    }

    public void setSubfunction(int subfunction) {
        this.subfunction = subfunction;
    }

    @Override
    public int getSubversion() {
        return subversion;
    }

    @Override
    public void setSubversion(int subVersion) {
        this.subversion = subVersion;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public String getNormalSessionKey() {
        return SessionManager.getInstance().getDeviceSessionKey(getDeviceSn());
    }


    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public int getResType() {
        return resType;
    }

    @Override
    public String getMessage() {
        return null;
    }

    public void setResType(int resType) {
        this.resType = resType;
    }

    public void getDatabaseData() {

    }

    @Override
    public long getTimeout() {
        // Timeout in milliseconds, here 30 seconds, unless a subclass overrides it.
        return 30000L;
    }

    @Override
    public boolean isShowNetReqDialog() {
        return isShowNetReqDialog;
    }

    public void setShowNetReqDialog(boolean isShowNetReqDialog) {
        this.isShowNetReqDialog = isShowNetReqDialog;
    }

    public void addStatus(int status) {
        mStatus |= status;
    }

    @Override
    public boolean containStatus(int status) {
        // True only when every bit of status is set. For example, mStatus 0b0111 contains 0b0101
        // but not 0b1001. A status of 0 always matches.
        return status == (mStatus & status);
    }

    public boolean pureContainStatus(int status) {
        // True when mStatus has no bits outside status. For example, mStatus 0b0011 with status
        // 0b0111 gives 0b0011 == mStatus, which is true.
        return mStatus == (status & mStatus);
    }

    /**
     * 清除状态，只保留最低位
     */
    public void clearStatus() {
        // Masking with 1 keeps only the lowest bit, so for example 0b1011 becomes 0b0001.
        mStatus &= 1;
        mSendTime = 0;
    }

    @Override
    public int compareTo(EntityImpl another) {
        // The arguments are reversed so that higher priority sorts first. For this = 99 and
        // another = 6, Integer.compare(6, 99) is negative, so this comes first.
        int result = Integer.compare(another.getPriority(), mPriority);
        if (result == 0) {
            // For equal priorities, the smaller (earlier) creation time sorts first, giving FIFO
            // order.
            return Long.compare(mCreateTime, another.mCreateTime);
        }
        return result;
    }

    /**
     * 数值越大优先级越高
     */
    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public String getDeviceSn() {
        // A null or empty serial is replaced by the main serial and cached. If the main serial is
        // also empty, it is queried again on every call.
        if (TextUtils.isEmpty(mDeviceSn)) {
            setDeviceSn(SessionManager.getInstance().getMainSn());
        }
        return mDeviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        mDeviceSn = deviceSn;
    }

    public List<FileInfo> decodeFileList(JSONArray fileArray) throws JSONException {
        List<FileInfo> mFileInfos = null;
        // Returns null, not an empty list, when the array is null or empty.
        if (fileArray != null && fileArray.length() > 0) {
            mFileInfos = new ArrayList<>();
            FileInfo finfo = null;
            for (int i = 0; i < fileArray.length(); i++) {
                // getJSONObject throws when an element is not an object, and the exception
                // propagates to the caller.
                JSONObject jsonObject = fileArray.getJSONObject(i);
                finfo = new FileInfo();
                // Every field is read with opt*, so missing keys become an empty string or 0. The
                // exceptions are longitude and latitude, which become NaN via optDouble.
                finfo.share_id = jsonObject.optString("share_id");
                finfo.fileid = jsonObject.optString("fileid");
                finfo.filepath = jsonObject.optString("filepath");
                finfo.thumbpath = jsonObject.optString("thumbpath");
                finfo.localpath = jsonObject.optString("localpath");
                finfo.deviceid = jsonObject.optString("deviceid");
                finfo.filename = jsonObject.optString("filename");
                finfo.filesize = jsonObject.optLong("filesize");
                finfo.mediatype = jsonObject.optInt("mediatype");
                finfo.width = jsonObject.optInt("width");
                finfo.height = jsonObject.optInt("height");
                finfo.longitude = jsonObject.optDouble("longitude");
                finfo.latitude = jsonObject.optDouble("latitude");
                finfo.year = jsonObject.optInt("year");
                finfo.month = jsonObject.optInt("month");
                finfo.day = jsonObject.optInt("day");
                finfo.orientation = jsonObject.optInt("orientation");
                finfo.datetaken = jsonObject.optLong("datetaken");
                finfo.duration = jsonObject.optLong("duration");
                finfo.md5 = jsonObject.optString("md5");
                finfo.dateadded = jsonObject.optLong("dateadded");
                finfo.datemodified = jsonObject.optLong("datemodified");
                finfo.file_modified = jsonObject.optLong("file_modified");
                finfo.is_file = jsonObject.optInt("is_file");
                mFileInfos.add(finfo);
            }
        }
        return mFileInfos;
    }

}
