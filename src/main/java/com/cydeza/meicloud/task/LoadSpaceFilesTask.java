/*
 * Runnable that loads one page of my-space entries for a path from FileShareDbManager using start
 * index, page size and sort order. It posts the list as obj of a what 1283 message and logs the
 * query time and row count.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.db.FileShareDbManager;
import com.cydeza.meicloud.util.Logger;

import java.util.List;

/**
 * 加载我的空间列表
 */

public class LoadSpaceFilesTask implements Runnable {
    private Context context;
    private Handler handler;
    private String path;
    private int startIndex;
    private int pageSize;
    private int sortOrder;
    /**
     * Public so callers can clear it. It is read only once at the start of run, so clearing it
     * stops a task that has not begun but not one already querying.
     */
    public boolean running = true;//是否在执行的标记

    public LoadSpaceFilesTask(Context context, Handler handler, String path, int startIndex, int pageSize, int sortOrder) {
        this.context = context;
        this.handler = handler;
        this.path = path;
        this.startIndex = startIndex;
        this.pageSize = pageSize;
        this.sortOrder = sortOrder;
    }

    @Override
    public void run() {
        if (!running){
            Logger.debug("LoadSpaceFilesTask","已经结束运行，直接返回");
            return;
        }
        Logger.debug("LoadSpaceFilesTask","开始查询");
        long startT = System.currentTimeMillis();
        List list = FileShareDbManager.queryFileInfos(path, startIndex, pageSize, sortOrder);
        long endT = System.currentTimeMillis();
        Logger.debug("LoadSpaceFilesTask","查询到的数据为:"+list.size()+"---耗时:"+(endT-startT));
        Message.obtain(handler, 1283, list).sendToTarget();
    }

}
