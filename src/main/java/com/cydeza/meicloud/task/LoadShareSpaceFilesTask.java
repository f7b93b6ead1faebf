/*
 * Loads one page of files shared with the current session user in a folder on a device through
 * ChatDao. It copies each entry's datemodified into file_modified, then posts the list to the
 * Handler as message 0x501, with arg1 set to 1 when reversed and 0 otherwise. The public running
 * flag is checked once, at entry, so clearing it stops the task only if that happens before run
 * begins.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.util.Logger;

import java.util.List;

public class LoadShareSpaceFilesTask implements Runnable {
    private String folderId;
    private Context context;
    /**
     * Public so the owner can cancel a queued task. After the query starts, clearing it has no
     * effect.
     */
    public boolean running = true;
    private Handler handler;
    private int pageNo;
    private String deviceSn;
    private int pageSize;
    private int sortType;
    private boolean reversed;

    /**
     * @param folderId 文件夹id
     */
    public LoadShareSpaceFilesTask(Context context, Handler handler, String deviceSn, int pageNo, int pageSize, int sortType, String folderId, boolean reversed) {
        this.context = context;
        this.handler = handler;
        this.deviceSn = deviceSn;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.sortType = sortType;
        this.folderId = folderId;
        this.reversed = reversed;
    }

    @Override
    public void run() {
        if (!running) {
            Logger.debug("LoadShareSpaceFilesTask", "已经结束运行，直接返回");
            return;
        }
        List<FileInfo> list = ChatDao.querySharedFiles(context, SessionManager.getInstance().getUid(), folderId, deviceSn, pageNo, pageSize, sortType);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                FileInfo info = list.get(i);
                // After this, file_modified on each shared entry holds the same value as
                // datemodified.
                info.file_modified = info.datemodified;
            }
        }
        // The reversed flag reaches the receiver through arg1; arg2 is always 0, and the list may
        // be null.
        Message.obtain(handler, 0x501, reversed ? 1 : 0, 0, list).sendToTarget();
    }
}
