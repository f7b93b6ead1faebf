/*
 * Process-wide singleton that routes request entities to one ProtocolConnectHolder per device
 * serial. All routing runs on a single background HandlerThread, so mHoldMap is only touched from
 * that looper. Callers post entities through addEntity, and results come back through the
 * EntityCallback methods, which mark the entity's status and re-post it here. A finished entity is
 * checked for session error codes, then sent to the cache manager, whose completion arrives in
 * updateCacheCompleted, or delivered to the entity's own Handler as message 1025. A separate
 * synchronized map keeps progress Handlers by tag.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.cache.CacheManager;
import com.cydeza.meicloud.callback.CacheUpdateListener;
import com.cydeza.meicloud.callback.EntityCallback;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.EntityImpl;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.DownloadHelper;

import java.util.HashMap;

/**
 *
 * 消息队列资源控制器
 *
 */
public class ProtocolManager implements EntityCallback, CacheUpdateListener {

    private String TAG = "ProtocolManager";
    private static ProtocolManager mInstance;


    private Handler mHandler;
    private HashMap<String, ProtocolConnectHolder> mHoldMap;
    private Context mContext;

    private HashMap<String, Handler> mProgressHandlerMap = new HashMap<String, Handler>();

    private ProtocolManager() {
        mHoldMap = new HashMap<String, ProtocolConnectHolder>();
        init();
    }

    /**
     * Lazily creates the instance under the class lock; the second null check stops two racing
     * callers from both constructing one.
     */
    public static ProtocolManager getInstance() {
        if (mInstance == null) {
            synchronized (ProtocolManager.class) {
                if (mInstance == null) {
                    mInstance = new ProtocolManager();
                }
            }
        }
        return mInstance;
    }


    private void init() {
        // Every MyHandler message runs on this thread's looper.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        Looper workLooper = handlerThread.getLooper();
        mHandler = new MyHandler(workLooper);
        mContext = MeiApp.appContext;

        // Starts a 1328 message that reschedules itself every 5 seconds.
        mHandler.sendEmptyMessageDelayed(1328, 5 * 1000);
    }

    public void addEntity(EntityImpl entity) {
        if (entity == null) {
            return;
        }
        // Posted instead of handled inline, so the holder lookup and creation happen on the worker
        // thread.
        Message.obtain(mHandler, 1350, entity).sendToTarget();
    }


    public void netChanged() {
        mHandler.sendEmptyMessage(1331);
    }

    @Override
    public void responseSuccess(EntityImpl entity) {
        // Marks the entity with status 32 and queues it for processResponseCompleted.
        entity.addStatus(32);
        Message.obtain(mHandler, 1352, entity).sendToTarget();
    }

    @Override
    public void sendTimeout(EntityImpl entity) {
        if (entity == null) {
            return;
        }
        // 放入sendTimeOut状态
        entity.addStatus(16);
        Message.obtain(mHandler, 1352, entity).sendToTarget();
        // On timeout the caller's own handler also gets message 1026 after 100 ms, in addition to
        // the 1352 path.
        if (entity.getHandler() != null) {
            Message msg = Message.obtain(entity.getHandler(), 1026, entity);
            entity.getHandler().sendMessageDelayed(msg, 100);// 延迟100ms
        }
    }

    @Override
    public void removeThread(String tag) {
        // The tag is looked up as a key of mHoldMap, which is keyed by device serial.
        Message.obtain(mHandler, 1414, tag).sendToTarget();
    }

