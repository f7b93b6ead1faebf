/*
 * Runnable that queries one page of a group's files from ChatDao by keyword, page index, sort type
 * and filter, and posts the list under the caller's message code; isRunning lets callers see
 * whether the task has finished.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.ChatDao;

import java.util.List;

/**
 * 加载文件列表
 */

public class LoadPagedFilesTask implements Runnable {
    private Context context;
    private Handler handler;
    private long groupId;
    private int sortType;
    private int filter;
    private String keyword;
    private int pageIndex;
    private int messageWhat;

    private boolean running = true;//是否在执行的标记

    public LoadPagedFilesTask(Context context, Handler handler, long groupId, int sortType, int filter, int pageIndex, int messageWhat, String keyword) {
        this.context = context;
        this.handler = handler;
        this.groupId = groupId;
        this.sortType = sortType;
        this.filter = filter;
        this.pageIndex = pageIndex;
        this.messageWhat = messageWhat;
        this.keyword = keyword;
    }

    @Override
    public void run() {
        if (!running) return;
        //出错时最多重试10次
        int i = 0;
        // loadPage clears running only after the query returns, so a throwing query leaves it true
        // and is retried. After 10 failures the loop ends without sending any message.
        while (running && i < 10) {
            try {
                loadPage();
            } catch (Exception e) {
                e.printStackTrace();
                i++;
            }
        }
        // Set false on both exit paths so isRunning reports the task as finished; running the same
        // task again returns at the first check.
        running = false;
    }

    private void loadPage() {
        List<FileInfo> list = ChatDao.queryGroupFiles(context, groupId, keyword, pageIndex, sortType, filter);
        running = false;
        Message.obtain(handler, messageWhat, list).sendToTarget();
    }

    public boolean isRunning() {
        return running;
    }
}
