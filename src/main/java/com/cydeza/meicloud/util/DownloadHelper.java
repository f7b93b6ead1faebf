/*
 * Download entry points that pass through to the DownloadManager singleton. The shorter overloads
 * supply defaults of no local path, one thread, no directory creation and no handler, and every
 * overload ends in one addDownload call. Two more helpers pick a timeout toast from an entity's
 * status and resend an entity after clearing its status.
 */
package com.cydeza.meicloud.util;

import android.content.Context;
import android.os.Handler;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.DownloadManager;
import com.cydeza.meicloud.protocol.bmodel.EntityImpl;
import com.cydeza.meicloud.protocol.bmodel.IEntity;

public class DownloadHelper {

    public static DownloadBean startDownload(FileInfo mFileInfo) {
        return startDownload(mFileInfo, null, 1, false);
    }

    public static DownloadBean startDownload(FileInfo mFileInfo, Handler handler) {
        return startDownload(mFileInfo, null, 1, false, handler);
    }


    public static DownloadBean startDownload(FileInfo mFileInfo, String localpath, int threadcount, boolean createdir) {

        return startDownload(mFileInfo, localpath, threadcount, createdir, null);
    }

    /**
     * 开始下载
     *
     * @param threadcount 线程数
     * @param createdir   是否创建文件夹
     */
    public static DownloadBean startDownload(FileInfo mFileInfo, String localpath, int threadcount,
                                             boolean createdir, Handler downHandler) {

        // The returned DownloadBean comes straight from DownloadManager; no argument is checked
        // here.
        return DownloadManager.getInstance().addDownload(mFileInfo, localpath,
                threadcount, createdir, downHandler);
    }

    public static void showTimeoutTip(Context mContext, final IEntity entity) {
        // Status 8 selects the timeout_process_please_wait message; any other status selects
        // timeout_please_wait_retry.
        if (entity.containStatus(8)) {
            entity.getSubfunction();
            ToastUtil.showResId(mContext, R.string.timeout_process_please_wait);
        } else {
            ToastUtil.showResId(mContext, R.string.timeout_please_wait_retry);

        }
    }


    public static void resendEntity(IEntity bean) {
        // Only EntityImpl instances are resent; any other IEntity implementation is ignored
        // without notice.
        if (bean instanceof EntityImpl) {
            EntityImpl impl = (EntityImpl) bean;
            // Clearing happens before sending, so the resent entity does not keep the status flags
            // left from the earlier attempt.
            impl.clearStatus();
            ClientConnectFactory.getInstance().sendEntity(impl);
        }
    }


}
