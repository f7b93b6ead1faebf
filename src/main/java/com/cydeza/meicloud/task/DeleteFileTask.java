/*
 * Deletes the wallet record matching fileId for the current user, then posts 1303 with arg1 set to
 * 1 to the handler when the delete returns a count above zero, and otherwise posts 1302 carrying
 * the localized delete error text.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.WalletDao;

/**
 * 从数据库中删除一条记录的任务
 */
public class DeleteFileTask implements Runnable {

    private Context context;

    private Handler handler;

    private String fileId;

    private String tag = "DeleteWalletTask";

    public DeleteFileTask(Context context, Handler handler, String fileId) {
        this.context = context;
        this.handler = handler;
        this.fileId = fileId;
    }


    @Override
    public void run() {
        if (WalletDao.getInstance().deleteByAddress(SessionManager.getInstance().getUid(), fileId) > 0) {
            Message.obtain(handler, 1303, 1, 0).sendToTarget();
        } else {
            Message.obtain(handler, 1302, context.getString(R.string.delete_error)).sendToTarget();
        }
    }
}
