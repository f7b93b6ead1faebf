/*
 * Keeps the app's upload queue (mDatas) and hands queued entities to a fixed set of
 * UploadFileThread workers. Every change to the queue runs on one HandlerThread. Public methods
 * only post message codes to MyHandler, and worker callbacks come back through that same handler,
 * so the list changes on a single thread in message order. Database reads and list diffs run on a
 * single-thread executor, which posts its results back as handler messages (1281, 1399, 1400).
 * After a change the list is sorted, idle workers are filled by allocationUploadTask and observers
 * are notified; a speed-test entity, while set, takes over allocation until it finishes, and a
 * 20-second timer re-runs allocation if a worker sits idle.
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
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.ResultBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.callback.UploadListener;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.DeviceCache;
import com.cydeza.meicloud.db.LocalFileDbManager;
import com.cydeza.meicloud.db.UploadListDBManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.task.ProcessManualUploadRequestTask;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton whose constructor starts the handler thread and the workers, so
 * MeiApp.appContext must already be set when getInstance is first called.
 */
public class UploadManager {

    // 单例对象
    private static UploadManager mInstance;

    /**
     * Also names the HandlerThread, besides tagging log lines.
     */
    private String TAG = "UploadManager";

    // 处理消息的子线程handler
    private Handler mHandler;

    //任务需要排序
    private List<Entity3160> mDatas = new ArrayList<>();

    /**
     * Workers created in init. Because this is a CopyOnWriteArrayList, its iterators never throw
     * ConcurrentModificationException. Index 0 is the worker that speed tests are given to, and
     * priority uploads go to index 1 while a speed test is set.
     */
    private List<UploadFileThread> mThreadList = new CopyOnWriteArrayList<>();

    /**
     * Notified after queue changes. The argument is null for a general refresh, the affected
     * entity after a completion or a non-fatal error, or the queue itself after auto-backup
     * entries are cleared.
     */
    public NodifyObservers mObservers = null;

    /**
     * Single-thread executor for storage work and list diffs. Tasks run one at a time in
     * submission order, so an add check queued before a remove check posts its 1399 before the
     * 1400.
     */
    private ExecutorService mExecutor;

    /**
     * Used for resources and database access; read once at creation.
     */
    private Context mContext;

    // 测速实体
    private Entity3160 mSpeedEntity;

    private UploadManager() {
        init();
    }

