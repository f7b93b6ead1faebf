/*
 * Reads the member list for one device serial from GroupMemberCache on the calling thread and
 * posts it to the Handler as message 1283, with the list as obj.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.MemberBean;
import com.cydeza.meicloud.db.GroupMemberCache;

import java.util.List;

public class LoadMemberTask implements Runnable {
    private String tag = "LoadMemberTask";
    private Handler handler;
    private Context context;
    private String sn;

    public LoadMemberTask(Handler handler, Context context, String sn) {
        this.handler = handler;
        this.context = context;
        this.sn = sn;
    }

    @Override
    public void run() {
        List<MemberBean> list = GroupMemberCache.getInstance().queryMembers(sn,0,0);
        // The list is posted as returned, including when it is null or empty.
        Message.obtain(handler, 1283, list).sendToTarget();
    }
}
