/*
 * Manages request traffic for one device over a single connection, with all queue work done on a
 * private HandlerThread. Requests given to addTask are posted to MyHandler, which sends them once
 * a connection exists and a session key is present, queuing a 1106 login first if there is no key.
 * Otherwise the requests wait in a list. Sent requests are kept under their send time, which is
 * also written into the packet header timestamp. Connection callbacks and the parse thread's
 * decoded replies come back to the handler as messages; replies are matched by header timestamp,
 * handed to the EntityCallback, and the wait list is retried. Chains of delayed messages watch
 * connect, send and response timeouts, and a message after five minutes of inactivity asks the
 * callback to remove this holder.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cydeza.communication.entity.PackageHeader;
import com.cydeza.communication.entity.SendData;
import com.cydeza.communication.manager.CommunicationThreadManager;
import com.cydeza.communication.mbk_interface.SingleCommunicationCallBack;
import com.cydeza.meicloud.callback.EntityCallback;
import com.cydeza.meicloud.callback.PackageResponseListener;
import com.cydeza.meicloud.common.clientconnect.ClientSocketUtils;
import com.cydeza.meicloud.common.clientconnect.UdpEntity;
import com.cydeza.meicloud.constant.AppConfig;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.Entity1106;
import com.cydeza.meicloud.protocol.bmodel.Entity1117;
import com.cydeza.meicloud.protocol.bmodel.Entity3209;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.Entity3912;
import com.cydeza.meicloud.protocol.bmodel.Entity3917;
import com.cydeza.meicloud.protocol.bmodel.Entity3918;
import com.cydeza.meicloud.protocol.bmodel.Entity3923;
import com.cydeza.meicloud.protocol.bmodel.EntityImpl;
import com.cydeza.meicloud.util.CloudUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import io.netty.channel.ChannelHandlerContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 单个连接管理的线程
 */

public class ProtocolConnectHolder implements PackageResponseListener{
    /**
     * Log tag. The constructor appends the device SN, and the suffixed value also names the
     * handler thread and is passed to CommunicationThreadManager.
     */
    private String TAG = "ProtocolConnectHolder";
    /**
     * Tag for logging full JSON bodies sent and received, kept apart from TAG and also suffixed
     * with the SN.
     */
    private String JSON_TAG = "JSON_TAG";
    /** 发送完成，等待响应的协议 */
    private HashMap<Long, EntityImpl> mSentMap;
    /** 还没发送，等等待发送的协议 **/
    private List<EntityImpl> mWaitList;
    /**
     * Handler on this holder's own HandlerThread. Every read or write of mSentMap and mWaitList
     * happens inside its message handling, so those collections are used from one thread only.
     */
    private MyHandler mHandler;
    /**
     * Given this holder as its PackageResponseListener, whose responseBaseAgreement and
     * receiveFileData forward results to the handler. Reset on closeConnect so partial data is not
     * carried into a new connection.
     */
    private ParseServerDataThread mParseThread;
    /**
     * Null means no connection has been started; when non-null, its isConnected flag tells whether
     * the channel is up. initConnect creates it and closeConnect sets it back to null.
     */
    private CommunicationThreadManager mManager;
    /**
     * Receives final results (responseSuccess), timeouts (sendTimeout) and the request to discard
     * this holder (removeThread).
     */
    private EntityCallback mListener;
    private Context mContext;
    /** SocketChannel与该线程的标识符 */
    private String mCurrentUuid;
    private String mDeviceSn;
    /** 线程持有时间 */
    private long mThreadIdleTime = System.currentTimeMillis();
    private MySingleCommunicationCallBack mSingleCommunicationCallBack;
    //用于标记传输进度的协议
    private EntityImpl mListenerEntity;
    //设备不在线的时间点
    private long mDeviceOfflineTime;
    /**
     * Collects the chunks of one file-data reply until their total reaches the header's inclusion
     * length. A single buffer serves every file reply, so it holds one reply's data at a time. It
     * starts at 100 KB and grows as needed.
     */
    private ByteArrayOutputStream mByteArrayOut  = new ByteArrayOutputStream(100 * 1024);

    /**
     * Keeps the SN for tagging and session lookups, then starts the worker threads, so mHandler
     * exists before any addTask call.
     */
    public ProtocolConnectHolder(Context context, EntityCallback listener, String deviceSn) {
        mSentMap = new HashMap<>();
        mWaitList = new ArrayList<>();
        mListener = listener;
        mContext = context;
        mDeviceSn = deviceSn;

        TAG += "SN:" + mDeviceSn;
        JSON_TAG += "SN:" + mDeviceSn;
        init();
    }

