/*
 * Loads one page of entries for a folder on a device and posts them to the Handler as message
 * 0x503, whose obj is a two-element array holding the requested folder id and the result list. The
 * folder id "-1" is handled separately: entries come from the current session user's bound-device
 * records for this device serial, and each has its filepath set to "0". Any other id reads the
 * folder from SpaceFilesDbManager using the page and sort arguments.
 */
package com.cydeza.meicloud.task;

import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.SpaceFilesDbManager;

import java.util.List;

public class LoadFileListTask implements Runnable {
    private String deviceSn;
    private Handler handler;
    private String folderId;
    private int pageNo;
    private int pageSize;
    private int sortType;

    /**
     * @param folderId 文件夹id
     */
    public LoadFileListTask(String deviceSn, String folderId, Handler handler, int pageNo, int pageSize, int sortType) {
        this.folderId = folderId;
        this.handler = handler;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.sortType = sortType;
        this.deviceSn = deviceSn;
    }

    @Override
    public void run() {
        Object[] os = new Object[2];
        os[0] = folderId;
        // folderId must be non-null, since equals is called on it directly.
        if (folderId.equals("-1")) {
            List<FileInfo> list = BindYunbangManager.getInstance().queryFileInfos(SessionManager.getInstance().getUid(),deviceSn);
            os[1] = list;
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    FileInfo f = list.get(i);
                    // Root entries are changed in place, so the list objects posted below already
                    // carry filepath "0".
                    f.filepath = "0";
                }
            }
        } else {
            os[1] = SpaceFilesDbManager.queryFiles(deviceSn, folderId, pageNo, pageSize, sortType);
        }
        // The folder id travels in os[0] next to the list in os[1], so the receiver gets both in
        // one message.
        Message.obtain(handler, 0x503, os).sendToTarget();
    }
}
