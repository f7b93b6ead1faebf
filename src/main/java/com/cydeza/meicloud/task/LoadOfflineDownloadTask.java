/*
 * Loads the current session user's offline download requests, fills in details for each, orders
 * them, and posts the list to the Handler as message 1281. fillTargetInfo runs first: it matches
 * each request's device serial against the user's bound devices to set targetName, and attaches
 * the local file record found by serial and local path. sortByStatus then puts status 4 requests
 * first, and the newest dateModified first within each group.
 */
package com.cydeza.meicloud.task;

import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.DownloadRequestBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoadOfflineDownloadTask implements Runnable {
    private int mode;
    private int pageNo;
    private boolean includeSub;
    private Handler handler;

    /**
     * 加载离线下载内容
     */
    public LoadOfflineDownloadTask(Handler handler, int mode, int pageNo, boolean includeSub) {
        this.handler = handler;
        this.mode = mode;
        this.pageNo = pageNo;
        this.includeSub = includeSub;
    }

    @Override
    public void run() {
        // Fetches requests for the session user id, with includeSub passed through from the
        // constructor.
        List<DownloadRequestBean> list = ChatDao.queryDownloadRequests(SessionManager.getInstance().getUid(), 0, 0, includeSub, null);
        fillTargetInfo(list);
        sortByStatus(list);
        // A null list is still posted, since both helpers return early on null.
        Message.obtain(handler, 1281, list).sendToTarget();
    }

    private void sortByStatus(List<DownloadRequestBean> list) {
        // Null or empty lists are left untouched.
        if (list == null || list.size() == 0) {
            return;
        }

        // Example: A (status 4, modified 100), B (status 2, modified 500) and C (status 4,
        // modified 300) sort to C, A, B.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                DownloadRequestBean dr1 = (DownloadRequestBean) o1;
                DownloadRequestBean dr2 = (DownloadRequestBean) o2;
                return compareRequests(dr1, dr2);
            }

            public int compareRequests(DownloadRequestBean dr1, DownloadRequestBean dr2) {
                if (dr1.status == 4) {
                    // 状态为4的放在最前面
                    if (dr2.status == 4) {
                        // The arguments are swapped so a larger dateModified sorts earlier.
                        return Long.compare(dr2.dateModified, dr1.dateModified);
                    }
                    // Only the sign matters to Collections.sort: negative places dr1 ahead of dr2.
                    return Integer.MIN_VALUE;
                } else if (dr2.status == 4) {
                    //状态为4的放在最前面
                    return Integer.MAX_VALUE;
                }

                return Long.compare(dr2.dateModified, dr1.dateModified);
            }
        });
    }

    private void fillTargetInfo(List<DownloadRequestBean> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        List<YunbangEntity> yunbangs =BindYunbangManager.getInstance().queryByMasterMeiid(SessionManager.getInstance().getUid());
        // With no bound-device list, the method returns before the loop, so no request gets a
        // targetName or a fileInfo.
        if (yunbangs == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            DownloadRequestBean m = list.get(i);
            for (int j = 0; j < yunbangs.size(); j++) {
                YunbangEntity yb = yunbangs.get(j);
                // yunbangSn must be non-null. The first device whose mainsn matches supplies the
                // name.
                if (m.yunbangSn.equals(yb.mainsn)) {
                    m.targetName = yb.yunbangname;
                    break;
                }
            }
            // A request with no matching device gets an empty name rather than null.
            if (m.targetName == null) {
                m.targetName = "";
            }
            Logger.debug("LoadOfflineDownloadTask", "本地路径为：" + m.localFilePath);
            // The file record is looked up by the request's device serial and local path, whatever
            // the device match found.
            FileInfo fileInfo = SpaceFilesDbManager.queryFile(m.yunbangSn, m.localFilePath);
            Logger.debug("LoadOfflineDownloadTask", "查询到的info:" + fileInfo);
            m.fileInfo = fileInfo;
        }
    }
}