    /**
     * Starts the parse thread and the handler thread, then arms the idle message 1414.
     * refreshThreadIdeTime pushes that message back on every activity, so it fires only after five
     * minutes with none.
     */
    private void init() {
        mParseThread = new ParseServerDataThread(mContext, this);
        mParseThread.start();

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mHandler = new MyHandler(looper);

        //5分钟无活动则线程自动销毁
        mHandler.sendEmptyMessageDelayed(1414, 5 * 60 * 1000);
    }

    /**
     * 将请求放入等待队列中
     */
    public boolean addTask(EntityImpl protocol) {
        // Returns false only for null. Otherwise the request is accepted even if it is a
        // duplicate, which processAddTask later drops.
        if (protocol == null) {
            return false;
        }
        Logger.debug(TAG, "addTask()" + protocol.getSubfunction());
        //通知handler将请求放入待发送队列
        protocol.addStatus(2);

        // Posting message 1350 instead of touching mWaitList here keeps queue changes on the
        // handler thread. It also lets processProtocol and processConnectClose call addTask while
        // they iterate the collections.
        Message handlerMessage = Message.obtain(mHandler, 1350, protocol);
        handlerMessage.sendToTarget();
        return true;
    }

    /**
     * 处理一条协议的发送，包括检测是否登陆session 是否过期，是否重连获取session等
     */
    private int processProtocol(final EntityImpl protocol, long currTime) {
        if (protocol == null) {
            return 0;
        }
        Logger.debug(TAG, "processProtocol：" + protocol.getSubfunction());
        // While a 1106 login is in flight, every request returns 0 and waits. The flag is cleared
        // by the 1106 reply in processResponseSuccess and by closeConnect.
        if (beBeginLogin) {
            return 0;
        }
        // A connection is recycled when nothing has been sent or received for 50 s, or when it has
        // not come up within 6 s of the last refresh. Example: last activity at t and a request at
        // t+55 s; closeConnect runs, the null-manager branch below starts a new connection, and
        // the request waits.
        if (mManager != null) {
            //检测连接状态
            if (System.currentTimeMillis() - mThreadIdleTime > 50000) {
                //连接时间超时
                Logger.debug(TAG, "线程持有时间超时");
                closeConnect();
            } else if (!mManager.isConnected) {
                //会话是否过期
                if (System.currentTimeMillis() - mThreadIdleTime > 6000) {
                    Logger.debug(TAG, "连接超时");
                    closeConnect();
                } else {
                    // Still connecting inside the 6 s window: the request waits until message 1378
                    // (connected) runs allocationTask.
                    return 0;
                }
            }
        }

        // With no connection yet, one is started and the request is left to the caller's wait
        // list.
        if (mManager == null) {
            initConnect();
            return 0;
        } else {
            // Without a session key for this SN, only the 1106 login may be sent. Any other
            // request triggers a new 1106 through addTask and then waits itself.
            if (TextUtils.isEmpty( SessionManager.getInstance().getDeviceSessionKey(mDeviceSn))) {
                if (protocol.getSubfunction() == 1106) {
                    int result = sendProtocol(protocol, currTime);
                    if (result == 1) {
                        // Result 1 means the login frame went to the manager; other sends are held
                        // until its reply so none go out without a session.
                        beBeginLogin = true;
                    }
                    return result;
                } else {
                    addTask(CloudUtils.buildEntity1106(mHandler, mDeviceSn));
                    return 0;
                }
            } else {
                return sendProtocol(protocol, currTime);
            }
        }
    }

    /**
     * Connection events arrive here and are mostly turned into handler messages, so state changes
     * happen in MyHandler. Each sign of life calls refreshThreadIdeTime.
     */
    private class MySingleCommunicationCallBack extends SingleCommunicationCallBack {
        @Override
        public void connected(ChannelHandlerContext handle) {
            // initConnect assigns mUUID the very String object held in mCurrentUuid, so this
            // reference comparison accepts only the current connection. closeConnect sets
            // mCurrentUuid to null, so later events from an old callback fail the check.
            if (mCurrentUuid != mUUID) {
                Logger.info(TAG, "id不一致，本次接受的数据不允以处理");
                return;
            }

            Logger.debug(TAG, "已连接上");
            if (mManager!=null) {
                mManager.isConnected = true;
                mManager.setNettyHandle(handle);
            }
            // Message 1378 clears the offline marker and sends the waiting requests.
            mHandler.sendEmptyMessage(1378);
            //唯一一次标记连上的消息，应将其移除
            mHandler.removeMessages(1392);
            refreshThreadIdeTime();
        }

        @Override
        public void channelRead(ChannelHandlerContext channelHandlerContext,final byte[] datas) {
            if (mCurrentUuid != mUUID) {
                Logger.info(TAG, "id不一致，本次接受的数据不允以处理");
                return;
            }

            // The bytes are only queued here; decoding and reply matching happen on the parse
            // thread and then on the handler.
            mParseThread.addQueue(datas);
            //防止长时间无数据接收
            refreshThreadIdeTime();
        }

