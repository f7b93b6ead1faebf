/*
 * Runnable that loads one page of recent groups from LatelyManager and posts them to the handler
 * with offset in arg1 and limit in arg2, so the receiver knows which page arrived. It then logs
 * the time taken and the row count.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.LatelyItemBean;
import com.cydeza.meicloud.db.LatelyManager;
import com.cydeza.meicloud.util.Logger;

import java.util.List;

/**
 * 加载最近列表
 */

public class LoadLatelyGroupTask implements Runnable {
    private String taskName = "LoadLatelyGroupTask";

    private Context context;
    private Handler handler;
    private int offset;
    private int limit;
    private int messageWhat;

    public LoadLatelyGroupTask(Context context, Handler handler, int offset, int limit,int messageWhat) {
        this.context = context;
        this.handler = handler;
        this.offset = offset;
        this.limit = limit;
        this.messageWhat = messageWhat;
    }
    /**
     * Shorthand that uses what 1283 for callers that don't need their own message code.
     */
    public LoadLatelyGroupTask(Context context, Handler handler, int offset, int limit) {
        this(context,handler,offset,limit,1283);
    }

    @Override
    public void run() {
        long startT = System.currentTimeMillis();
        List<LatelyItemBean> list = LatelyManager.getInstance().getLatelyItems(offset,limit);
        Message.obtain(handler, messageWhat, offset,limit,list).sendToTarget();
        // End time is taken after sending, so the logged duration includes posting the message; a
        // null list is logged as size 0.
        long endT = System.currentTimeMillis();
        int size = 0;
        if (list != null)size = list.size();
        Logger.debug(taskName,"读取最近分组耗时:"+(endT-startT)+"---查询出来的数量为:"+size);
    }
}
