/*
 * Records one download or backup transfer: the source file, owning user and device, save path,
 * progress, bandwidth and a Handler. convertFileInfo fills it from a FileInfo and the current
 * session, and equals decides whether two records stand for the same transfer.
 */
package com.cydeza.meicloud.bean;

import android.os.Handler;

import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.FileUtils;

import org.apache.http.util.TextUtils;

public class DownloadBean {
    public int code;
    public boolean isPauseed;
    public boolean isSuccess;
    public String yunbang_sn;
    public long mei_id;
    public long filesize;
    public long add_time;
    public String file_id;
    public String filename;
    public String filepath;
    public String savepath;
    public int download_status;
    public int is_download;// 判断是否是下载或者自动备份或者手动备份
    public long offset;
    public long pre_update_time;
    public long duration;
    public int mediatype;
    public int orientation;
    public long downloadedSize;
    public long bank_width;// 下载的带宽
    public boolean is4GTransmit;
    public long preCalcBankTime;
    
    
    public Handler mHandler;

    /**
     * Two records match when mei_id, filesize, yunbang_sn, file_id, filepath and savepath all
     * agree; progress, status and time fields are ignored, so a paused and a running record of the
     * same transfer compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // An exact class check, so an instance of a subclass never equals a DownloadBean.
        if (getClass() != o.getClass())
            return false;
        DownloadBean other = (DownloadBean) o;
        if (other.mei_id != this.mei_id
                || other.filesize != this.filesize)
            return false;
        // FileUtils.isStringEqual compares fields that may be null.
        if (!FileUtils.isStringEqual(this.yunbang_sn, other.yunbang_sn))
            return false;
        if (!FileUtils.isStringEqual(this.file_id, other.file_id))
            return false;
        if (!FileUtils.isStringEqual(this.filepath, other.filepath))
            return false;
        if (!FileUtils.isStringEqual(this.savepath, other.savepath))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "DownloadBean [file_id=" + this.file_id + ", mei_id="
                + this.mei_id + ", yunbang_sn=" + this.yunbang_sn
                + ", filesize=" + this.filesize + ", filepath=" + this.filepath
                + ", savepath=" + this.savepath + "]";
    }
    
    /**
     * 由FileInfo填充下载实体，保存路径为空时按媒体类型和文件名生成
     *
     * @param item 文件信息
     * @param path 保存路径
     * @param from 下载或备份来源
     */
    public void convertFileInfo(FileInfo item, String path, int from) {
        // The owner is the signed-in user from SessionManager, not the file's own meiid, and
        // add_time is stamped with the current time.
        this.mei_id = SessionManager.getInstance().getUid();
        this.yunbang_sn = item.yunbang_sn;
        this.add_time = System.currentTimeMillis();
        this.duration = item.duration;
        this.file_id = item.fileid;
        this.filename = item.filename;
        this.filepath = item.filepath;
        this.filesize = item.filesize;
        this.mediatype = item.mediatype;
        this.orientation = item.orientation;
        this.is_download = from;

        // TextUtils.isEmpty treats null and an empty string alike; either one makes the save path
        // come from the media type and file name, otherwise the caller's path is kept as given.
        if (TextUtils.isEmpty(path)) {
            path = FileUtils.getSavePath(item.mediatype,item.filename);
            this.savepath = path;
        } else {
            this.savepath = path;
        }
    }

}
