/*
 * Downloads a list of files to local storage behind a modal progress dialog that shows size, file
 * count, percentage, speed, error and estimated time left. Building the dialog starts a worker
 * that totals the sizes, counts files already on disk and starts downloads for the rest, passing
 * ProgressHandler to DownloadHelper. Messages on that handler add DownloadBeans and drive the
 * countdown. The observer, attached only while the dialog shows, recomputes progress on each
 * DownloadManager update. handleFinish ends the batch, either with a toast naming the save folder
 * (mode 0) or by opening the first file (mode 1).
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.msgmgr.DownloadManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.constant.StoragePaths;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件下载到本地Dialog
 */

public class DownloadToLocalDialog implements View.OnClickListener {

    /**
     * These are the what-codes ProgressHandler switches on: a one-second countdown tick, a new
     * DownloadBean to track, and a speed-based re-estimate of the time left.
     */
    private static final int MSG_REFRESH_TIME = 0x544;
    private static final int MSG_ADD_DOWNLOAD_BEAN = 0x541;
    private static final int MSG_REFRESH_PROGRESS = 0x560;

    private Context context;
    private Dialog dialog;
    private TextView timeText;
    private ProgressBar progressBar;
    private TextView sizeText;
    private TextView progressText;
    private TextView titleText;
    private TextView errorText;

    /**
     * These three count files found already complete before the batch started; totalSize covers
     * every file in fileList.
     */
    private int finishedCount;
    private long totalSize;
    private long downloadedSize;

    /**
     * This is the countdown shown before any speed is known; MSG_REFRESH_PROGRESS later replaces
     * it with an estimate.
     */
    private int remainingSeconds = 60;
    /**
     * It stays 0 until the first progress update, which sets it as the baseline for the speed
     * calculation.
     */
    private long startTime;

    /**
     * Only the MSG_ADD_DOWNLOAD_BEAN case appends here, on the main thread; files already on disk
     * never get a bean.
     */
    private List<DownloadBean> downloadBeans = new ArrayList<>();
    private List<FileInfo> fileList;
    private Handler handler;
    private int mode;
    /**
     * This flag guards handleFinish, because both the observer and updateProgress can report the
     * end of the same batch.
     */
    private boolean finishHandled;

    /**
     * 0 -> 完成后提示保存路径
     * 1 -> 完成后打开文件
     */
    public DownloadToLocalDialog(Context context, List<FileInfo> fileList) {
        // Mode 0 finishes by telling the user where the files were saved.
        this(context, fileList, 0);
    }

    public DownloadToLocalDialog(Context context, List<FileInfo> fileList, int mode) {
        this.mode = mode;
        this.context = context;
        this.fileList = fileList;
        // The handler runs on the main looper, so each message it handles can touch the views
        // directly.
        this.handler = new ProgressHandler(context.getMainLooper());
        showDialog();
    }

