/*
 * Loads one page of a folder on a device from SpaceFilesDbManager and posts the list to the
 * Handler as message 0x503. It can be cancelled through the public running flag only before run
 * starts.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.util.Logger;

import java.util.List;

public class LoadSpaceFilesTask2 implements Runnable {
    private String folderId;
    private Context context;
    /**
     * Read once at the top of run. Setting it false afterwards does not stop the post.
     */
    public boolean running = true;
    private Handler handler;
    private int pageNo;
    private String deviceSn;
    private int pageSize;
    private int sortType;

    /**
     * @param folderId 文件夹id
     */
    public LoadSpaceFilesTask2(Context context, Handler handler, String deviceSn, int pageNo, int pageSize, int sortType, String folderId) {
        this.context = context;
        this.handler = handler;
        this.deviceSn = deviceSn;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.sortType = sortType;
        this.folderId = folderId;
    }

    @Override
    public void run() {
        if (!running) {
            Logger.debug("LoadSpaceFilesTask", "已经结束运行，直接返回");
            return;
        }
        List<FileInfo> list = SpaceFilesDbManager.queryFiles(folderId, deviceSn, pageNo, pageSize, sortType);
        // obj here is the list itself, whereas LoadFileListTask and LoadGroupFilesTask send 0x503
        // with an Object[] of folder id and list.
        Message.obtain(handler, 0x503, list).sendToTarget();
    }
}
