/*
 * Loads one page of a group's files and posts them to the Handler as message 0x503, with an
 * Object[] of folder id and list, the same message shape as LoadFileListTask. For the "-1" folder
 * id, the children of the parent share are read from ChatDao by user id, group id and share id.
 * Any other id reads that folder from the space-files store of the group's device serial, with
 * paging and sort type.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.SpaceFilesDbManager;

public class LoadGroupFilesTask implements Runnable {
    private String folderId;
    private Context context;
    private long userId;
    private GroupBean group;
    private GroupParentFilesBean parentFiles;
    private Handler handler;
    private int pageNo;
    private int pageSize;
    private int sortType;

    /**
     * @param folderId 文件夹id
     */
    public LoadGroupFilesTask(Context context, long userId, GroupBean group, GroupParentFilesBean parentFiles, String folderId, Handler handler, int pageNo, int pageSize, int sortType) {
        this.group = group;
        this.userId = userId;
        this.context = context;
        this.folderId = folderId;
        this.parentFiles = parentFiles;
        this.handler = handler;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.sortType = sortType;
    }

    @Override
    public void run() {
        Object[] os = new Object[2];
        os[0] = folderId;
        // folderId must be non-null; group and parentFiles are dereferenced only on the branch
        // that uses them.
        if (folderId.equals("-1")) {
            // sortType is not passed on this branch, so the order is whatever ChatDao returns.
            os[1] = ChatDao.queryChildFiles(context, userId, group.group_id, parentFiles.share_id, pageNo, pageSize);
        } else {
            os[1] = SpaceFilesDbManager.queryFiles(group.device_sn, folderId, pageNo, pageSize, sortType);
        }
        Message.obtain(handler, 0x503, os).sendToTarget();
    }
}
