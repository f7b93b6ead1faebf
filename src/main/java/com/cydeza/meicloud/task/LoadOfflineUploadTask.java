/*
 * Loads the current session user's offline upload requests, attaches to each the file record found
 * by device serial and local path, orders them, and posts the list to the Handler as message 1281.
 * This is the same what code used by LoadOfflineDownloadTask. Sorting puts status 4 requests first
 * and the newest dateModified first within each group. Unlike the download task, no device name is
 * filled in.
 */
package com.cydeza.meicloud.task;

import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.UploadRequestBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.SpaceFilesDbManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoadOfflineUploadTask implements Runnable {
    private int mode;
    private int pageNo;
    private boolean includeSub;
    private Handler handler;

    /**
     * 加载离线上传内容
     */
    public LoadOfflineUploadTask(Handler handler, int mode, int pageNo, boolean includeSub) {
        this.handler = handler;
        this.mode = mode;
        this.pageNo = pageNo;
        this.includeSub = includeSub;
    }

    @Override
    public void run() {
        // Requests are fetched for the session user id, with includeSub passed through.
        List<UploadRequestBean> list = ChatDao.queryUploadRequests(SessionManager.getInstance().getUid(), 0, 0, includeSub, 1);
        fillFileInfo(list);
        sortByStatus(list);
        Message.obtain(handler, 1281, list).sendToTarget();
    }

    private void sortByStatus(List<UploadRequestBean> list) {
        // Null or empty lists are left as they are and still posted by run.
        if (list == null || list.size() == 0) {
            return;
        }

        // Example: X (status 1, modified 900), Y (status 4, modified 200) and Z (status 4,
        // modified 700) sort to Z, Y, X.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                UploadRequestBean ur1 = (UploadRequestBean) o1;
                UploadRequestBean ur2 = (UploadRequestBean) o2;
                return compareRequests(ur1, ur2);
            }

            public int compareRequests(UploadRequestBean dr1, UploadRequestBean dr2) {
                if (dr1.status == 4) {
                    // 状态为4的放在最前面
                    if (dr2.status == 4) {
                        return Long.compare(dr2.dateModified, dr1.dateModified);
                    }
                    // A negative result places dr1 first. Only the sign is used by the sort.
                    return Integer.MIN_VALUE;
                } else if (dr2.status == 4) {
                    //状态为4的放在最前面
                    return Integer.MAX_VALUE;
                }

                return Long.compare(dr2.dateModified, dr1.dateModified);
            }
        });
    }

    private void fillFileInfo(List<UploadRequestBean> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            UploadRequestBean m = list.get(i);
            // Each request's fileInfo is replaced with whatever the lookup by yunbangSn and
            // localPath returns.
            FileInfo fileInfo = SpaceFilesDbManager.queryFile(m.yunbangSn, m.localPath);
            m.fileInfo = fileInfo;
        }
    }
}
