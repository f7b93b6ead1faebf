/*
 * Keeps an in-memory queue of DownloadBean entries, backed by DownloadDao, and hands pending
 * entries to a fixed pool of DownloadFileThread workers. Most public methods only post a numbered
 * message to a private HandlerThread, where MyHandler changes the list, writes to the database and
 * allocates tasks in arrival order. Workers report back through the DownloadListener callbacks,
 * which are also turned into messages, and a self-rescheduling 20-second check gives idle workers
 * new tasks. After each change, the pause-all flag is recomputed from the entries' pause and error
 * state, and mObservers and the TransmitObserver singleton are notified so views can refresh.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.DownloadListener;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.DownloadDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager implements DownloadListener {
    private String TAG = "DownloadManager";

    /**
     * Queue of unfinished entries; finished ones are removed in case 1318. Order matters, because
     * getDownloadEntity takes the first eligible entry, so sortUploadList decides which one starts
     * next.
     */
    private List<DownloadBean> mDatas;
    private List<DownloadFileThread> mThreadList;//下载线程集合
    /**
     * True when no entry is both unpaused and error-free (code 0); while set, allocationUploadTask
     * does nothing.
     */
    private boolean isPausedAllDownload;//标识是否暂停了所有的下载
    private Handler mHandler;
    private long mHeartbeatTime;
    private long mTimeOut;//超时时间
    private LazyExecutor mExecutor;//任务执行器
    /**
     * Stops refreshDownloadList from starting a second database load; LoadDownloadListTask clears
     * it once its query returns.
     */
    private boolean isLoadingUploadList;//是否正在加载下载列表
    /**
     * Number of workers, read from the download_thread_number integer resource in init.
     */
    private int mUploadThreadNumber;//创建的线程数量

    public NodifyObservers mObservers = null;//下载列表改变后，用来通知刷新ui
    private Context mContext;


    private static DownloadManager mInstance;

    public boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Created on first call. Construction starts the handler thread and the workers and reads
     * MeiApp.appContext, so the application context must be set before the first call.
     */
    public static DownloadManager getInstance() {
        if (mInstance == null) {
            synchronized (DownloadManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloadManager();

                }
            }
        }
        return mInstance;
    }

    private DownloadManager() {
        mTimeOut = 10 * 60 * 1000;//设置十分钟的超时时间
        mDatas = new ArrayList<>();
        mThreadList = new CopyOnWriteArrayList<>();
        init();
    }

    private void init() {
        // Creates the handler thread first, so every later step and command can post to mHandler.
        // It then starts one DownloadFileThread per configured worker, with this manager as their
        // listener, and schedules the first periodic check (1328) 20 seconds out. checkIsPauseAll
        // here only clears the flag, because mDatas is still empty.
        HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        Looper mLooper = ht.getLooper();
        mHandler = new MyHandler(mLooper);
        mObservers = new NodifyObservers();
        refreshHeartbeat(System.currentTimeMillis());
        checkIsPauseAll();
        mContext = MeiApp.appContext;
        mUploadThreadNumber = mContext.getResources().getInteger(R.integer.download_thread_number);
        mExecutor = ExecutorPools.getPool2();

        //批量创建并开始下载线程
        for (int i = 0; i < mUploadThreadNumber; i++) {
            DownloadFileThread waitTransmitThread = new DownloadFileThread(mContext, this, "DownloadFileThread" + i);
            waitTransmitThread.start();
            mThreadList.add(waitTransmitThread);
        }

        //开始定时检测
        mHandler.sendEmptyMessageDelayed(1328, 20 * 1000);
    }

    /**
     * 刷新时间
     */
    private void refreshHeartbeat(long time) {
        mHeartbeatTime = time;
    }

    /**
     * 标识所有任务是否为暂停状态，并清除错误状态
     */
    private void setIsPauseAll(boolean flag) {
        // Besides setting the flag, sets each entry's pause flag to the same value and clears its
        // code and bank_width, so a resume-all also makes failed entries eligible again.
        isPausedAllDownload = flag;
        if (mDatas == null || mDatas.size() == 0) {
            return;
        }

        for (int i = 0; i < mDatas.size(); i++) {
            DownloadBean entity = mDatas.get(i);
            entity.isPauseed = flag;
            entity.bank_width = 0;
            entity.code = 0;
        }
    }


    /**
     * 分配下载的文件
     */
    private void allocationUploadTask() {
        // Walks the workers and gives each idle one the entry chosen by getDownloadEntity. It
        // stops at the first idle worker for which no entry is found and recomputes the pause-all
        // flag there. Example: with 2 workers, worker 0 busy and no eligible entry, the loop
        // reaches worker 1, finds nothing, recomputes the flag and breaks without sorting or
        // notifying.
        if (isPausedAllDownload) {
            return;
        }

        boolean flag = false;
        for (DownloadFileThread aThreadList : mThreadList) {
            //如果当前有任务，则不处理
            if (aThreadList.isExistsTask()) {
                continue;
            }

            //从下载列表中匹配一个待下载的文件
            DownloadBean entity = getDownloadEntity();
            //如果实体为空，说明没有要下载的数据了
            if (entity == null) {
                checkIsPauseAll();
                break;
            }

            flag = true;
            Logger.debug(TAG, "开始分配一个任务");

            long startTime = System.currentTimeMillis();
            aThreadList.addDownloadFileTask(entity);
            long endTime = System.currentTimeMillis();
            Logger.debug(TAG, "分配一个任务结束:耗时:" + (endTime - startTime));
        }

        // Sorting and notifying happen only when at least one task was handed out.
        if (flag) {
            //进行排序
            sortUploadList();
            mObservers.nodifyObservers(null);//通知刷新界面
        }
    }


    /**
     * 从下载列表中匹配一个待下载的文件
     */
    private DownloadBean getDownloadEntity() {
        // Returns the first entry in list order with download_status 0, not paused and code 0, or
        // null when there is none.
        if (mDatas.size() == 0) {
            return null;
        }

        for (DownloadBean entity : mDatas) {
            if (entity.download_status == 0 && !entity.isPauseed && entity.code == 0) {
                return entity;
            }
        }

        return null;
    }


    /**
     * 手动触发检查下载任务，如果有才下载
     */
    public void triggerDownload() {
        // Allocation itself runs later, on the handler thread.
        mHandler.sendEmptyMessage(1317);
    }

    /**
     * 添加下载一个文件
     */
    public DownloadBean addDownload(FileInfo fileInfo, String description, int download_status, boolean is4GTransmit) {
        return addDownload(fileInfo, description, download_status, is4GTransmit, null);

    }

    /**
     * Builds the bean on the calling thread and queues it as message 1345. The returned bean stays
     * out of the list if an equal entry already exists or the database insert fails. A non-null
     * handler later gets a 1345 message with the list's bean, which for a duplicate is the
     * existing one. A null fileInfo returns null and posts nothing.
     */
    public DownloadBean addDownload(FileInfo fileInfo, String description, int download_status, boolean is4GTransmit, Handler handler) {
        if (fileInfo == null) {
            return null;
        }

        SystemClock.sleep(1);
        DownloadBean entity = new DownloadBean();
        entity.convertFileInfo(fileInfo, description, download_status);
        entity.is4GTransmit = is4GTransmit;
        entity.mHandler = handler;
        Message msg = Message.obtain(mHandler, 1345, entity);
        msg.sendToTarget();

        return entity;
    }

    /**
     * 刷新列表，初始化加载数据库里面的缓存文件列表
     */
    public void refreshDownloadList() {
        // The database query runs on mExecutor, and its rows come back to the handler as message
        // 1281, where they are merged.
        if (isLoadingUploadList) {
            return;
        }

        isLoadingUploadList = true;
        LoadDownloadListTask task = new LoadDownloadListTask();
        mExecutor.execute(task);
    }

    /**
     * 未完成下载的总数量
     */
    public int getDownloadCount() {
        // Finished entries are removed in case 1318, so this counts the entries still queued.
        return mDatas.size();
    }


    /**
     * 停止所有线程的下载
     */
    public void stopDownload() {
        // Runs on the caller's thread, unlike most commands. Each worker clears its current
        // download, but mDatas is left unchanged.
        for (DownloadFileThread aThreadList : mThreadList) {
            aThreadList.clearDownload();
        }
    }

    /**
     * 清空所有下载
     */
    public void clearAllDownload() {
        mHandler.sendEmptyMessage(1344);
    }


    /**
     * 重启所有下载任务
     */
    public void restartAllDownload() {
        mHandler.sendEmptyMessage(1321);
    }

    /**
     * 暂停所有下载任务
     */
    public void pauseAllDownload() {
        mHandler.sendEmptyMessage(1320);
    }

    /**
     * 获取下载的完整列表
     */
    public List<DownloadBean> getDownloadList() {
        // Returns null, not an empty list, when nothing is queued. Otherwise it returns a new list
        // with the same bean references, so later queue changes don't alter it.
        if (mDatas.size() == 0) {
            return null;
        }

        List<DownloadBean> list = null;
        list = new ArrayList<DownloadBean>(mDatas.size());
        list.addAll(mDatas);

        return list;
    }

    /**
     * 每次执行完下载列表改变的操作后，都检查一下列表中的记录是否全部的标识都是为暂停
     */
    private void checkIsPauseAll() {
        // Example: with entries {paused} and {code -1}, neither is unpaused with code 0, so the
        // flag becomes true. An empty list gives false.
        if (mDatas == null || mDatas.size() <= 0) {
            isPausedAllDownload = false;
            return;
        }

        //循环判断
        for (int i = 0; i < mDatas.size(); i++) {
            DownloadBean entity = mDatas.get(i);
            if (!entity.isPauseed && entity.code == 0) {
                isPausedAllDownload = false;
                return;
            }
        }

        isPausedAllDownload = true;
    }


    /**
     * 网络信号改变了
     */
    public void netChanged() {
        mHandler.sendEmptyMessage(1331);
    }


    public boolean isPauseAllUpload() {
        return isPausedAllDownload;
    }

    /**
     * Sets only the flag; unlike setIsPauseAll, it leaves the entries and the database alone.
     */
    public void setPauseAllUpload(boolean flag) {
        isPausedAllDownload = flag;
    }

    /**
     * 根据标识为暂停
     */
    public void pauseDownload(DownloadBean entity) {
        Logger.debug(TAG, "暂停下载：");
        Message msg = Message.obtain(mHandler, 1329, entity);
        msg.sendToTarget();
    }


    /**
     * 开始一个下载任务
     */
    public void startDownload(DownloadBean entity) {
        Message msg = Message.obtain(mHandler, 1330, entity);
        msg.sendToTarget();
    }


    /**
     * 删除下载列表的条目
     */
    public void removeDownload(DownloadBean entity) {
        Message msg = Message.obtain(mHandler, 1334, entity);
        msg.sendToTarget();
    }


    /**
     * 执行一条命令
     */
    public void exeCmd(int cmd) {
        // Posts a raw message code, for example 1335 or 1336, which have no method of their own.
        // MyHandler ignores codes it has no case for.
        mHandler.sendEmptyMessage(cmd);
    }


    /**
     * 进行排序
     */
    private void sortUploadList() {
        // Resulting order: entries whose download_status is not 0 come first, ordered by add_time.
        // Entries with status 0 follow, with is_download 0 ahead of the rest and each group
        // ordered by add_time. Example: pending A (is_download 1, add_time 5) and B (is_download
        // 0, add_time 9) sort as B, A, so getDownloadEntity picks B first.
        if (mDatas.size() == 0) {
            return;
        }

        try {
            Collections.sort(mDatas, new Comparator<DownloadBean>() {
                @Override
                public int compare(DownloadBean o1, DownloadBean o2) {
                    //下载状态判断
                    if (o1.download_status == 0) {
                        if (o2.download_status == 0) {
                        } else {
                            // A positive result places o1 after o2, so a pending o1 goes behind a
                            // non-pending o2.
                            return Integer.MAX_VALUE;
                        }
                    } else {
                        if (o2.download_status == 0) {
                            return Integer.MIN_VALUE;
                        } else {
                            int flag = Long.compare(o1.add_time, o2.add_time);
                            return flag;
                        }
                    }

                    //是否是下载的判断
                    if (o1.is_download == 0) {
                        // Reached only when both entries are pending (status 0).
                        if (o2.is_download == 0) {
                        } else {
                            return Integer.MIN_VALUE;
                        }
                    } else {
                        if (o2.is_download == 0) {
                            return Integer.MAX_VALUE;
                        } else {
                            int flag = Long.compare(o1.add_time, o2.add_time);
                            return flag;
                        }
                    }

                    int flag = Long.compare(o1.add_time, o2.add_time);
                    return flag;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 根据传入的FileInfo对象情况判断，匹配内存列表中是否存在当前FileInfo的DownloadBean
     */
    public DownloadBean getDownloadBeanByFileInfo(FileInfo fileInfo) {
        // Searches with a temporary bean built from fileInfo, so a match depends on DownloadBean
        // equality. fileInfo must not be null, because its fileid is read.
        DownloadBean temp = new DownloadBean();
        temp.convertFileInfo(fileInfo, FileUtils.getCacheFilePath(fileInfo.fileid), 0);

        int index = mDatas.indexOf(temp);
        if (index >= 0) {
            return mDatas.get(index);
        }

        return null;
    }


    /**
     * 检查是否存在原图下载
     */
    public boolean existsCheckSrcPictureTask() {
        // True if any queued entry has is_download 0, whatever its status or pause flag.
        for (DownloadBean entity : mDatas) {
            if (entity.is_download == 0) {
                return true;
            }
        }

        return false;
    }


    /**
     * 获取当前正在执行下载的下载任务的对象
     */
    public DownloadBean getDownloadingEntity() {
        // Asks the workers in list order and returns the first active task, so when several
        // workers are busy, only one task is reported.
        for (DownloadFileThread thread : mThreadList) {
            DownloadBean temp = thread.getDownloadingEntity();
            if (temp != null) {
                return temp;
            }
        }

        return null;
    }


    /**
     * 加载下载列表
     */
    private class LoadDownloadListTask implements Runnable {
        @Override
        public void run() {
            // Runs on an executor thread; the merge into mDatas happens later, on the handler
            // thread.
            List<DownloadBean> temps = DownloadDao.getInstance().queryDownloadTasks(false, 0, 0);
            isLoadingUploadList = false;

            //把结果给handler
            Message msg = Message.obtain(mHandler, 1281, temps);
            msg.sendToTarget();
        }
    }


    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every case runs on the handler thread, so commands are handled one at a time in the
            // order they were posted.
            switch (msg.what) {
                case 1328://定时检测下载
                    // Reschedules first, so the 20-second loop continues even when the check below
                    // returns early.
                    mHandler.removeMessages(msg.what);
                    mHandler.sendEmptyMessageDelayed(msg.what, 20 * 1000);

                    if (mDatas == null || mDatas.size() == 0) {
                        return;
                    }

                    Logger.debug(TAG, "待下载列表个数为：" + mDatas.size());
                    // Stays true only when every worker already has a task, and then there is
                    // nothing to allocate.
                    boolean newFlag = true;
                    for (DownloadFileThread thread : mThreadList) {
                        if (!thread.isExistsTask()) {
                            newFlag = false;
                            break;
                        }
                    }

                    if (newFlag) {
                        return;
                    }

                    //分配任务
                    allocationUploadTask();
                    break;

                // Every worker drops its task before allocation runs again. When the device is not
                // reachable, entries with code -9007 are first reset to 0 so they become eligible
                // again.
                case 1331://网络变化
                    stopDownload();
                    checkIsPauseAll();

                    if (SessionManager.getInstance().isCurrentDeviceReachable()) {
                        allocationUploadTask();

                    } else {
                        for (DownloadBean bean : mDatas) {
                            //错误码为-9007的任务重新置为0
                            if (bean.code == -9007) {
                                bean.code = 0;
                            }
                        }

                        allocationUploadTask();
                    }
                    break;

                case 1345://新增加一个下载对象
                    DownloadBean entity = (DownloadBean) msg.obj;
                    if (entity == null) {
                        return;
                    }

                    // The duplicate check relies on DownloadBean equality.
                    if (mDatas.contains(entity)) {
                        //已存在时，把列表中的对象回传给调用方
                        if (entity.mHandler != null) {
                            int index = mDatas.indexOf(entity);
                            DownloadBean temp = mDatas.get(index);
                            Message msg2 = Message.obtain(entity.mHandler, 1345, temp);
                            msg2.sendToTarget();
                        }

                        return;
                    }

                    // The entry joins the queue only when the database insert returns a positive
                    // id; otherwise no one is notified.
                    long id = DownloadDao.getInstance().insertDownload(entity);
                    if (id > 0) {
                        mDatas.add(entity);

                        //通知调用方已加入下载
                        if (entity.mHandler != null) {
                            Message msg2 = Message.obtain(entity.mHandler, 1345, entity);
                            msg2.sendToTarget();
                        }

                        isPausedAllDownload = false;
                        // A new entry with is_download 0 takes priority. If a worker is busy with
                        // an entry whose is_download is not 0, all workers stop and the list is
                        // re-sorted, so the new entry ranks ahead when tasks are allocated.
                        if (entity.is_download == 0) {
                            //正在下载的任务is_download不为0时，停止下载并重新排序
                            DownloadBean tempEntity = getDownloadingEntity();
                            if (tempEntity != null && tempEntity.is_download != 0) {
                                stopDownload();
                                //对列表进行排序
                                sortUploadList();
                            }
                        }

                        allocationUploadTask();
                        mObservers.nodifyObservers(entity);
                        TransmitObserver.getInstance().nodifyObservers(null);
                    }
                    break;

                case 1281://下载列表加载完成
                    //noinspection unchecked
                    List<DownloadBean> temps = (List<DownloadBean>) msg.obj;
                    if (temps == null || temps.size() == 0) {
                        return;
                    }

                    Logger.debug(TAG, "返回的下载列表个数为：" + temps.size());
                    try {
                        // When the queue already holds entries, loaded rows equal to a queued
                        // entry are skipped.
                        if (mDatas.size() == 0) {
                            mDatas.addAll(temps);
                        } else {
                            for (int i = 0; i < temps.size(); i++) {
                                DownloadBean temp = temps.get(i);
                                if (!mDatas.contains(temp)) {
                                    mDatas.add(temp);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even if merging throws. The loaded list is emptied, then the queue
                        // is sorted, the flag recomputed, tasks allocated and observers notified.
                        temps.clear();
                        //加载全部进内存后，排序
                        sortUploadList();
                        checkIsPauseAll();
                        allocationUploadTask();
                        //刷新各个fragment上面的数据
                        TransmitObserver.getInstance().nodifyObservers(null);
                    }
                    break;


                case 1317: //线程空闲或手动触发时分配任务
                    allocationUploadTask();
                    break;

                case 1318://文件下载完成
                    entity = (DownloadBean) msg.obj;
                    if (entity == null) {
                        return;
                    }

                    // Marked with status 4 and saved to the database, then removed from the queue.
                    entity.download_status = 4;
                    DownloadDao.getInstance().markDownloaded(entity);
                    mDatas.remove(entity);
                    Logger.debug(TAG, "文件下载完成，剩余下载个数为：" + mDatas.size());
                    mObservers.nodifyObservers(entity);
                    TransmitObserver.getInstance().nodifyObservers(null);
                    break;

                case 1334://用来删除数据
                    entity = (DownloadBean) msg.obj;
                    // An entry with isSuccess only loses its database row and is not looked up in
                    // mDatas. Any other entry is released by whichever worker accepts
                    // attemptPause. Its removal from the queue and the database happens in
                    // finally, even if pausing throws.
                    if (entity.isSuccess) {
                        boolean flag = DownloadDao.getInstance().deleteDownload(entity);
                        Logger.debug(TAG, "删除返回值为:" + flag);
                        mObservers.nodifyObservers(null);
                    } else {
                        try {
                            //释放掉对应的任务，如果释放成功就不继续了
                            for (DownloadFileThread thread : mThreadList) {
                                if (thread.attemptPause(entity)) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            mDatas.remove(entity);
                            checkIsPauseAll();
                            mObservers.nodifyObservers(null);
                            DownloadDao.getInstance().deleteDownload(entity);
                        }
                    }
                    break;

                case 1320://设置全部任务暂停
                    // Pause-all marks every entry as paused, saves that for the user, notifies,
                    // and only then stops the workers.
                    setIsPauseAll(true);

                    //将结果更新到数据库
                    DownloadDao.getInstance().updatePausedForUser(1);
                    //通知界面 更新ui
                    mObservers.nodifyObservers(null);

                    stopDownload();
                    break;

                case 1321://所有任务重新启动
                    // Resume-all clears the pause flags and error codes and saves the change, then
                    // posts 1317 instead of allocating right here.
                    setIsPauseAll(false);

                    //将结果更新到数据库
                    int value2 = DownloadDao.getInstance().updatePausedForUser(0);
                    Logger.debug(TAG, "重新启动上传返回值:" + value2);
                    //通知界面 更新ui
                    mObservers.nodifyObservers(null);

                    //触发下载操作
                    triggerDownload();
                    break;

                case 1329://根据标识暂停一个任务
                    entity = (DownloadBean) msg.obj;
                    if (entity == null) {
                        return;
                    }

                    // Workers are asked in turn until one accepts attemptPause. The flag
                    // recompute, the notification and the database update happen in finally, even
                    // on an exception.
                    entity.bank_width = 0;
                    try {
                        //释放掉对应的任务，如果释放成功就不继续了
                        for (DownloadFileThread thread : mThreadList) {
                            if (thread.attemptPause(entity)) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        //更新状态
                        checkIsPauseAll();
                        //通知界面 更新ui
                        mObservers.nodifyObservers(null);
                        DownloadDao.getInstance().updatePauseFlag(entity);
                    }
                    break;

                case 1330://根据标识开启一个任务
                    entity = (DownloadBean) msg.obj;
                    if (entity == null) {
                        return;
                    }

                    // Starting an entry clears its pause flag and error code and the global
                    // pause-all flag, saves the change, and then allocates tasks.
                    entity.isPauseed = false;
                    entity.code = 0;
                    isPausedAllDownload = false;
                    //通知界面 更新ui
                    mObservers.nodifyObservers(null);
                    DownloadDao.getInstance().updatePauseFlag(entity);

                    allocationUploadTask();
                    break;

                case 1344://清空所有任务
                    // Clears only the in-memory queue and stops the workers; database rows stay.
                    mDatas.clear();
                    mObservers.nodifyObservers(null);
                    TransmitObserver.getInstance().nodifyObservers(null);
                    stopDownload();
                    break;

                case 1337://下载错误
                    entity = (DownloadBean) msg.obj;
                    // Ignored for entries no longer in the queue; otherwise observers are only
                    // told about the entry.
                    if (entity == null || !mDatas.contains(entity)) {
                        return;
                    }

                    mObservers.nodifyObservers(entity);

                    break;

                case 1335://删除所有下载异常的

                    if (mDatas.size() == 0) {
                        return;
                    }

                    //循环遍历，将状态为失败的全部删除
                    int count = 0;
                    for (Iterator<DownloadBean> it = mDatas.iterator(); it.hasNext(); ) {
                        entity = it.next();

                        // An entry counts as failed when its code is neither 0 nor -9007. It loses
                        // its database row and leaves the queue through the iterator, which avoids
                        // a concurrent-modification error.
                        if (entity.code != 0 && entity.code != -9007) {
                            count++;

                            DownloadDao.getInstance().deleteDownload(entity);
                            it.remove();
                        }
                    }

                    if (count > 0) {
                        mObservers.nodifyObservers(null);
                        //刷新各个fragment上面的数据
                        TransmitObserver.getInstance().nodifyObservers(null);
                    }
                    break;

                case 1336://重新启动所有下载异常的
                    if (mDatas.size() == 0) {
                        return;
                    }

                    count = 0;
                    for (DownloadBean download : mDatas) {
                        // Uses the same failure test as 1335, but resets code and the pause flag
                        // instead of removing the entry.
                        if (download.code != 0 && download.code != -9007) {
                            count++;

                            download.code = 0;
                            download.isPauseed = false;
                        }
                    }

                    if (count > 0) {
                        // The one-second sleep below runs on the handler thread, so other queued
                        // commands also wait that long.
                        isPausedAllDownload = false;
                        //界面数据刷新
                        mObservers.nodifyObservers(null);
                        TransmitObserver.getInstance().nodifyObservers(null);
                        //延迟一秒
                        SystemClock.sleep(1000);
                        //触发下载操作
                        allocationUploadTask();
                    }
                    break;


            }
        }

    }

    /**
     * Worker callbacks are posted as messages, so queue changes stay on the handler thread.
     */
    @Override
    public void downloadedFile(DownloadBean entity) {
        Message msg = Message.obtain(mHandler, 1318, entity);
        msg.sendToTarget();
    }

    @Override
    public void threadIdle() {
        mHandler.sendEmptyMessage(1317);
    }


    @Override
    public void downloadError(DownloadBean entity) {
        Message msg = Message.obtain(mHandler, 1337, entity);
        msg.sendToTarget();
    }

    /**
     * 当进行读取完毕后，通知观察者
     */
    @Override
    public void readData(DownloadBean entity) {
        // Notifies directly on the calling thread, without going through the handler.
        mObservers.nodifyObservers(entity);
    }

    /**
     * Empty Subject subclass that serves as this manager's observer list.
     */
    public class NodifyObservers extends Subject {
    }


}