        @Override
        public void channelWriteSuccess() {
            refreshThreadIdeTime();
        }

        @Override
        public void sendDataError(int sendID) {
            // A failed write is handled like a dropped connection: 1377 runs processConnectClose,
            // which reconnects and resends.
            mHandler.sendEmptyMessage(1377);
        }

        @Override
        public void connectFailure(Exception e) {
            mHandler.sendEmptyMessage(1377);
        }

        @Override
        public void deviceOffline() {
            super.deviceOffline();
            // Message 1393 fails every pending request with -9010 and marks the device offline.
            mHandler.sendEmptyMessage(1393);
        }

        @Override
        public void close() {
            super.close();
            mHandler.sendEmptyMessage(1394);
        }
    }

    /**保持心跳时间*/
    private static final int HEART_BEAT_TIME = 3000;
    /**连接断开，无法发送心跳则重连最大时间*/
    private static final int HEART_BEAT_MAX_TIME = 6000;

    /**
     * 发送协议
     * @param protocol 要发送的协议
     * @param currTime 发送时间
     */
    private int sendProtocol(EntityImpl protocol,  long currTime) {
        // Returns 1 when the frame was handed to the manager, and 2 when the request was answered
        // locally and must be dropped. Returns 0 when the request must stay queued, either because
        // its time key is taken or because encoding or sending threw.
        try {
            // currTime becomes both the mSentMap key and the header timestamp that replies are
            // matched by, so two requests sent in the same millisecond cannot both be outstanding.
            // The later one returns 0 and is retried by a later allocationTask.
            if (mSentMap.containsKey(currTime)) {
                return 0;
            }
            switch (protocol.getSubfunction()) {
                case 1117:
                    //设备管理协议
                    Entity1117 entity = (Entity1117) protocol;
                    // For a device group, a version code that is known (not -1) and below 7121134
                    // is answered at once with -9006 instead of being sent. The result 2 keeps the
                    // request out of both the wait list and mSentMap.
                    if (entity.group_type == 1) {//1表示设备
                        int version = SessionManager.getInstance().getDeviceVersionCode(protocol.getDeviceSn());
                        if (version != -1 && version < 7121134) {
                            protocol.setCode(-9006);
                            mListener.responseSuccess(protocol);
                            return 2;
                        }
                    }
                    break;
                // The last 3918 sent is remembered, so processConnectClose can queue it again and
                // processClose can time it out even after it has left mSentMap.
                case 3918:
                    //用于标记传输进度
                    mListenerEntity = protocol;
                    break;
            }

            // The JSON body is encoded as UTF-8. Its byte length goes into the header together
            // with the function and subversion numbers, and ClientSocketUtils builds the frame
            // from body and header.
            String sendContent = protocol.onEncode();
            byte[] datasSource = sendContent.getBytes("utf-8");
            PackageHeader header = new PackageHeader(datasSource.length, 0, 1, 0, 10000, 0, (short) protocol.getSubfunction(), (short)protocol.getSubversion(), 0);
            // Header and protocol get the same time; mSendTime is later used to remove the
            // mSentMap entry and to measure timeouts.
            header.timestamp = currTime;
            protocol.mSendTime = currTime;
            Logger.debug(JSON_TAG, "发送协议：" + protocol.getSubfunction() + "-json:" + sendContent);
            Logger.info(TAG, "发送协议：" + protocol.getSubfunction() + "---time:" +header.timestamp);
            byte[] sendData = ClientSocketUtils.sendDatas(datasSource, header);
            SendData data = new SendData(sendData, protocol.getSubfunction(), false);
            mManager.sendDataToServer(data);
            // Status 4 marks the request as sent; status 8 is added when a reply with its
            // timestamp arrives.
            protocol.addStatus(4);
            // Starts the send-timeout chain: message 1395 checks this request again every
            // HEART_BEAT_TIME (3 s) until a reply arrives or it times out.
            mHandler.sendMessageDelayed(Message.obtain(mHandler, 1395, protocol), HEART_BEAT_TIME);
            return 1;
        } catch(Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    //启动连接
    private boolean beBeginLogin;
    /**
     * Creates the manager for the SN's connect type, both on port 9223: "netty" uses the yunbang
     * IP of the stored UdpEntity and "p2p" uses AppConfig.hotspotIp. Each attempt gets a new UUID
     * tied to its callback, and message 1392 checks after 3 s whether it connected. With no
     * UdpEntity or an unknown type, mManager stays null and the next processProtocol tries again.
     */
    private void initConnect() {
        if (mManager != null) {
            return;
        }
        Logger.debug(TAG, "准备进行连接");
        String connectSign = SessionManager.getInstance().getConnectType(mDeviceSn);
        String ip = AppConfig.hotspotIp;
        if (connectSign.equals("netty")) {
            //服务端连接标识，用于跟踪连接的线程
            mCurrentUuid = FileUtils.generateUuid();
            mSingleCommunicationCallBack = new MySingleCommunicationCallBack();
            mSingleCommunicationCallBack.mUUID = mCurrentUuid;
            UdpEntity udpEntity = SessionManager.getInstance().findUdpEntity(mDeviceSn);
            if (udpEntity != null) {
                Logger.debug(TAG, "netty发送---mPort--" + 9223);
                mManager = new CommunicationThreadManager(mContext, mDeviceSn, TAG, udpEntity.getYunbangIp(), 9223, 1, mSingleCommunicationCallBack);
                //启动连接超时检测
                mHandler.sendEmptyMessageDelayed(1392, 3000);
            } else {
                Logger.debug(TAG, "--isConnect--无法连接netty！");
            }
        }else if (connectSign.equals("p2p")) {
            //服务端连接标识，用于跟踪连接的线程
            mCurrentUuid = FileUtils.generateUuid();
            mSingleCommunicationCallBack = new MySingleCommunicationCallBack();
            mSingleCommunicationCallBack.mUUID = mCurrentUuid;
            Logger.debug(TAG, "连接P2P：" + mDeviceSn);
            //启动P2P连接，并设置本次连接标识
            mManager = new CommunicationThreadManager(mContext, mDeviceSn, TAG, ip, 9223, 2, mSingleCommunicationCallBack);
            mHandler.sendEmptyMessageDelayed(1392, 3000);
        }
        // Restarts both the 6 s connect window checked in processProtocol and the five-minute idle
        // timer.
        refreshThreadIdeTime();
    }

    /**
     * Only posts 1379; processClose then reports all pending requests as timed out and stops the
     * handler thread.
     */
    public void closeThread() {
        mHandler.sendEmptyMessage(1379);
    }

    /**
     * Idle time is refreshed first, so the 50 s and 6 s checks in processProtocol count from this
     * close. Clearing mCurrentUuid makes the old callback ignore further events. Resetting the
     * parse thread and the file buffer drops the old connection's partial data.
     */
    private void closeConnect() {
        refreshThreadIdeTime();
        beBeginLogin = false;
        if (mManager != null) {
            Logger.debug(TAG, "closeConnect()");
            mCurrentUuid = null;
            mManager.closeTheadManager();
            mManager = null;
            mParseThread.reset();
            mByteArrayOut.reset();
        }
    }

    /**
     * Called with each decoded reply; header and JSON are moved to the handler as message 1380, so
     * matching against mSentMap happens on that thread.
     */
    @Override
    public void responseBaseAgreement(PackageHeader header, String json) {
        Logger.debug(TAG, "responseBaseAgreement:" + header.getFunction() + "---time:" + header.timestamp);
        ProtocolResultBean bean = new ProtocolResultBean();
        bean.header = header;
        bean.json = json;

        Message.obtain(mHandler, 1380, bean).sendToTarget();
    }

    private class ProtocolResultBean{
        PackageHeader header;
        String json;
    }

    /**
     * 释放某个协议
     */
    private void releaseTask(long time) {
        // Drops the entry only; timeout messages already posted for the request are not removed
        // here.
        mSentMap.remove(time);
    }

    private class DataBean{
        PackageHeader header;
        byte[] buf;
    }

    /**
     * File-data chunks go to the handler as message 1381 together with their header, so they can
     * be matched by timestamp.
     */
    @Override
    public void receiveFileData(PackageHeader header, byte[] buf) {
        DataBean bean = new DataBean();
        bean.header = header;
        bean.buf = buf;

        Message.obtain(mHandler, 1381, bean).sendToTarget();
    }

    /**
     * 刷新线程持有的时间
     */
    public void refreshThreadIdeTime() {
        // Any activity moves the idle message 1414 five minutes ahead. This time is also the base
        // for the 50 s, 6 s and heartbeat checks.
        mThreadIdleTime = System.currentTimeMillis();
        mHandler.removeMessages(1414);
        mHandler.sendEmptyMessageDelayed(1414, 5 * 60 * 1000);
    }

    public long getThreadIdleTime() {
        return mThreadIdleTime;
    }

    /**
     * 循环来检测请求是否已经超时
     * 如果发送的时间超过多久还没有响应，那么进行超时处理
     */
    private class MyHandler extends Handler {
        /**
         * Runs on the holder's HandlerThread; handleMessage maps each message code to the method
         * that handles it.
         */
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An exception in one message is logged and swallowed, so the looper keeps serving
            // later messages.
            try {
                switch (msg.what) {
                    case 1350:
                        processAddTask(msg);
                        break;
                    case 1392:
                        //检测当前连接状态
                        checkConnectTimeout();
                        break;
                    case 1395:
                        checkSendProtocolTimeout((EntityImpl)msg.obj);
                        break;
                    case 1396:
                        checkProtocolTimeout((EntityImpl) msg.obj);
                        break;
                    case 1380:
                        processResultProtocol(msg);
                        break;
                    case 1382:
                        allocationTask();
                        break;
                    case 1381:
                        processResultData(msg);
                        break;
                    case 1378:
                        //已经连接上服务器
                        mDeviceOfflineTime = 0;
                        allocationTask();
                        break;
                    case 1377:
                        //连接关闭
                        processConnectClose();
                        break;
                    case 1393:
                        //设备不在线
                        processDeviceOffline();
                        break;
                    case 1414:
                        //请求线程关闭
                        mListener.removeThread(mDeviceSn);
                        break;
                    case 1379:
                        processClose();
                        break;
                    case 1394:
                        processConnectClose();
                        break;
                }
            } catch(Exception e) {
                Logger.error(TAG, "发生异常：", e);
            }
        }

        /**
         * 请求超时
         */
        private void checkProtocolTimeout(EntityImpl protocol) {
            // Response-timeout check (message 1396); status 32 ends the chain. A request times out
            // only if the link has been silent for more than 6 s and more than its own timeout has
            // passed since sending. Otherwise it checks again after getTimeout ms, so ongoing
            // traffic keeps it waiting.
            if (protocol.containStatus(32)) {
                return;
            }
            if (Math.abs(System.currentTimeMillis() - mThreadIdleTime) > HEART_BEAT_MAX_TIME && Math.abs(System.currentTimeMillis() - protocol.mSendTime) > protocol.getTimeout()) {
                Logger.debug(TAG, "协议请求超时:" + protocol.getSubfunction() + "--time:" + protocol.mSendTime);
                mListener.sendTimeout(protocol);
                mSentMap.remove(protocol.mSendTime);
            } else {
                mHandler.sendMessageDelayed(Message.obtain(mHandler, 1396, protocol), protocol.getTimeout());
            }
        }

        //发送协议超时
        private void checkSendProtocolTimeout(EntityImpl protocol) {
            // Send-timeout check (message 1395), first run 3 s after sending. Once a reply has set
            // status 8, the request moves to the 1396 chain. Without a reply, it times out and the
            // connection is rebuilt when the link has been silent over 6 s and the send is over 10
            // s old. Example: sent at 0 with no later traffic, the checks at 3, 6 and 9 s
            // reschedule and the one at 12 s times out.
            if (protocol.containStatus(8)) {
                if (!protocol.containStatus(32)) {
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, 1396, protocol), protocol.getTimeout());
                }
            } else {
                //当前持有者最后处理数据的时间超过心跳最大时间，且协议发送已超过10秒，则认为是网络断开了
                if (Math.abs(System.currentTimeMillis() - mThreadIdleTime) > HEART_BEAT_MAX_TIME && Math.abs(System.currentTimeMillis() - protocol.mSendTime) > 10000) {
                    //通知业务层，本次协议超时
                    mListener.sendTimeout(protocol);
                    // Removed before processConnectClose, so that method does not queue this
                    // request again.
                    mSentMap.remove(protocol.mSendTime);
                    Logger.warn(TAG, "连接心跳超时，关闭连接处理");
                    //进行链接的重新初始化操作
                    processConnectClose();
                } else {
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, 1395, protocol), HEART_BEAT_TIME);
                }
            }
        }

        /**
         * 当前网络连接出错，或者连接直接断开
         */
        private void processConnectClose() {
            // Rebuilds after a lost link. The connection is torn down and every timeout chain is
            // cancelled. Sent requests without a reply are queued again, while those that got a
            // reply (status 8) are reported as timed out.
            Logger.warn(TAG, "处理连接被关闭");
            //此时连接已经断开，那么直接尝试重连设备
            closeConnect();
            removeAllTimeoutMessage();

            //仍然在队列中请求，需重新尝试发送
            Iterator<Map.Entry<Long, EntityImpl>> iterator = mSentMap.entrySet().iterator();
            // Entries are removed through the iterator while walking the map. addTask only posts a
            // message, so nothing is added to the map during the loop.
            while (iterator.hasNext()) {
                EntityImpl protocol = iterator.next().getValue();
                iterator.remove();
                if (protocol.containStatus(8)) {
                    //已收到过响应的协议不再重发，直接通知超时
                    mListener.sendTimeout(protocol);
                } else {
                    // Clearing the status drops the sent and reply marks, so the resend starts
                    // fresh.
                    protocol.clearStatus();
                    addTask(protocol);
                }
            }
            // A remembered 3918 with a handler is queued again. If the same entity was also in
            // mSentMap, the duplicate check in processAddTask drops the second copy.
            if (mListenerEntity != null && mListenerEntity.getHandler() != null) {
                //该协议应优先发送
                addTask(mListenerEntity);
            } else {
                // Without a handler the reference is forgotten, so processClose will not report it
                // later.
                mListenerEntity = null;
            }
            //消除因为网络未连接上，大量占用时间的情况
            SystemClock.sleep(1000);
            // With mManager now null, allocationTask reaches initConnect through processProtocol
            // whenever the wait list holds anything. The requests posted above are handled after
            // this method returns.
            allocationTask();
        }

        /**
         * Cancels the connect check and the send and response timeout chains of all requests at
         * once, because each of those requests has already been queued again, failed or reported.
         */
        private void removeAllTimeoutMessage() {
            mHandler.removeMessages(1392);
            mHandler.removeMessages(1395);
            mHandler.removeMessages(1396);
        }

        //当前设备不在线时
        private void processDeviceOffline() {
            Logger.debug(TAG, "设备不在线，所有协议都返回设备不在线的错误");
            // Starts the 10 s window in which processAddTask fails new requests at once; message
            // 1378 on a later connection resets it.
            mDeviceOfflineTime = System.currentTimeMillis();
            Iterator<Map.Entry<Long, EntityImpl>> iterator = mSentMap.entrySet().iterator();
            while(iterator.hasNext()) {
                EntityImpl protocol = iterator.next().getValue();
                // Pending requests are not resent; each is returned as a result with code -9010.
                protocol.setCode(-9010);
                mListener.responseSuccess(protocol);
            }

            for (int i = 0 ; i < mWaitList.size() ; i++) {
                EntityImpl protocol = mWaitList.get(i);
                protocol.setCode(-9010);
                mListener.responseSuccess(protocol);
            }

            // Cleared after the loops, since neither loop removes entries.
            mSentMap.clear();
            mWaitList.clear();

            closeConnect();
            removeAllTimeoutMessage();

            // Device status 3 is stored for this SN, then a "com.login.state" broadcast is sent.
            SessionManager.getInstance().updateDeviceStatus(mDeviceSn, 3, null);
            mContext.sendBroadcast(new Intent("com.login.state"));
        }

        /**
         * 检查当前连接是否已经关闭
         */
        private void checkConnectTimeout() {
            //检测当前是否已连接上，如果没有，则关闭连接并重新分配任务
            if (mManager != null && !mManager.isConnected) {
                // Runs 3 s after initConnect unless connected() removed it. It handles the failure
                // like a closed connection but does not queue mSentMap again; allocationTask then
                // starts a new attempt if requests are waiting.
                Logger.debug(TAG, "定时任务检测到连接超时");
                closeConnect();

                //同处理连接发送断开一样的逻辑
                removeAllTimeoutMessage();
                allocationTask();
            }
        }

        /**
         * 处理文件传输的数据
         */
        private void processResultData(Message msg) {
            // Chunks whose timestamp matches no sent request are dropped.
            DataBean dataBean = (DataBean) msg.obj;
            PackageHeader header = dataBean.header;
            byte[] buf = dataBean.buf;

            long time = header.timestamp;
            EntityImpl protocol = mSentMap.get(time);
            if (protocol == null) {
                return;
            }

            try {
                // Chunks are appended to the shared buffer, and the reply is complete when the
                // buffer size equals the header's inclusion length. Example: length 1000 in chunks
                // of 400 and 600; the first returns early and the second completes it.
                mByteArrayOut.write(buf);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (header.getInclusionLenth() != mByteArrayOut.size()) {
                return;
            }

            // Only 3209 gets special decoding here; other functions are returned without parsing
            // the buffer.
            switch (header.getFunction()) {
                case 3209:
                    process3209BackData((Entity3209) protocol);
                    break;
            }
            // Reset before the next reply so its chunks start from an empty buffer.
            mByteArrayOut.reset();
            //释放该协议
            mSentMap.remove(header.timestamp);
            //将结果返回给listener
            mListener.responseSuccess( protocol);
            //尝试分配新任务
            mHandler.sendEmptyMessage(1382);
            Logger.info(TAG, "文件数据接收完成，功能号为：" + header.getFunction());
        }

        /**
         * 恢复3209协议
         */
        private void process3209BackData(Entity3209 protocol) {
            //将结果文件内容读取出来
            byte[] byteArrayOut = mByteArrayOut.toByteArray();
            //读取该帧协议头
            protocol.onDecodeBackByte(byteArrayOut);
            //读取文件内容
            if (byteArrayOut.length == 56) {
                //不包含文件的内容
                return;
            }
            // The first 56 bytes are read by onDecodeBackByte and the rest is the file. Example:
            // 1080 bytes give a 1024-byte fileBuf, while exactly 56 bytes leave fileBuf untouched.
            byte[] fileBuf = new byte[byteArrayOut.length - 56];
            System.arraycopy(byteArrayOut, 56, fileBuf, 0, fileBuf.length);
            protocol.fileBuf = fileBuf;
        }

        /**
         * 处理第一次发送成功后的结果的返回
         */
        private void processResultProtocol(Message msg) {
            // A reply is matched to its request through the header timestamp, the same value
            // sendProtocol wrote as send time and map key.
            ProtocolResultBean protocolBean = (ProtocolResultBean) msg.obj;
            PackageHeader header = protocolBean.header;
            String json = protocolBean.json;

            long mTime = header.timestamp;
            EntityImpl protocol = mSentMap.get(mTime);
            if (protocol == null) {
                //该协议已被处理过，或者是进度通知
                processProgressEntity(header, json);
                return;
            }

            //标志位当前协议已处理过了
            protocol.addStatus(8);

            // A heartbeat reply (function 9999) only shows the request is alive; status 8 is
            // already set, so the send-timeout chain hands over to the response chain. A 3603 with
            // action_kind 3 is completed on it with code 0, and a 9999 request is released. All
            // others keep waiting.
            if (9999 == header.getFunction()) {
                Logger.debug(TAG, "返回一次心跳包");
                switch (protocol.getSubfunction()) {
                    case 3603://发送更新请求
                        if (protocol instanceof Entity3603) {
                            Entity3603 appEntity = (Entity3603) protocol;
                            if (appEntity.action_kind == 3) {
                                appEntity.code = 0;
                                processResponseSuccess(header, protocol, json);
                            }
                        }
                        break;
                    case 9999:
                        //由于最近一次接收到的数据为心跳包，那么将该协议释放掉
                        releaseTask(mTime);
                        break;
                }
                return;
            }//end 心跳包

            // An empty body leaves the request in mSentMap with status 8, so it stays under the
            // response-timeout chain.
            if (TextUtils.isEmpty(json)) {
                //没有内容，不需处理
                return;
            }

            processResponseSuccess(header, protocol, json);
        }

        /**
         * 处理文件进度消息
         * @param json
         */
        private void processProgressEntity(PackageHeader header, String json) {
            // Decodes the four progress functions into new entities and takes their request id to
            // find the progress handler registered with ProtocolManager; the entity is sent there
            // as message 1025. A 3918 is also sent to the handler registered under "0". For any
            // other function, protocol stays null and nothing is sent.
            Logger.debug(TAG, "处理进度协议，功能号为：" + header.getFunction() + "--json为：" + json);
            EntityImpl protocol = null;
            String sessionId = null;
            switch (header.getFunction()) {
                case 3912:
                    Entity3912 entity3912 = new Entity3912();
                    entity3912.onDecode(json);
                    protocol = entity3912;
                    sessionId = entity3912.req_id;
                    break;
                case 3917:
                    Entity3917 entity3917 = new Entity3917();
                    entity3917.onDecode(json);
                    protocol = entity3917;
                    sessionId = entity3917.req_id;
                    break;
                case 3918:
                    Entity3918 entity3918 = new Entity3918();
                    entity3918.onDecode(json);
                    protocol = entity3918;
                    sessionId = entity3918.req_id;
                    break;

                case 3923:
                    Entity3923 entity3923 = new Entity3923();
                    entity3923.onDecode(json);
                    protocol = entity3923;
                    sessionId = entity3923.protocol_req_id;
                    break;
            }
            Handler progressHandler = ProtocolManager.getInstance().getProgressHandler(sessionId);
            if (progressHandler != null && protocol != null) {
                protocol.setDeviceSn(mDeviceSn);
                Message.obtain(progressHandler, 1025, protocol).sendToTarget();
            }

            if (header.getFunction() == 3918) {
                progressHandler = ProtocolManager.getInstance().getProgressHandler("0");
            } else {
                progressHandler = null;
            }

            if (progressHandler != null && protocol != null) {
                protocol.setDeviceSn(mDeviceSn);
                Message.obtain(progressHandler, 1025, protocol).sendToTarget();
            }
        }

        /**
         * 处理成功响应
         * @param json
         */
        private void processResponseSuccess(PackageHeader header, EntityImpl protocol, String json) {
            // Decodes the reply into the same entity that was sent, so the listener gets that
            // object back with its result fields filled.
            Logger.debug(JSON_TAG, "功能号为：" + header.getFunction() + "--返回json为:" + json);
            //成功
            protocol.onDecode(json);
            Logger.info(TAG, "返回功能号：" + header.getFunction() + "---返回码为：" + protocol.getCode());
            if (header.getFunction() == 1106) {
                //登录
                int code = protocol.getCode();
                Entity1106 entity = (Entity1106) protocol;
                // Only a code-0 login stores the session key and version for the SN. The login
                // flag is cleared either way, so after a failed login the next request queues
                // another 1106.
                if (code == 0) {
                    SessionManager.getInstance().updateDeviceStatus(entity.getDeviceSn(), 1, entity.sessionkey, entity.meios_inversion);
                }
                beBeginLogin = false;
            }

            //释放该协议
            releaseTask(header.timestamp);
            //将结果返回给listener
            mListener.responseSuccess( protocol);
            // As after file data: a request that met a taken send time waits for the next reply.
            //通知尝试分配新任务
            mHandler.sendEmptyMessage(1382);
        }

        /**
         * 当前线程将被关闭，如果还有待发送，或者已经发送的协议，应统一通知超时
         */
        private void processClose() {
            // Final shutdown. Every request still in mSentMap or mWaitList, and the remembered
            // 3918, is reported as timed out. The connection is then closed and the looper quits,
            // so nothing posted afterwards is handled.
            Logger.info(TAG, "处理协议线程的关闭:" + mDeviceSn);
            Iterator<Map.Entry<Long, EntityImpl>> iterator = mSentMap.entrySet().iterator();
            while(iterator.hasNext()) {
                EntityImpl protocol = iterator.next().getValue();
                //通知协议超时
                mListener.sendTimeout(protocol);
            }
            for (int i = 0 ; i < mWaitList.size() ; i++) {
                EntityImpl protocol = mWaitList.get(i);
                //通知协议超时
                mListener.sendTimeout(protocol);
            }
            if (mListenerEntity != null) {
                //通知协议超时
                mListener.sendTimeout(mListenerEntity);
            }

            closeConnect();
            //移除消息
            removeCallbacksAndMessages(null);
            //关闭消息循环
            Looper.myLooper().quit();
        }

        /**
         * 发送当前等待列表中等待协议
         */
        private void allocationTask() {
            // Tries every waiting request in order, each with its own current time as key. Result
            // 1 moves it to mSentMap, 2 drops it and 0 keeps it for the next run. Once one request
            // finds the link down or a login pending, the rest get 0 too.
            Iterator<EntityImpl> iterator = mWaitList.iterator();
            while(iterator.hasNext()) {
                EntityImpl protocol = iterator.next();
                if (protocol == null) {
                    iterator.remove();
                } else {
                    long nowTime = System.currentTimeMillis();
                    int reuslt = processProtocol(protocol, nowTime);
                    if (reuslt == 1) {
                        iterator.remove();
                        mSentMap.put(nowTime, protocol);
                    } else if (reuslt == 2){
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Handles message 1350. It drops requests already waiting or sent (compared with equals)
         * and fails fast during the offline window; otherwise it tries to send now and queues the
         * request when the result is 0.
         */
        private void processAddTask(Message msg) {
            EntityImpl protocol = (EntityImpl) msg.obj;
            if (protocol == null) {
                return;
            }
            if (mWaitList.contains(protocol)) {
                Logger.info(TAG, "等待发送的协议当中已经存在该协议：" + protocol.getSubfunction());
                return;
            }
            if (mSentMap.containsValue(protocol)) {
                Logger.info(TAG, "已经发送的协议当中已经存在该协议" + protocol.getSubfunction());
                return;
            }
            long currTime = System.currentTimeMillis();
            if (mDeviceOfflineTime != 0
                    && (mManager == null || !mManager.isConnected)) {
                // Within 10 s of an offline event and with no live connection, the request is
                // answered with -9010 without trying. After that the marker is cleared and sending
                // resumes. Example: offline at t, a request at t+4 s fails at once, and one at
                // t+12 s goes on normally.
                if (Math.abs(currTime - mDeviceOfflineTime) < 10 * 1000) {
                    //直接返回
                    Logger.debug(TAG, "设备不在线时，一定时间内，直接返回设备不在线");
                    protocol.setCode(-9010);
                    mListener.responseSuccess(protocol);
                    return;
                } else {
                    //设置为0
                    mDeviceOfflineTime = 0;
                }
            }
            int result = processProtocol(protocol, currTime);
            if (result == 1) {
                // The same currTime passed to processProtocol becomes the key, matching the header
                // timestamp.
                mSentMap.put(currTime, protocol);
            } else if (result == 0) {
                //未能发送，放入等待队列
                mWaitList.add(protocol);
            }
        }
    }
}
