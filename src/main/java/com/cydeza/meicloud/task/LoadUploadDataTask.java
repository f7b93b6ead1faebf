/*
 * Runnable that fetches download entries either from the DownloadManager list (type 0) or from
 * DownloadDao (type 1). It always posts a what 1281 message with the type in arg1.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.common.clientconnect.msgmgr.DownloadManager;
import com.cydeza.meicloud.db.DownloadDao;

import java.util.List;

public class LoadUploadDataTask implements Runnable {
    private String taskName = "LoadUploadDataTask";

    private Context context;
    private Handler handler;
    private int type;

    public LoadUploadDataTask(Context context, Handler handler, int type) {
        this.context = context;
        this.handler = handler;
        this.type = type;
    }

    @Override
    public void run() {
        List<DownloadBean> data = null;
        try {
            if (type == 0) {
                //下载管理器中的列表
                data = DownloadManager.getInstance().getDownloadList();
            } else if (type == 1) {
                //数据库中的列表
                data = DownloadDao.getInstance().queryDownloadTasks(true, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached even after an exception or an unknown type, and in those cases obj is null, so
        // the receiver gets a reply every time and must handle a null list.
        Message.obtain(handler, 1281, type, 0, data).sendToTarget();
    }

}
