/*
 * Deletes a list of local files on a thread of its own while showing freed space and an estimated
 * time left, then hands per-type counts to the activity's result screen. startClean starts the
 * deletion loop, and the paths of deleted files go in batches to CleanTask on a cached pool, which
 * removes their records through several database helpers and FileUtils.deleteMediaByPaths.
 * Progress returns through handler messages: a size refresh, a new time estimate that restarts a
 * one-second countdown, and a completion message that passes title, freedSize and the six counters
 * to showTransfer.
 */
package com.cydeza.meicloud.release;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.ReleaseActivity;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.LocalFileDbManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class ReleaseStep3Fragment extends BaseFragment implements View.OnClickListener {
    private ReleaseActivity releaseActivity;
    private String title;
    private TextView spaceText;
    private TextView infoText;
    //删除成功与失败的数量（图片、视频、其他）
    public int deletedImageCount, deletedVideoCount, deletedOtherCount, failedImageCount, failedVideoCount, failedOtherCount;
    private long freedSize;//释放空间大小
    private boolean cleaning;//是否正在清理文件
    //预计剩余秒数
    private int remainingCount;
    private ThreadPoolExecutor executor;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        releaseActivity = (ReleaseActivity) context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_release_step_3;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initExecutor();
        bindClicks();
    }

    private void initViews() {
        ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R.id.title_view));
        spaceText = (TextView) rootView.findViewById(R.id.release_step_3_tv_clear_space);
        infoText = (TextView) rootView.findViewById(R.id.release_step_3_tv_info);
    }

    private void initExecutor() {
        executor = ExecutorPools.getCachedPool();
    }

    private void bindClicks() {
        rootView.findViewById(R.id.release_step_3_tv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.release_step_3_tv_cancel:
                activity.finish();
                break;
        }
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity()).statusBarDarkFont(false, 0.2f)
                .statusBarColor(R.color.transparent)
                .init();
    }

    /*开始清理文件*/
    public void startClean(List<FileInfo> files, String title) {
        // title is kept so the completion message can pass it on to showTransfer.
        this.title = title;
        FileUtils.setTextSafe((TextView) rootView.findViewById(R.id.fragment_release_step_3_tv_title), title);
        new Thread() {
            @Override
            public void run() {
                super.run();
                cleaning = true;
                final List<String> paths = new ArrayList<>();
                // An exception still sends the completion message with the counts so far, and the
                // finally block flushes the paths deleted before it so their records are removed
                // too.
                try {
                    cleanFiles(paths);
                } catch (Exception e) {
                    Logger.error("ReleaseStep3Fragment", "清理文件发生异常：", e);
                    Message.obtain(handler, 1412).sendToTarget();
                } finally {
                    //删除数据库中相应的数据
                    Logger.debug("ReleaseStep3Fragment", "清理结束");
                    flushBatch(paths);
                }
                cleaning = false;
            }

            //批量刷新数据库记录
            private void flushBatch(List<String> paths) {
                //批量更新数据库
                List<String> copy = new ArrayList<>();
                // The task gets its own copy because the shared list is cleared right after and
                // keeps being filled by the loop.
                copy.addAll(paths);
                CleanTask task = new CleanTask(copy);
                ExecutorPools.getCachedPool().execute(task);
                paths.clear();
            }

            private void cleanFiles(List<String> paths) {
                //估算剩余时间：首先计算总共需要删除的文件大小
                long totalSize = 0;
                for (int i = 0; i < files.size(); i++) {
                    totalSize += files.get(i).filesize;
                }
                // Example: 52,428,800 bytes in total gives 52428800 / 10485760 = 5 seconds before
                // any speed is measured.
                remainingCount = (int) (totalSize / (10 * 1024 * 1024l));
                //先刷新一次预计剩余时间
                Message.obtain(handler, 1376, 1, 0).sendToTarget();
                //记录开始时间，用于计算清理速度
                long startTime = System.currentTimeMillis();
                Logger.debug("ReleaseStep3Fragment", "需要清理的数量为：" + files.size());
                long currentCleanedSize = 0;
                FileInfo file;
                long spendTime;//耗时
                long speed;//平均速度
                for (int i = 0; i < files.size(); i++) {
                    //如果页面不可见了，则不能继续删除文件
                    if (!visible) {
                        // Leaving the page ends the loop without a completion message, though the
                        // finally block still flushes the collected paths.
                        Logger.warn("ReleaseStep3Fragment", "当前fragment未显示状态，直接退出");
                        return;
                    }
                    file = files.get(i);
                    // Both sizes move before the delete, so a file that fails still counts as
                    // processed for the speed estimate.
                    currentCleanedSize += file.filesize;
                    totalSize -= file.filesize;
                    // arg1 is 0 here, so the handler only redraws freedSize; i = 0, 10, 20 and so
                    // on trigger it.
                    if (i % 10 == 0) {
                        //每10次，刷新一次空间
                        Message.obtain(handler, 1376).sendToTarget();
                    }
                    // Every 100 files the rate is measured from bytes processed and time elapsed.
                    // Example: 200,000,000 bytes in 10,000 ms gives 20,000,000 bytes per second,
                    // and 400,000,000 bytes still to go give 20 seconds.
                    if (i > 0 && i % 100 == 0) {
                        // Adding 1 ms keeps the division from being by zero. speed is in bytes per
                        // second and is kept at least 1, so the division below never divides by zero.
                        spendTime = System.currentTimeMillis() - startTime + 1;
                        speed = Math.max(1, currentCleanedSize * 1000 / spendTime);
                        remainingCount = (int) (totalSize / speed);
                        Message.obtain(handler, 1376, 1, 0).sendToTarget();
                        SystemClock.sleep(5);
                    }
                    //删除每个文件
                    if (new File(file.localpath).delete()) {
                        paths.add(file.localpath);
                        freedSize += file.filesize;
                        if (file.mediatype == 1) {
                            deletedImageCount++;
                        } else if (file.mediatype == 3) {
                            deletedVideoCount++;
                        } else {
                            deletedOtherCount++;
                        }
                        // Paths are flushed after every 300 successful deletions, so records are
                        // removed while the loop keeps going.
                        if (paths.size() >= 300) {
                            flushBatch(paths);
                        }
                    } else {
                        if (file.mediatype == 1) {
                            failedImageCount++;
                        } else if (file.mediatype == 3) {
                            failedVideoCount++;
                        } else {
                            failedOtherCount++;
                        }
                        Logger.debug("ReleaseStep3Fragment", "删除不成功：" + file.localpath);
                    }
                }
                Message.obtain(handler, 1412).sendToTarget();
            }
        }.start();
    }

    /*删除数据库中已清理文件的记录*/
    private class CleanTask implements Runnable {
        private List<String> paths;

        public CleanTask(List<String> paths) {
            this.paths = paths;
        }

        @Override
        public void run() {
            // Removes the batch through LocalFileDbManager, FileUtils.deleteMediaByPaths, the
            // uploaded table for the current uid and the local file table, logging what each call
            // returns.
            LocalFileDbManager.getInstance().deleteByLocalPaths(paths);
            Logger.debug("ReleaseStep3Fragment", "清理本地媒体库返回:" + FileUtils.deleteMediaByPaths(activity, paths) + "--清理已上传微信表返回：" +
                    ChatDao.deleteUploadedByPaths(SessionManager.getInstance().getUid(), paths) + "---清理本地表返回：" + ChatDao.deleteFilesByLocalPaths(paths));
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages from the deletion thread can arrive after destruction and are dropped.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 1412:
                    releaseActivity.showTransfer(title, freedSize, deletedImageCount, deletedVideoCount, deletedOtherCount,
                            failedImageCount, failedVideoCount, failedOtherCount);
                    break;
                case 1376:
                    switch (msg.arg1) {
                        case 0:
                            //刷新空间
                            FileUtils.setTextSafe(spaceText, FileUtils.formatFileSizeDigits(freedSize, 1));
                            break;
                        case 1:
                            //刷新剩余时间
                            removeMessages(1348);
                            FileUtils.setTextSafe(infoText, String.format("%s(%s)",
                                    getString(R.string.cleaning),
                                    TimeStringUtils.formatDuration(remainingCount)));
                            //每隔一秒刷新一次
                            Message hdr = Message.obtain(handler, 1348, remainingCount - 1);
                            handler.sendMessageDelayed(hdr, 1000);
                            break;
                    }
                    break;
                case 1348:
                    //刷新时间
                    int seconds = (int) msg.obj;
                    FileUtils.setTextSafe(infoText, String.format("%s(%s)",
                            getString(R.string.cleaning),
                            TimeStringUtils.formatDuration(seconds)));
                    //每隔一秒刷新一次
                    Message hdr = Message.obtain(handler, 1348, seconds - 1);
                    handler.sendMessageDelayed(hdr, 1000);
                    break;
            }
        }
    };

}
