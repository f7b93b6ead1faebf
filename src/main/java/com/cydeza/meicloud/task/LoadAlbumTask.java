/*
 * Runnable that reads one page of files for an album path from AlbumFileDao on whatever thread
 * runs it, and posts the list to the given Handler as obj of a what 1283 message.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.AlbumFileDao;

import java.util.List;

/**
 * 加载相册文件列表
 *
 */
public class LoadAlbumTask implements Runnable {
    private String taskName = "LoadAlbumTask";

    private Context context;
    private Handler handler;
    private int offset;
    private int limit;
    private String albumPath;


    public LoadAlbumTask(Context context, Handler handler, int offset, int limit, String albumPath) {
        this.context = context;
        this.handler = handler;
        this.offset = offset;
        this.limit = limit;
        this.albumPath = albumPath;
    }

    @Override
    public void run() {
        // offset and limit are passed straight through, so each page needs a new task built by the
        // caller.
        List<FileInfo> list = AlbumFileDao.getInstance().queryAlbumFiles(albumPath, offset, limit);
        Message.obtain(handler, 1283, list).sendToTarget();
    }
}
