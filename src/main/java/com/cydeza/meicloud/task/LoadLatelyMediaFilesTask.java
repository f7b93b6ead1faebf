/*
 * Runnable that loads one page of files for a single recent-items group by passing the bean,
 * offset and limit to LatelyManager. It posts the resulting list to the handler as obj of a what
 * 1283 message, sending it as returned, including null. Exceptions are not caught here.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LatelyItemBean;
import com.cydeza.meicloud.db.LatelyManager;

import java.util.List;

/**
 * 加载最近分组中的文件列表
 */

public class LoadLatelyMediaFilesTask implements Runnable {
    private String taskName = "LoadLatelyMediaFilesTask";

    private Context context;
    private Handler handler;
    private int offset;
    private int limit;
    private LatelyItemBean item;
    public LoadLatelyMediaFilesTask(Context context, Handler handler, LatelyItemBean bean, int offset, int limit) {
        this.context = context;
        this.handler = handler;
        this.item = bean;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public void run() {
        List<FileInfo> list = LatelyManager.getInstance().getFileList(item, offset, limit);
            Message.obtain(handler,1283, list).sendToTarget();
    }
}