    @Override
    public void updateCacheCompleted(IEntity entity) {
        if (entity == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.obj = entity;
        // arg1 carries the subfunction so the receiving handler can tell responses apart without
        // casting obj.
        msg.arg1 = entity.getSubfunction();
        msg.what = 1025;
        // Entities without a handler have no caller to notify.
        if (entity.getHandler() != null) {
            entity.getHandler().sendMessage(msg);
        }
    }

    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1350:
                    processAddTask(msg);
                    break;
                case 1352: // 数据请求完成或超时
                    processResponseCompleted(msg);
                    break;
                case 1328:
                    // Removing pending copies first keeps only one timer alive; the tick does
                    // nothing else.
                    removeMessages(msg.what);
                    sendEmptyMessageDelayed(msg.what, 5 * 1000);
                    break;
                case 1414:
                    String tag = (String) msg.obj;
                    if (TextUtils.isEmpty(tag)) return;
                    ProtocolConnectHolder holder = mHoldMap.get(tag);
                    if (holder == null) return;
                    // 检查空闲时间大于300s的就关闭通道
                    if (System.currentTimeMillis() - holder.getThreadIdleTime() > 5 * 60 * 1000) {
                        mHoldMap.remove(tag);
                        holder.closeThread();
                    }
                    break;
            }
        }

        private void processResponseCompleted(Message msg) {
            EntityImpl entity = (EntityImpl) msg.obj;
            if (entity == null) return;

            // Code 3003 clears the session and resends, then returns, so the caller is not
            // notified. Code 3005 clears the session and falls through to normal delivery.
            switch (entity.getCode()) {
                case 3003: // 未登录
                    if (entity.getDeviceSn().equals(SessionManager.getInstance().getMainSn())) {
                        SessionManager.getInstance().setDeviceOffline(entity.getDeviceSn());
                        MeiApp.appContext.sendBroadcast(new Intent(MbkConstants.ACTION_LOGIN_DEVICE));
                    }
                    SessionManager.getInstance().clearDeviceSessionKey(entity.getDeviceSn());
                    // The code is reset to 0 before the entity is resent.
                    entity.setCode(0);
                    DownloadHelper.resendEntity(entity);
                    return;
                // 单点登录的code
                case 3005:
                    if (entity.getDeviceSn().equals(SessionManager.getInstance().getMainSn())) {
                        MeiApp.appContext.sendBroadcast(new Intent("com.logined.other"));
                    }
                    SessionManager.getInstance().clearDeviceSessionKey(entity.getDeviceSn());
                    break;
            }

            // Only code 0 with resType 1032 goes to the cache; in that case the caller hears back
            // through updateCacheCompleted instead of here.
            if (entity.getCode() == 0 && entity.getResType() == 1032) {// 保存到缓存中
                CacheManager.getInstance().submitUpdate(entity, ProtocolManager.this);
            } else if (entity.getHandler() != null) { // 通知处理完毕
                Message.obtain(entity.getHandler(), 1025, entity).sendToTarget();
            }
        }

        private void processAddTask(Message msg) {
            EntityImpl entity = (EntityImpl) msg.obj;
            // Entities without a device serial are dropped, because the serial is the holder map
            // key.
            if (entity == null || TextUtils.isEmpty(entity.getDeviceSn())) {
                return;
            }
            ProtocolConnectHolder connectHolder = getConnectHolder(entity);
            connectHolder.addTask(entity);
        }

        /**
         * A holder is created the first time a serial is seen and is reused until removed by the
         * idle check.
         */
        private ProtocolConnectHolder getConnectHolder(EntityImpl entity) {
            ProtocolConnectHolder holder = mHoldMap.get(entity.getDeviceSn());
            if (holder == null) {
                holder = new ProtocolConnectHolder(mContext, ProtocolManager.this, entity.getDeviceSn());
                mHoldMap.put(entity.getDeviceSn(), holder);
            }
            return holder;
        }
    }

    /**
     * Synchronized because any thread may call these, unlike mHoldMap; put replaces an existing
     * handler for the same tag.
     */
    public synchronized void addProgressHandler(String tag, Handler progressHandler) {
        if (TextUtils.isEmpty(tag))
            return;
        mProgressHandlerMap.put(tag, progressHandler);
    }

    public synchronized void removeProgressHandler(String tag) {
        if (TextUtils.isEmpty(tag))
            return;
        mProgressHandlerMap.remove(tag);
    }

    public synchronized Handler getProgressHandler(String tag) {
        if (TextUtils.isEmpty(tag))
            return null;
        return mProgressHandlerMap.get(tag);
    }
}