    private void showDialog() {
        // With nothing to download, no dialog is built, no observer is attached and no download
        // starts.
        if (fileList == null || fileList.size() == 0)
            return;
        ViewGroup vvv = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_download_2_local, null);
        dialog = new Dialog(context, R.style.alertView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps are ignored; the dialog closes only through its two buttons or
        // handleFinish.
        dialog.setCancelable(false);
        sizeText = (TextView) vvv.findViewById(R.id.dialog_tv_size);
        progressText = (TextView) vvv.findViewById(R.id.dialog_tv_progress);
        timeText = (TextView) vvv.findViewById(R.id.dialog_tv_time);
        titleText = (TextView) vvv.findViewById(R.id.dialog_tv_title);
        errorText = (TextView) vvv.findViewById(R.id.dialog_tv_error);
        progressBar = (ProgressBar) vvv.findViewById(R.id.dialog_progressbar);
        vvv.findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);
        vvv.findViewById(R.id.dialog_btn_backstage).setOnClickListener(this);
        vvv.setMinimumWidth(DensityUtils.dpToPx(context, 300f));
        dialog.setContentView(vvv);
        dialog.show();
        showing=true;
        // The observer is detached in the dismiss listener below, so every way of closing the
        // dialog stops the updates.
        DownloadManager.getInstance().mObservers.attach(downloadObserver);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                showing = false;
                DownloadManager.getInstance().mObservers.detach(downloadObserver);
            }
        });
        // Checking each file on disk and starting its download happens off the main thread.
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < fileList.size(); i++) {
                    FileInfo fileInfo = fileList.get(i);
                    totalSize += fileInfo.filesize;
                    // A file already fully on disk counts as downloaded and finished, and is not
                    // fetched again.
                    if (FileUtils.isFileDownloaded(context, fileInfo)) {
                        downloadedSize += fileInfo.filesize;
                        finishedCount++;
                    } else {
                        DownloadHelper.startDownload(fileList.get(i), handler);
                    }
                }
                // When every file was already present, the batch finishes at once on the view's
                // thread, and the countdown never starts.
                if (finishedCount == fileList.size()) {
                    vvv.post(new Runnable() {
                        @Override
                        public void run() {
                            handleFinish();
                        }
                    });
                    return;
                }
                // This starts the countdown at remainingSeconds, 60 by default; every later tick
                // reschedules itself.
                Message.obtain(handler, MSG_REFRESH_TIME, remainingSeconds, 0).sendToTarget();
            }
        });
    }

    /**
     * Runs from an observer update and from updateProgress; only the first call for one batch has
     * any effect.
     */
    private void handleFinish() {
        if (finishHandled)
            return;
        finishHandled = true;
        // The dialog closes first, which also detaches the observer and stops ProgressHandler from
        // acting on further messages.
        dismiss();
        if (mode == 0) {
            ToastUtil.showText(context, context.getString(R.string.download_to, StoragePaths.shellCloudExternalDir));
        } else if (mode == 1) {
            // In mode 1 the file may still be being written, so this polls up to 5 times, 2 s
            // apart (about 10 s in all), and stops at the first successful open.
            ExecutorPools.getPool2().execute(new Runnable() {
                @Override
                public void run() {
                    int count = 5;
                    while (count > 0) {
                        count--;
                        SystemClock.sleep(2000);
                        if (tryOpenFile()) {
                            return;
                        }
                    }
                }
            });
        }
    }

    /**
     * Only one file is opened: the first tracked download, or, when every file was already on
     * disk, the first entry of fileList.
     */
    private boolean tryOpenFile() {
        long size;
        File file;
        if (downloadBeans.size() > 0) {
            DownloadBean downloadBean = downloadBeans.get(0);
            file = new File(downloadBean.savepath);
            size = downloadBean.filesize;
        } else {
            FileInfo fileInfo = fileList.get(0);
            size = fileInfo.filesize;
            file = FileUtils.getLocalFile(context, fileInfo);
        }
        if (file == null) {
            Logger.debug("Download2LocalDialog", "文件为空");
            return false;
        }
        // A file counts as ready only when it exists and its length equals the expected size; a
        // 100-byte file expected at 120 bytes is tried again on the next poll.
        if ((!file.exists()) || file.length() != size) {
            Logger.debug("Download2LocalDialog", "文件大小不匹配或不存在");
            return false;
        }
        Logger.debug("Download2LocalDialog", "打开文件成功");
        FileUtils.openFile(context, file);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog. Only cancel removes the started downloads from
        // DownloadManager; the background button leaves them running.
        dismiss();
        if (v.getId() == R.id.dialog_btn_cancel) {
            for (int i = 0; i < downloadBeans.size(); i++) {
                DownloadBean downloadBean = downloadBeans.get(i);
                DownloadManager.getInstance().removeDownload(downloadBean);
            }
            ToastUtil.showResId(context, R.string.download_cancel);
        }
    }

    /**
     * It is true from show until dismiss; ProgressHandler drops every message while it is false.
     */
    private boolean showing;
    private Observer downloadObserver = new Observer() {
        @Override
        public void update(final Object bean) {
            // Observers are told on the download manager's thread; the views change on the main one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (bean instanceof DownloadBean) {
                        DownloadBean downloadBean = (DownloadBean) bean;
                        // Status 4 is the completed state used throughout this class; an update
                        // carrying it ends the dialog without a final progress redraw.
                        if (downloadBean.download_status == 4) {
                            handleFinish();
                            return;
                        }
                    }
                    updateProgress();
                }
            });
        }

        private void updateProgress() {
            // The totals start from the files already on disk. Each finished bean adds its full
            // size, and any other bean adds its bytes so far. Speed is taken from the last bean in
            // status 2, and the error from the last unfinished bean with a nonzero code.
            long total = downloadedSize;
            int finished = finishedCount;
            long speed = 0;
            int errorCode = 0;
            for (DownloadBean downloadBean : downloadBeans) {
                if (downloadBean.download_status == 4) {
                    total += downloadBean.filesize;
                    finished++;
                } else {
                    total += downloadBean.downloadedSize;
                    if (downloadBean.download_status == 2) {
                        speed = downloadBean.bank_width;
                    }
                    if (downloadBean.code != 0) {
                        errorCode = downloadBean.code;
                    }
                }
            }
            // Reaching the full size also ends the batch, which covers the case where no update
            // carried status 4.
            if (total == totalSize) {
                handleFinish();
                return;
            }
            String s = String.format("%s/%s", FileUtils.formatFileSizeDigits(total, 1), FileUtils.formatFileSizeDigits(totalSize, 1));
            sizeText.setText(s);

            s = String.format("%s/%s", finished, fileList.size());
            progressText.setText(s);

            // Adding 0.5 before truncating rounds to the nearest percent: 250 of 300 bytes gives
            // 83.33 + 0.5, which becomes 83.
            int progress = (int) (1f * total / totalSize * 100 + 0.5f);
            progressBar.setProgress(progress);

            if (errorCode == 0) {
                errorText.setVisibility(View.GONE);
            } else {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(FileUtils.getErrorMessage(context, errorCode));
            }

            if (speed > 0) {
                s = String.format("%s(%s%s)", context.getString(R.string.downloading), FileUtils.formatFileSizeDigits(speed, 1), "/S");
                titleText.setText(s);
            } else {
                titleText.setText(R.string.downloading);
            }
            // The first update sets the speed baseline and schedules the first estimate 10 s
            // later.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
                handler.sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 10000);
            }
        }
    };

    private class ProgressHandler extends Handler {

        public ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After dismiss this also ends the self-rescheduling countdown and estimate chains.
            if (!showing){
                return;
            }
            switch (msg.what) {
                case MSG_ADD_DOWNLOAD_BEAN:
                    DownloadBean downloadBean = (DownloadBean) msg.obj;
                    if (downloadBean == null)
                        return;
                    downloadBeans.add(downloadBean);
                    break;
                case MSG_REFRESH_TIME:
                    int time = msg.arg1;
                    String s = String.format("%s (%s)", context.getString(R.string.predict_time), TimeStringUtils.formatDuration(time));
                    timeText.setText(s);
                    // Each tick shows the current value and requeues itself one second later with
                    // arg1 reduced by 1.
                    sendMessageDelayed(Message.obtain(this, msg.what, time - 1, 0), 1000);
                    break;
                case MSG_REFRESH_PROGRESS:
                    // Only tracked beans are summed here, so the speed reflects bytes moved since
                    // startTime.
                    long total = 0;
                    for (int i = 0; i < downloadBeans.size(); i++) {
                        DownloadBean downloadBean2 = downloadBeans.get(i);
                        if (downloadBean2.download_status == 4) {
                            total += downloadBean2.filesize;
                        } else {
                            total += downloadBean2.downloadedSize;
                        }
                    }
                    // With everything downloaded there is nothing left to estimate, so the chain
                    // stops here.
                    if (totalSize == total) {
                        return;
                    }
                    long duration = (System.currentTimeMillis() - startTime) / 1000;
                    if (duration == 0) {
                        return;
                    }
                    // For example, 20 MB in 10 s gives 2 MB/s, and 80 MB left then gives an
                    // estimate of 40 s.
                    long speed = total / duration;
                    if (speed == 0) {
                        // Nothing has moved yet, so the estimate is tried again in 10 s.
                        sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 10000);
                        return;
                    }
                    remainingSeconds = (int) ((totalSize - total) / speed);
                    if (remainingSeconds == 0) {
                        return;
                    }
                    // The pending tick is removed so that only one countdown chain runs, and it
                    // restarts from the new estimate. A fresh estimate follows every 30 s.
                    removeMessages(MSG_REFRESH_TIME);
                    sendMessage(Message.obtain(handler, MSG_REFRESH_TIME, remainingSeconds, 0));
                    sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 30000);
                    break;
            }
        }
    }

    /**
     * Closing the dialog fires its dismiss listener, which clears showing and detaches the
     * observer.
     */
    public void dismiss() {
        dialog.dismiss();
    }

}