    /**
     * Double-checked locking. Creating the instance starts threads, so it is meant to happen once
     * per process.
     */
    public static UploadManager getInstance() {
        if (null == mInstance) {
            synchronized (UploadManager.class) {
                if (null == mInstance) {
                    mInstance = new UploadManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Order matters here: mHandler must exist before the listener is built and the workers start,
     * because every worker callback posts to it.
     */
    private void init() {
        // 启动一个子线程用来处理消息
        HandlerThread notifyThread = new HandlerThread(TAG);
        // The looper can only be fetched after the thread has started.
        notifyThread.start();
        Looper looper = notifyThread.getLooper();

        mHandler = new MyHandler(looper);

        mObservers = new NodifyObservers();

        mContext = MeiApp.appContext;

        mExecutor = Executors.newSingleThreadExecutor();

        // Starts the 20-second idle check (1328), which reschedules itself in processCheckTimeout.
        mHandler.sendEmptyMessageDelayed(1328, 20000L);

        // 读取配置文件
        int number = mContext.getResources().getInteger(R.integer.upload_thread_number);
        // 1、开启线程
        LazyExecutor pool = ExecutorPools.getPool2();
        // Worker callbacks only post messages, so their effects run on the handler thread in order
        // with user requests: uploaded 1318, idle 1317, error 1337, refresh 1283.
        UploadListener listener = new UploadListener() {
            @Override
            public void uploadedFile(Entity3160 entity) {
                mHandler.obtainMessage(1318, entity)
                        .sendToTarget();
            }

            @Override
            public void threadIdle() {
                mHandler.sendEmptyMessage(1317);
            }

            @Override
            public void heartbeat(long sleepTime) {}

            @Override
            public void uploadError(Entity3160 entity) {
                mHandler.obtainMessage(1337, entity)
                        .sendToTarget();
            }

            @Override
            public void refresh() {
                mHandler.sendEmptyMessage(1283);
            }
        };
        // Creates as many workers as the upload_thread_number resource gives; the size check stops
        // early if the list already holds that many.
        for(int i = 0;i < number;i++){
            if (mThreadList.size() == number) {
                break;
            }
            UploadFileThread thread = new UploadFileThread(mContext, pool, mObservers, listener,
                    "UploadFileThread" + i);
            thread.start();
            mThreadList.add(thread);
        }
    }


    /**
     * Runs every message on the single looper, so each process method can read and change mDatas
     * and mSpeedEntity without locks. The cost is that a SystemClock.sleep in one method delays
     * every queued message.
     */
    private class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1283:
                    mObservers.nodifyObservers(null);
                    break;
                case 1318:
                    //循环上传
                    processTransferredFile(msg);
                    break;
                case 1281:
                    processBackUploadList(msg);
                    break;
                case 1320:
                    processPauseAll();
                    break;
                case 1321:
                    processRestartAll();
                    break;
                case 1328:
                    processCheckTimeout(msg);
                    break;
                case 1317:
                    //处理循环上传任务
                    allocationUploadTask();
                    break;
                case 1329:
                    processPause(msg);
                    break;
                case 1330:
                    processStart(msg);
                    break;
                case 1331:
                    processNetChanged();
                    break;
                case 1332:
                    processClearAllAutoUpload();
                    break;
                case 1333:
                    processAddCameraPhoto(msg);
                    break;
                case 1344:
                    processClearAll(msg.arg1);
                    break;
                case 1334:
                    processRemove(msg);
                    break;
                case 1337:
                    processTransmitError(msg);
                    break;
                case 1335:
                    processClearAllError(msg.arg1);
                    break;
                case 1336:
                    processRecryError();
                    break;
                case 1376:
                    // priorityUpload posts with arg1 0, so it takes this branch; a 1376 with any
                    // other arg1 is dropped.
                    if(msg.arg1 == 0){
                        //普通上传立即上传
                        processPriorityUpload(msg);
                    }
                    break;
                case 1399:
                    processAddData(msg);
                    break;
                case 1400:
                    processRemoveData(msg);
                    break;
                case 1398:
                    processRefreshData();
                    break;
                case 1397:
                    processClearAllWXAutoUpload();
                    break;
                case 1409:
                    processAllNetowrkUpload(msg.arg1);
                    break;
                case 1410:
                    processAddSpeedMeasure(msg);
                    break;
            }
        }

        /**
         * Moves a queued entity onto a worker at once, displacing whatever that worker holds.
         * Entities that are not in the queue, or that a worker already holds, are ignored.
         */
        private void processPriorityUpload(Message msg) {
            Entity3160 entity = (Entity3160) msg.obj;
            if(mDatas.contains(entity)){
                //当前正在上传
                for(int i = 0;i < mThreadList.size();i ++){
                    UploadFileThread thread = mThreadList.get(i);
                    Entity3160 e = thread.getEntity();
                    if(entity.equals(e)){
                        //正在上传奥
                        return;
                    }
                }
                // Worker 0 is kept for a pending speed test, so worker 1 is used then. This needs
                // at least two workers while mSpeedEntity is set.
                int threadIndex = mSpeedEntity == null ? 0 : 1 ;
                UploadFileThread uploadFileThread = mThreadList.get(threadIndex);
                boolean isBusy = uploadFileThread.isExistsTask();
                if(isBusy){
                    uploadFileThread.clearUpload();
                }
                // Flags are reset so the worker gets a runnable task; the displaced task is not
                // removed from mDatas here.
                entity.isPauseed = false;
                entity.code = 0;
                entity.uploadStatus = 0;

                uploadFileThread.addUploadFileTask(entity);
                sortUploadList(mDatas);
                mObservers.nodifyObservers(null);
            }

        }

        /**
         * Replaces any current speed test, stops every worker and gives the test to worker 0.
         * While mSpeedEntity is set, allocationUploadTask hands out nothing else.
         */
        private void processAddSpeedMeasure(Message msg) {
            Entity3160 entity3160 = (Entity3160) msg.obj;
            if(entity3160 == null){
                return;
            }
            if(mSpeedEntity != null){
                mSpeedEntity = null;
            }
            mSpeedEntity = entity3160;
            for(UploadFileThread t:mThreadList){
                t.clearUpload();
            }
            // Blocks the handler thread for one second between clearing the workers and assigning
            // the test, and all queued messages wait meanwhile.
            SystemClock.sleep(1000);
            UploadFileThread t = mThreadList.get(0);
            t.addUploadFileTask(entity3160);
        }

        /**
         * Clears the error code of queued entries with the given upload_prior, or of every entry
         * when it is -1, so allocation can pick them again. Example: priority 10 resets an entry
         * with prior 10 and code -9007 to 0 but leaves a prior 20 entry alone.
         */
        private void processAllNetowrkUpload(int uploadPriority) {
            if (mDatas.size() == 0) {
                return;
            }
            Iterator<Entity3160> itrs = mDatas.iterator();
            int count = 0;
            while (itrs.hasNext()){
                Entity3160 entity = itrs.next();
                if((entity.upload_prior == uploadPriority || uploadPriority == -1)
                        && entity.code != 0){
                    count ++;
                    entity.code = 0;
                }
            }
            if(count > 0){
                mObservers.nodifyObservers(null);
                TransmitObserver.getInstance().nodifyObservers(null);
                // Waits a second before reassigning; allocation runs only when at least one code
                // was reset.
                SystemClock.sleep(1000);
                allocationUploadTask();
            }
        }

        /**
         * Result of CheckRemoveDataTask: drops the entries that are absent from the fresh list,
         * matched by equals, then refills idle workers. A worker already running a removed entity
         * is not stopped here.
         */
        private void processRemoveData(Message msg) {
            List<Entity3160> mList  = (List<Entity3160>) msg.obj;
            if(mList == null || mList.size() == 0){
                return;
            }
            for(int i = 0;i < mList.size();i++){
                Entity3160 e = mList.get(i);
                mDatas.remove(e);
            }
            allocationUploadTask();

        }

        /**
         * Result of CheckAddDataTask, which already left out the entries the snapshot held;
         * appends them, sorts and allocates.
         */
        private void processAddData(Message msg) {
            List<Entity3160> mList  = (List<Entity3160>) msg.obj;
            if(mList == null || mList.size() == 0){
                return;
            }
            mDatas.addAll(mList);
            sortUploadList(mDatas);
            allocationUploadTask();
        }

        /**
         * Rebuilds the full list from the upload database plus the current user's group uploads
         * and feeds it back as 1281 with arg1 1, so queued entries missing from storage are also
         * removed. These database reads run on the handler thread itself.
         */
        private void processRefreshData() {
            // 本地照片备份
            ArrayList<Entity3160> localUploadList = UploadListDBManager.getInstance().getAllUploads();
            if (localUploadList != null && localUploadList.size() > 0) {
                Iterator<Entity3160> itr = localUploadList.iterator();
                while (itr.hasNext()) {
                    Entity3160 entity3160 = itr.next();
                    // Album auto-backup entries (prior 0) are kept only for devices whose album
                    // backup setting is on.
                    if (entity3160.upload_prior == 0 && !PreferenceUtils.isAlbumBackupOpened(entity3160.yunbang_sn)) {
                        // 自动相册备份排除
                        itr.remove();
                    }
                }
            }
            // 群共享的上传内容
            UserDetailBean userDetail = SessionManager.getInstance().getUserDetail();
            // Needs a logged-in session, since userDetail is dereferenced without a null check.
            List<Entity3160> groupUploadList = ChatDao.queryGroupUploadList(mContext, userDetail.meiid, userDetail.account_number, null);
            if (groupUploadList != null && groupUploadList.size() > 0) {
                if (localUploadList == null) {
                    localUploadList = new ArrayList<>();
                }
                localUploadList.addAll(groupUploadList);
            }
            // A null or empty list is still sent; processBackUploadList then returns without
            // changes.
            Message message = mHandler.obtainMessage(1281, 1, 0, localUploadList);
            message.sendToTarget();

        }

        /**
         * Completion from a worker. A finished speed test goes through speedMeasureCompleted; any
         * other entity leaves the queue and is passed to the observers. Allocation is not run
         * here.
         */
        private void processTransferredFile(Message msg) {
            Entity3160 entity = (Entity3160) msg.obj;
            boolean isCompleted = speedMeasureCompleted(entity);
            if(isCompleted){
                return;
            }
            mDatas.remove(entity);
            mObservers.nodifyObservers(entity);
            TransmitObserver.getInstance().nodifyObservers(null);
        }

        /**
         * Merges a list from storage into the queue. msg.obj is either a ResultBean, whose
         * mResultMessage is the caller's reply, or a plain List. With an empty queue the list is
         * taken whole and the reply gets it directly. Otherwise the diff runs on mExecutor and
         * comes back as 1399, plus 1400 when arg1 is 1.
         */
        private void processBackUploadList(Message msg) {
            Logger.debug(TAG, "processBackUploadList");
            List<Entity3160> entitys = null;
            Message sendMsg = null;
            if (msg.obj instanceof ResultBean) {
                ResultBean result = (ResultBean) msg.obj;
                entitys = (List<Entity3160>) result.mObject;
                sendMsg = result.mResultMessage;
            } else if (msg.obj instanceof List) {
                entitys = (List<Entity3160>) msg.obj;
            }
            if (entitys == null || entitys.size() == 0) {
                return;
            }
            int checkRemove = msg.arg1;
            try {
                if (mDatas.size() == 0) {
                    if (sendMsg != null) {
                        sendMsg.obj = entitys;
                        sendMsg.sendToTarget();
                    }
                    mDatas.addAll(entitys);
                    sortUploadList(mDatas);
                    // The finally block still runs after this return, so allocation and the
                    // transmit observer fire in this case too.
                    return;
                }
                startCheckAddData(mDatas, entitys, sendMsg);
                if (checkRemove == 1) {
                    startCheckRemoveData(mDatas, entitys);
                }
            } catch (Exception e) {
                Logger.error(TAG, "发生异常：", e);
            } finally {
                // On the diff path this runs before the diff results arrive, so it only fills
                // workers from entries that were already queued.
                allocationUploadTask();
                TransmitObserver.getInstance().nodifyObservers(null);
                Logger.debug(TAG, "待上传列表个数为：" + mDatas.size());
            }
        }
        /**
         * The executor works on a copy of mDatas, so the handler thread can keep changing the real
         * list while the diff runs.
         */
        private void startCheckRemoveData(List<Entity3160> cache, List<Entity3160> request) {
            List<Entity3160> realCache = new ArrayList<>();
            realCache.addAll(cache);
            Message message = mHandler.obtainMessage(1400);
            mExecutor.execute(new CheckRemoveDataTask(realCache, request, message));
        }

        /**
         * The 1399 message will carry the new entries; message is the caller's reply and may be
         * null.
         */
        private void startCheckAddData(List<Entity3160> cache, List<Entity3160> request, Message message) {
            List<Entity3160> realCache = new ArrayList<>();
            realCache.addAll(cache);
            Message mNotifyMessage = mHandler.obtainMessage(1399);
            mExecutor.execute(new CheckAddDataTask(realCache, request, mNotifyMessage, message));
        }

        /**
         * A speed test is an entity with upload_kind 30 and its own handler. Its result goes to
         * that handler as 1411 instead of to the queue, mSpeedEntity is cleared if it matches, and
         * allocation goes back to normal work. Returning true makes the caller skip its usual
         * completion or error path.
         */
        private boolean speedMeasureCompleted(Entity3160 entity) {
            if(entity.upload_kind == 30 && entity.getHandler() != null){
                Message msg = new Message();
                msg.what = 1411;
                msg.obj = entity;
                entity.getHandler().sendMessage(msg);
                if(entity.equals(mSpeedEntity)){
                    mSpeedEntity = null;
                }
                allocationUploadTask();
                return true;
            }
            return false;
        }

        /**
         * Pauses every entry except priorities 0 and 5, stores the pause in both the upload table
         * and the group table, stops all workers, then clears the workers whose entity is not
         * auto-backup. Auto-backup entries stay unpaused and can be assigned again by a later
         * allocation.
         */
        private void processPauseAll() {
            Logger.debug(TAG, "processPauseAll");
            setIsPauseAll(true);
            UploadListDBManager.getInstance().setPauseAll(1);
            ChatDao.updatePauseStateAll(SessionManager.getInstance().getUid(), 1);
            stopUpload();
            for (UploadFileThread t:mThreadList) {
                Entity3160 e = t.getEntity();
                if(e == null){
                    continue;
                }
                if(e.upload_prior != 0 && e.upload_prior != 5){
                    t.clearUpload();
                }
            }
            mObservers.nodifyObservers(null);
        }

        /**
         * Reverses processPauseAll for the same entries and stores, then posts 1317 to refill the
         * workers.
         */
        private void processRestartAll() {
            setIsPauseAll(false);
            UploadListDBManager.getInstance().setPauseAll(0);
            ChatDao.updatePauseStateAll(SessionManager.getInstance().getUid(), 0);
            mObservers.nodifyObservers(null);
            triggerUpload();
        }

        /**
         * Self-repeating 20-second check: removing any pending 1328 first keeps only one timer
         * alive. It allocates at most once per tick, as soon as one worker reports no task.
         */
        private void processCheckTimeout(Message msg) {
            //重新启动定时
            removeMessages(msg.what);
            sendEmptyMessageDelayed(msg.what, 20000L);
            if(mDatas == null || mDatas.size() == 0){
                return;
            }
            Iterator<UploadFileThread> itrs = mThreadList.iterator();
            while (itrs.hasNext()){
                UploadFileThread t = itrs.next();
                if(!t.isExistsTask()){
                    allocationUploadTask();
                    break;
                }
            }
        }

        /**
         * Pauses one entity: the first worker whose attemptPause accepts it stops, and bank_width
         * is zeroed first. The finally block notifies and stores the state even if a worker
         * throws, in the group table for share uploads (prior 10 or 20) and in the upload table
         * otherwise.
         */
        private void processPause(Message msg) {
            Entity3160 entity = (Entity3160)msg.obj;
            if(entity == null){
                return;
            }
            entity.bank_width = 0;
            try{
                Iterator<UploadFileThread> itrs = mThreadList.iterator();
                while (itrs.hasNext()){
                    UploadFileThread t = itrs.next();
                    if(t.attemptPause(entity)){
                        break;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally {
                mObservers.nodifyObservers(null);
                if(isShareUpload(entity)){
                    ChatDao.updatePauseState(SessionManager.getInstance().getUid(), 1, entity);
                }else{
                    UploadListDBManager.getInstance().updatePause(entity);
                }
            }
        }

        /**
         * Clears the pause flag and the error code, re-sorts so the entity takes its place by
         * priority, stores the state and refills idle workers.
         */
        private void processStart(Message msg) {
            Entity3160 entity = (Entity3160)msg.obj;
            if(entity == null){
                return;
            }
            entity.isPauseed = false;
            entity.code = 0;
            sortUploadList(mDatas);
            mObservers.nodifyObservers(null);

            if(isShareUpload(entity)){
                ChatDao.updatePauseState(SessionManager.getInstance().getUid(), 0, entity);
            }else{
                UploadListDBManager.getInstance().updatePause(entity);
            }

            allocationUploadTask();
        }

        /**
         * Stops every worker, then refills them. When the device is unreachable, entries held with
         * code -9007 are first reset to 0, which makes them eligible again for getUploadEntity.
         */
        private void processNetChanged() {
            stopUpload();
            boolean reachable = SessionManager.getInstance().isCurrentDeviceReachable();
            if(reachable){
                allocationUploadTask();
            }else{
                for(Entity3160 e:mDatas){
                    if(e.code == -9007){
                        e.code = 0;
                    }
                }
                allocationUploadTask();
            }
        }

        /**
         * Drops every queued entry with upload_prior 5. All workers are stopped first, including
         * those on other priorities, and 1317 is posted so the remaining entries are reassigned;
         * observers receive the queue itself.
         */
        private void processClearAllWXAutoUpload() {
            if(mDatas.size() == 0){
                return;
            }
            stopUpload();
            Iterator<Entity3160> itrs = mDatas.iterator();
            while (itrs.hasNext()){
                Entity3160 e = itrs.next();
                if(e.upload_prior == 5){
                    itrs.remove();
                }
            }
            triggerUpload();
            mObservers.nodifyObservers(mDatas);
            TransmitObserver.getInstance().nodifyObservers(null);
        }

        /**
         * Same steps as processClearAllWXAutoUpload, but for album auto-backup entries with
         * upload_prior 0.
         */
        private void processClearAllAutoUpload() {
            if(mDatas.size() == 0){
                return;
            }
            stopUpload();
            Iterator<Entity3160> itrs = mDatas.iterator();
            while (itrs.hasNext()){
                Entity3160 e = itrs.next();
                if(e.upload_prior == 0){
                    itrs.remove();
                }
            }
            triggerUpload();
            mObservers.nodifyObservers(mDatas);
            TransmitObserver.getInstance().nodifyObservers(null);
        }

        /**
         * priority -1 matches every entry, -2 every entry except the auto-backup priorities 0 and
         * 5, and any other value the exact upload_prior. Example: with -2, entries of prior 10 and
         * 20 go while 0 and 5 stay. Only -2 also wipes the stored high-priority and group lists,
         * and only -1 drops the speed test.
         */
        private void processClearAll(int priority) {
            Logger.debug(TAG, "processClearAll");
            Iterator<Entity3160> itrs = mDatas.iterator();
            while (itrs.hasNext()){
                Entity3160 e = itrs.next();
                if( priority == -1
                        || e.upload_prior == priority
                        || (priority == -2 && e.upload_prior != 0 && e.upload_prior != 5)){
                    itrs.remove();
                }
            }
            for (UploadFileThread t:mThreadList) {
                Entity3160 e = t.getEntity();
                if(e == null){
                    continue;
                }
                if(priority == -1 || e.upload_prior == priority
                        || (priority == -2 && e.upload_prior != 0 && e.upload_prior != 5)){
                    t.clearUpload();
                }
            }

            if(priority == -1){
                mSpeedEntity = null;
            }else if(priority == -2){
                UploadListDBManager.getInstance().clearHighPriority();
                ChatDao.clearGroupUploadList();
            }
            TransmitObserver.getInstance().nodifyObservers(null);
            mObservers.nodifyObservers(null);
        }

        /**
         * Deletes failed entries, meaning those with a code other than 0 and -9007, from both the
         * queue and their store. Only -2 is special here (everything except 0 and 5); any other
         * value must equal upload_prior. Workers are not touched.
         */
        private void processClearAllError(int uploadPriority) {
            if(mDatas.size() == 0){
                return;
            }
            Iterator<Entity3160> itrs = mDatas.iterator();
            int count = 0;
            while(itrs.hasNext()){
                Entity3160 e = itrs.next();
                if(e.code == 0
                        || e.code == -9007){
                    continue;
                }
                if( (uploadPriority == -2 && e.upload_prior != 0 && e.upload_prior != 5)
                        || e.upload_prior == uploadPriority){
                    count++;
                    if(isShareUpload(e)){
                        ChatDao.deleteGroupUploadItem(mContext, SessionManager.getInstance().getUid(),
                                e.group_id, e.share_id, e.fileid, e.folder_path);
                    }else{
                        UploadListDBManager.getInstance().removeItem(e.meiid, e.yunbang_sn, e.localpath);
                    }
                    itrs.remove();

                }
            }
            if(count > 0){
                mObservers.nodifyObservers(null);
                TransmitObserver.getInstance().nodifyObservers(null);
            }
        }

        /**
         * Makes failed entries of every priority runnable again (code other than 0 and -9007) and
         * unpauses them, then reallocates after a one-second pause. Entries with -9007 keep their
         * code.
         */
        private void processRecryError() {
            if(mDatas.size() == 0){
                return;
            }
            Iterator<Entity3160> itrs = mDatas.iterator();
            int count = 0;
            while (itrs.hasNext()){
                Entity3160 e = itrs.next();
                if(e.code != 0
                        && e.code != -9007){
                    count++;
                    e.code = 0;
                    e.isPauseed = false;
                }
            }
            if(count > 0){
                mObservers.nodifyObservers(null);
                TransmitObserver.getInstance().nodifyObservers(null);
                SystemClock.sleep(1000);
                allocationUploadTask();
            }
        }

        /**
         * Removes one entity, which must be non-null. A finished one (isSuccess) is only deleted
         * from DeviceCache. A queued one is paused on its worker, dropped from mDatas and deleted
         * from the upload table, and from the group table too when it is a share upload.
         */
        private void processRemove(Message msg) {
            Logger.debug(TAG, "processRemove:");
            Entity3160 entity = (Entity3160)msg.obj;
            if(entity.isSuccess){
                DeviceCache.getInstance().deleteUploadByPath(entity.meiid, entity.localpath, entity.yunbang_sn);
                mObservers.nodifyObservers(null);
            }else if(mDatas.contains(entity)){
                try{
                    Iterator<UploadFileThread> itrs = mThreadList.iterator();
                    while (itrs.hasNext()){
                        UploadFileThread t = itrs.next();
                        if(t.attemptPause(entity)){
                            break;
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally {
                    mDatas.remove(entity);
                    mObservers.nodifyObservers(null);
                    boolean delOk = UploadListDBManager.getInstance().removeItem(entity.meiid, entity.yunbang_sn, entity.localpath);
                    Logger.debug(TAG, "删除正在上传列表是否成功：" + delOk);
                    if(isShareUpload(entity)){
                        ChatDao.deleteGroupUploadItem(mContext, entity.meiid, entity.group_id, entity.share_id, entity.fileid, entity.folder_path);
                    }
                }
            }else{
                Logger.debug(TAG, "不包含在列表内，无法删除");
            }
        }

        /**
         * Appends one auto-backup entity unless an equal one is already queued. No allocation runs
         * here, so a later 1317 or timer tick assigns it.
         */
        private void processAddCameraPhoto(Message msg) {
            Entity3160 entity = (Entity3160) msg.obj;
            if(entity == null || mDatas.contains(entity)){
                return;
            }
            mDatas.add(entity);
            sortUploadList(mDatas);
            mObservers.nodifyObservers(null);
            TransmitObserver.getInstance().nodifyObservers(null);
        }

        /**
         * Failure callback from a worker. Speed tests end through speedMeasureCompleted, and
         * entities no longer queued are ignored. Code -4007 removes the entity from the queue, the
         * upload table and the local file table. Any other code leaves it queued with that code,
         * which keeps getUploadEntity from choosing it until the code is reset, and 1317 is posted
         * to give the worker new work.
         */
        private void processTransmitError(Message msg) {
            Entity3160 entity = (Entity3160)msg.obj;
            if(entity == null){
                return;
            }
            boolean isCompleted = speedMeasureCompleted(entity);
            if(isCompleted){
                return;
            }
            if(!mDatas.contains(entity)){
                return;
            }
            if(entity.code == -4007){
                mDatas.remove(entity);
                mObservers.nodifyObservers(null);
                UploadListDBManager.getInstance().removeItem(entity.meiid, entity.yunbang_sn, entity.localpath);
                LocalFileDbManager.getInstance().deleteByLocalPath(entity.localpath);
                TransmitObserver.getInstance().nodifyObservers(null);
            }else{
                //其他错误
                mObservers.nodifyObservers(entity);
                mHandler.sendEmptyMessage(1317);
            }
        }

    }

    /**
     * 把待上传任务分配给空闲的上传线程，存在测速任务时优先处理测速任务
     */
    private void allocationUploadTask(){
        // While a speed test is set, it is the only task handed out. If no worker holds it yet, it
        // goes to worker 0 even if that worker is busy, and normal allocation is skipped.
        if(mSpeedEntity != null){
            Logger.debug(TAG,"分配任务时，当前已经存在测试任务");
            for(int i = 0;i < mThreadList.size();i++){
                UploadFileThread t = mThreadList.get(i);
                Entity3160 entity3160 = t.getEntity();
                if(mSpeedEntity.equals(entity3160)){
                    Logger.debug(TAG,"当前正在处理测速任务");
                    return;
                }
                Logger.debug(TAG,"线程" + i+"--是否存在任务：" + t.isExistsTask());
            }
            Logger.debug(TAG,"当前还未处理测速任务，这里进行再次处理");
            mThreadList.get(0).addUploadFileTask(mSpeedEntity);
            return;
        }
        try{
            // Each idle worker takes the next candidate from getUploadEntity, and the loop stops
            // at the first null.
            boolean fileTask = false;
            UploadFileThread t;
            Iterator<UploadFileThread> itrs = mThreadList.iterator();
            while (itrs.hasNext()){
                t = itrs.next();
                if(t.isExistsTask()){
                    continue;
                }
                Entity3160 upload = getUploadEntity();
                if(upload == null){
                    break;
                }
                // Entries with prior 5 are checked against isWXBackupOpened when they are
                // assigned. If that setting is off, the stored entries for that device are
                // deleted, 1397 is posted to clear them from the queue, and allocation stops for
                // this round.
                if(upload.upload_prior == 5){
                    long uid = SessionManager.getInstance().getUid();
                    if(!PreferenceUtils.isWXBackupOpened(uid, upload.yunbang_sn)){
                        ChatDao.deleteWxUpload(uid, upload.yunbang_sn);
                        UploadListDBManager.getInstance().deleteByPriority(uid, upload.yunbang_sn);
                        clearAllWXAutoUpload();
                        return;
                    }
                }
                t.addUploadFileTask(upload);
                fileTask = true;
            }
            // The list is re-sorted only when something was assigned.
            if(fileTask){
                sortUploadList(mDatas);
                mObservers.nodifyObservers(null);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first entry in sorted order with uploadStatus 0, not paused and code 0, or null;
     * it does not remove it from mDatas. For a share upload it also sets upload_kind: 40 when
     * group_type is not 0, otherwise 12, or 11 if another queued entry has the same share_id.
     * Example: for two queued files from one share, the chosen one gets 11; a lone file gets 12.
     */
    private Entity3160 getUploadEntity() {
        if(mDatas.size() == 0){
            return null;
        }
        int position = 0;
        Entity3160 result = null;
        try {
            for(int i = 0;i < mDatas.size();i++){
                position = i;
                Entity3160 entity = mDatas.get(position);
                if(entity.uploadStatus != 0
                        || entity.isPauseed
                        || entity.code != 0){
                    continue;
                }
                result = entity;
                if(!isShareUpload(entity)){
                    break;
                }else{
                    if(entity.group_type == 0){
                        entity.upload_kind = 12;
                        for(int j = 0;j < mDatas.size();j++){
                            if(position != j){
                                Entity3160 e = mDatas.get(j);
                                if(entity.share_id.equals(e.share_id)){
                                    entity.upload_kind = 11;
                                    break;
                                }
                            }
                        }
                    }else{
                        entity.upload_kind = 40;
                    }
                    break;
                }

            }
        } finally {
            // The logged position is the last index examined, not necessarily the chosen one.
            Logger.debug(TAG, "返回的position为：" + position);
        }
        return result;
    }



    /**
     * 触发上传事件
     */
    public void triggerUpload() {
        mHandler.sendEmptyMessage(1317);
    }

    /**
     * 处理自动相册上传
     */
    public void addCameraPhoto(Entity3160 entity3160){
        mHandler.obtainMessage(1333, entity3160).sendToTarget();
    }

    public void refreshUploadList() {
        mHandler.sendEmptyMessage(1398);
    }

    public void clearAllAutoUpload() {
        mHandler.sendEmptyMessage(1332);
    }

    public void clearAllWXAutoUpload() {
        mHandler.sendEmptyMessage(1397);
    }

    /**
     * 采用线程池
     * @param ignoreName 是否忽略重名文件
     */
    public void addManualUploadList(List<String> selectedFileIds, String ip, String qrCode, boolean ignoreName) {
        // The task receives mHandler and a null reply message, and runs on mExecutor after any
        // earlier queued tasks.
        mExecutor.execute(new ProcessManualUploadRequestTask(ip, qrCode, selectedFileIds, mContext, mHandler, ignoreName, null));
    }

    /**
     * 采用线程池
     *
     * @param ignoreName 是否忽略重名文件
     */
    public void addManualUploadList(List<String> selectedFileIds, String ip, String qrCode, boolean ignoreName, Message sendMessage) {
        mExecutor.execute(new ProcessManualUploadRequestTask(ip, qrCode, selectedFileIds, mContext, mHandler, ignoreName, sendMessage));
    }

    /**
     * Reads one group's share uploads off the handler thread and posts them as 1281 with arg1 0.
     * New entries are added, but queued entries missing from the result are not removed.
     */
    public void refreshShareUpload(final long uid, final String qrCode, final String groupId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<Entity3160> uploadList = ChatDao.queryGroupUploadList(mContext, uid, qrCode, groupId);
                Message message = mHandler.obtainMessage(1281, uploadList);
                message.sendToTarget();
            }
        });
    }

    /**
     * Stores the files as group uploads, re-reads that group's list and posts it as a ResultBean,
     * so processBackUploadList forwards sendMessage with the merged entities. Returns at once for
     * a null or empty fileInfos; groupBean is dereferenced on the executor thread.
     */
    public void addShareUploadList(final long uid,
                                   final String qrCode,
                                   final String groupId,
                                   final Message sendMessage,
                                   final GroupBean groupBean,
                                   final List<FileInfo> fileInfos,
                                   final String mFolderPath) {
        if (fileInfos == null || fileInfos.size() == 0) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ChatDao.insertGroupUploadList(mContext, uid, groupBean.device_sn, groupBean.group_id, groupId,
                        fileInfos, 1, mFolderPath);
                ResultBean resultBean = new ResultBean();
                resultBean.mObject = ChatDao.queryGroupUploadList(mContext, uid, qrCode, groupId);
                resultBean.mResultMessage = sendMessage;
                Message message = mHandler.obtainMessage(1281, resultBean);
                message.sendToTarget();
            }
        });
    }

    /**
     * 得到上传队列的个数
     */
    public int getUploadCount() {
        return mDatas.size();
    }

    /**
     * 立即上传
     */
    public void priorityUpload(Entity3160 entity3160){
        mHandler.obtainMessage(1376, entity3160).sendToTarget();
    }

    /**
     * 设置所有非自动备份任务的暂停状态
     */
    private void setIsPauseAll(boolean isPause) {
        // Only non-auto entries (prior not 0 and not 5) change, and their bandwidth and error code
        // are reset too, so a restart starts them from code 0.
        if (null != mDatas && mDatas.size() != 0) {
            for (int index = 0; index < mDatas.size(); index++) {
                Entity3160 entity3160 = mDatas.get(index);
                if (entity3160.upload_prior != 0 && entity3160.upload_prior != 5 ) {
                    entity3160.isPauseed = isPause;
                    entity3160.bank_width = 0;
                    entity3160.code = 0;
                }
            }
        }
    }

    /**
     * Clears every worker directly on the caller's thread without posting a message; mDatas is
     * unchanged, so its entries can be assigned again by a later allocation.
     */
    public void stopUpload(){
        for(UploadFileThread t:mThreadList){
            t.clearUpload();
        }
    }

    /**
     * 清除所有的待上传资源
     */
    public void clearAllUpload(int priority) {
        // arg1 carries the rule used by processClearAll: -1, -2 or an exact upload_prior.
        mHandler.obtainMessage(1344, priority, 0).sendToTarget();
    }

    /**
     * 恢复所有的上传
     */
    public void restartAllUpload(int priority) {
        mHandler.obtainMessage(1321, priority, 0).sendToTarget();
    }

    /**
     * A priority of -1 resets the error codes of all entries.
     */
    public void allNetworkUpload(int priority){
        mHandler.obtainMessage(1409, priority, 0).sendToTarget();
    }

    /**
     * 添加测试任务
     */
    public void addSpeedMeasure(Entity3160 entity3160){
        mHandler.obtainMessage(1410, entity3160).sendToTarget();
    }

    /**
     * 暂停所有的上传
     */
    public void pauseAllUpload() {
        mHandler.obtainMessage(1320).sendToTarget();
    }

    /**
     * 返回当前的上传列表
     */
    public List<Entity3160> getUploadList() {
        // Returns a copy, so changes by the caller do not touch the queue; an empty queue gives
        // null rather than an empty list.
        if (mDatas.size() == 0) {
            return null;
        }
        List<Entity3160> entitys = new ArrayList<>(mDatas.size());
        entitys.addAll(mDatas);
        return entitys;
    }

    /**
     * Appends the share uploads (prior 20 and 10) to the caller's list. Items the caller already
     * had are filtered too, and with an empty queue the list is left unchanged.
     */
    public void getShareUploadList(List<Entity3160> entitys){
        if (mDatas.size() == 0) {
            return ;
        }
        entitys.addAll(mDatas);
        filterUploadList(entitys, 20, 10);
    }

    /**
     * Keeps only entries whose upload_prior is among priortys; when no values are given, every
     * entry is removed.
     */
    private void filterUploadList(List<Entity3160> entitys, int... priortys) {
        if(entitys != null && entitys.size() != 0){
            Iterator<Entity3160> itr = entitys.iterator();
            while(itr.hasNext()){
                Entity3160 e = itr.next();
                boolean remove = true;
                for(int i = 0;i < priortys.length;i++){
                    if(e.upload_prior == priortys[i]){
                        remove = false;
                        break;
                    }
                }
                if(remove){
                    itr.remove();
                }
            }
        }
    }

    public void netChanged() {
        mHandler.sendEmptyMessage(1331);
    }

    public void pauseUpload(Entity3160 entity3160) {
        mHandler.obtainMessage(1329, entity3160).sendToTarget();
    }

    public void startUpload(Entity3160 entity3160) {
        mHandler.obtainMessage(1330, entity3160).sendToTarget();
    }

    public void removeUpload(Entity3160 entity3160) {
        mHandler.obtainMessage(1334, entity3160).sendToTarget();
    }

    public void clearAllError(int priority) {
        mHandler.obtainMessage(1335, priority, 0).sendToTarget();
    }

    public void recryError() {
        mHandler.obtainMessage(1336).sendToTarget();
    }


    /**
     * Observer registry behind mObservers; all its behavior comes from Subject.
     */
    public class NodifyObservers extends Subject {
    }

    /**
     * Orders the queue in place. Entries with uploadStatus not 0 come first, oldest date_added
     * first. Among status-0 entries a higher upload_prior comes first, so 20, 10, 5, then 0; prior
     * 0 entries are ordered newest phototime first, and equal non-zero priorities oldest
     * date_added first. Exceptions from sorting are logged and not rethrown.
     */
    private void sortUploadList(final List<Entity3160> entitys) {
        if (0 == entitys.size()) {
            return;
        }
        try {
            Collections.sort(entitys, new Comparator<Entity3160>() {
                @Override
                public int compare(Entity3160 lhs, Entity3160 rhs) {
                    if (lhs.uploadStatus != 0) {
                        if (rhs.uploadStatus != 0) {
                            return Long.compare(lhs.date_added, rhs.date_added);
                        } else {
                            // Only the sign matters: MIN_VALUE places lhs before rhs, and
                            // MAX_VALUE places it after.
                            return Integer.MIN_VALUE;
                        }
                    } else {
                        if (rhs.uploadStatus != 0) {
                            return Integer.MAX_VALUE;
                        }
                    }
                    if (lhs.upload_prior == 0 && rhs.upload_prior == 0) {
                        return Long.compare(rhs.phototime, lhs.phototime);
                    } else {
                        if (lhs.upload_prior != rhs.upload_prior) {
                            return Integer.compare(rhs.upload_prior, lhs.upload_prior);
                        } else {
                            return Long.compare(lhs.date_added, rhs.date_added);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, "排序发生异常：", e);
        }

    }

    /**
     * 是否为群共享上传
     */
    public boolean isShareUpload(Entity3160 entity3160) {
        // Entries with these priorities are stored through ChatDao's group tables, not
        // UploadListDBManager.
        return entity3160.upload_prior == 10 || entity3160.upload_prior == 20;
    }


    /**
     * Runs on mExecutor. It collects the entries of the old snapshot that the new list lacks,
     * matched by equals, and posts them as 1400; obj is null when nothing is missing, and
     * processRemoveData then does nothing.
     */
    private class CheckRemoveDataTask implements Runnable {
        private List<Entity3160> mOldList;
        private List<Entity3160> mNewList;
        private Message msg;

        public CheckRemoveDataTask(List<Entity3160> oldList, List<Entity3160> newList, Message msg) {
            mOldList = oldList;
            mNewList = newList;
            this.msg = msg;
        }

        @Override
        public void run() {
            //待移除的就是oldList中不在newList里的
            List<Entity3160> mRemoveList = null;
            for (Entity3160 e : mOldList) {
                if (!mNewList.contains(e)) {
                    if (mRemoveList == null) {
                        mRemoveList = new ArrayList<>();
                    }
                    mRemoveList.add(e);
                }
            }
            if (mRemoveList != null) {
                int mRemoveSize = mRemoveList.size();
            }
            msg.obj = mRemoveList;
            msg.sendToTarget();
        }
    }

    /**
     * Runs on mExecutor. msg is the handler's 1399 and receives only the new entries, or null.
     * mNotifyMessage is the caller's reply; when present, it receives the queued instances of the
     * entries already known, followed by the new ones, so the caller sees the objects the queue
     * actually holds.
     */
    private class CheckAddDataTask implements Runnable {
        private List<Entity3160> mOldList;
        private List<Entity3160> mNewList;
        private Message msg;
        private Message mNotifyMessage;

        public CheckAddDataTask(List<Entity3160> oldList, List<Entity3160> newList, Message msg, Message notifyMessage) {
            mOldList = oldList;
            mNewList = newList;
            this.msg = msg;
            mNotifyMessage = notifyMessage;
        }

        @Override
        public void run() {
            //newList中不在oldList里的就是需要添加的
            List<Entity3160> mNotify = null;
            if(mNotifyMessage != null){
                mNotify = new ArrayList<>();
            }
            List<Entity3160> mAddData = null;
            int size = mNewList.size();
            for (int i = 0; i < size; i++) {
                Entity3160 entity = mNewList.get(i);
                if (mOldList.contains(entity)) {
                    if(mNotify != null){
                        // indexOf matches by equals like contains, so the queued object is added
                        // in place of the incoming duplicate.
                        int index = mOldList.indexOf(entity);
                        if(index >=0 ){
                            mNotify.add(mOldList.get(index));
                        }
                    }
                } else {
                    if (mAddData == null) {
                        mAddData = new ArrayList<>();
                    }
                    mAddData.add(entity);
                }
            }
            if (mAddData != null && mAddData.size() > 0 && mNotify != null) {
                mNotify.addAll(mAddData);
            }
            msg.obj = mAddData;
            msg.sendToTarget();
            // Posted after 1399 has been sent, with each message going to its own target.
            if(mNotifyMessage != null){
                mNotifyMessage.obj = mNotify;
                mNotifyMessage.sendToTarget();
            }
        }
    }

}
