/*
 * Runnable that queries favorites from FavoriteDao using the given start and limit, and sends the
 * resulting list to the handler as obj of a what 1283 message. Nothing is caught, so a query
 * exception propagates to the thread running it.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.FavoriteInfo;
import com.cydeza.meicloud.db.FavoriteDao;

import java.util.List;

public class LoadFavoritesTask implements Runnable {
    private String taskName = "LoadFavoritesTask";

    private Context context;
    private Handler handler;
    private int start;
    private int limit;

    public LoadFavoritesTask(Context context, Handler handler, int start, int limit) {
        this.context = context;
        this.handler = handler;
        this.start = start;
        this.limit = limit;
    }

    @Override
    public void run() {
        List<FavoriteInfo> list = FavoriteDao.getInstance().queryFavorites(start, limit);
        Message.obtain(handler, 1283, list).sendToTarget();
    }
}
