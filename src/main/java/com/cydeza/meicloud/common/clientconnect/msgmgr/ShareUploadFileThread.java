/*
 * Uploads one file at a time to a device, identified by its SN, over a CommunicationThreadManager
 * connection that uses either the netty route or the p2p route. The run loop is a state machine
 * driven by the task's uploadStatus: 5 connects (logging in with 1106 if needed) and sends 3160, 2
 * sends 3161 with the file data, and 3 waits for completion, while isTimeOut tears down and
 * restarts stalled steps. Inbound bytes are queued to ParseServerDataThread, which was given this
 * object as its PackageResponseListener, and responseBaseAgreement dispatches replies by function
 * code. Connection callbacks, replies and addUploadFileTask all share mEntity, mHeartbeatTime and
 * a lock object, and wake the loop through notifyThread. After a successful upload,
 * Process1151SuccessTask updates group chat data on the executor and may post a group message
 * through Volley.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.communication.entity.PackageHeader;
import com.cydeza.communication.entity.SendData;
import com.cydeza.communication.manager.CommunicationThreadManager;
import com.cydeza.communication.mbk_interface.SingleCommunicationCallBack;
import com.cydeza.communication.util.ByteUtil;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.callback.PackageResponseListener;
import com.cydeza.meicloud.callback.UploadListener;
import com.cydeza.meicloud.common.clientconnect.ClientSocketUtils;
import com.cydeza.meicloud.common.clientconnect.UdpEntity;
import com.cydeza.meicloud.constant.AppConfig;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.MessageType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.UploadListDBManager;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.util.CloudUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.GroupMessageUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.Md5Utils;
import com.cydeza.meicloud.util.MediaUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity1106;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.protocol.bmodel.Entity3161;
import com.cydeza.meicloud.protocol.model.Cloud620Entity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.util.Map;

import org.apache.http.util.TextUtils;

public class ShareUploadFileThread extends Thread implements PackageResponseListener {
    private String mDeviceSn;
    private Entity1106 mLoginEntity;
    private MySingleCommunicationCallBack mSingleCommunicationCallBack;
    private ParseServerDataThread mServerDataThread;
    /**
     * Set by attemptPause on another thread and consumed by the run loop, which drops the current
     * task rather than suspending it.
     */
    private boolean isPause;
    /**
     * Monitor for waitThread and notifyThread; the loop sleeps on it with a timeout, and callbacks
     * and replies wake it early.
     */
    private Object mLockObj = new Object();
    private boolean isRunning = true;
    /**
     * Time in milliseconds of the last send, read or callback activity, which isTimeOut measures
     * against; error callbacks set it to 1 so that the next check counts as timed out.
     */
    public long mHeartbeatTime;
    /**
     * The single task in progress, or null when idle; its uploadStatus selects what each pass of
     * run does.
     */
    private Entity3160 mEntity;
    public UploadManager.NodifyObservers mObserver = null;
    private UploadListener mUploadFileListener;
    private LazyExecutor mExecutor;
    private Context mContext;
    private CommunicationThreadManager mManager;
    /**
     * Makes addUploadFileTask reject a second task until releaseUpload clears it.
     */
    private boolean mExistsTask;
    /**
     * True when the current connection was opened on the netty route; checkIsNetty uses it to
     * decide whether a switch from p2p is needed.
     */
    private boolean isNetty;
    private String TAG = "ShareUploadFileThread";
    /**
     * Timestamp sent with the last 3160; a 9999 heartbeat that carries the same timestamp moves
     * the task to status 6.
     */
    private long mSend3160Time;

    public ShareUploadFileThread(Context context, LazyExecutor executor, UploadManager.NodifyObservers observer, UploadListener uploadFileListener) {
        mContext = context;
        mExecutor = executor;
        mObserver = observer;
        mUploadFileListener = uploadFileListener;
        // Starts the parser thread at construction, so it is ready before this thread's run
        // begins.
        init();
    }

    public void run() {
        super.run();

        // Each pass handles exactly one step and loops; exceptions are printed and the loop goes
        // on, so a failing step is retried on the next pass.
        while (isRunning) {
            try {
                if (mEntity == null) {
                    //没有任务
                    mUploadFileListener.threadIdle();
                    // mEntity is null here, so this waits up to 60 seconds or until
                    // addUploadFileTask calls notifyThread.
                    waitThread();
                } else {
                    // A pause closes the connection and releases the task, so a later resume must
                    // add it again through addUploadFileTask and start over from a new 3160.
                    if (isPause) {
                        Logger.error(TAG, "\u4e0a\u4f20\u6682\u505c\u4e86\uff0c\u53d6\u6d88\u672c\u6b21\u4efb\u52a1");
                        isPause = false;
                        mEntity.uploadStatus = 5;
                        clearUpload();
                        mUploadFileListener.threadIdle();
                    } else {
                        //当前有任务在执行，判断当前状态是否超时
                        if (isTimeOut()) {
                            //当前任务已经超时
                            Logger.error(TAG, "\u4e0a\u4f20\u8d85\u65f6\u4e86\uff0c\u65ad\u5f00\u8fde\u63a5\u91cd\u8fde\uff1a" + mEntity.filename);
                            // Dropping the connection and setting status 5 sends this same pass
                            // into prepareUpload and a fresh 3160. For example, if the status is 3
                            // with bytes still unsent and 12000 ms pass without activity, 12000 >
                            // 10000 triggers this reconnect.
                            closeConnect();
                            if (mEntity != null) {
                                mEntity.uploadStatus = 5;
                            }
                            // Restarts the clock, so the reconnect gets the full status-5
                            // allowance of 10 seconds.
                            refreshHeartbeat();
                        }

                        // -9010 is set only by the deviceOffline callback; the task is reported as
                        // failed and released with no retry.
                        if (mEntity.code == -9010) {
                            mUploadFileListener.uploadError(mEntity);
                            releaseUpload();
                        } else {
                            Logger.debug(TAG, "\u6709\u4efb\u52a1\u9700\u8981\u5904\u7406:\u5f53\u524d\u4e0a\u4f20\u72b6\u6001\u4e3a:" + mEntity.uploadStatus + "---\u540d\u79f0\u4e3a:" + mEntity.filename);
                            if (mEntity.uploadStatus == 5) {//准备发送3160
                                // Returns at once while a manager exists; otherwise it builds one
                                // and blocks up to 30 seconds for the connected callback.
                                prepareUpload();
                                //发送3160
                                send3160();
                            } else if (mEntity.uploadStatus == 2) {//发送3161
                                send3161();
                            } else if (mEntity.uploadStatus == 3) {
                                checkIsNetty();
                            } else {
                                // Other statuses, such as 1 (3160 sent and awaiting a reply) and
                                // 6, poll once a second; progress comes from replies or the
                                // timeout check.
                                waitThread(1000L);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * During a transfer on p2p, if the session now reports a netty route, the connection is closed
     * and the task reset to status 5 so that prepareUpload reconnects over netty. A transfer
     * already on netty is left alone.
     */
    private void checkIsNetty() {
        if (isNetty) {
            waitThread(1000L);
        } else {
            if (SessionManager.getInstance().getConnectType(mDeviceSn).equals("netty")) {
                Logger.info(TAG, "\u5f53\u524d\u4e3a\u5c40\u57df\u7f51\uff0c\u4f46\u662f\u8d70\u7684\u662fP2P\uff0c\u6240\u4ee5\u65ad\u6389\u8fde\u63a5\u91cd\u8fde");
                closeConnect();
                if (mEntity != null) {
                    mEntity.uploadStatus = 5;
                }
                refreshHeartbeat();
            } else {
                waitThread(1000L);
            }
        }
    }

    // 按当前上传状态判断距上次心跳是否超时
    private boolean isTimeOut() {
        if (mEntity == null) {
            if (mManager == null || !mManager.isConnected) {
                return false;
            }
            return System.currentTimeMillis() - mHeartbeatTime > 60000L;
        } else {
            // Thresholds depend on the step. For example, in status 3 with filesize 5000:
            // uploadsize 5000 allows 40 seconds for the final 3161 reply, while uploadsize 3000
            // allows only 10 seconds of silence. Status 4 never times out, and a heartbeat time of
            // 1 exceeds every other threshold.
            switch (mEntity.uploadStatus) {
                case 1:
                    return System.currentTimeMillis() - mHeartbeatTime > 5000L;
                case 2:
                    return System.currentTimeMillis() - mHeartbeatTime > 5000L;
                case 3: {
                    if (mEntity.uploadsize == mEntity.filesize) {
                        return System.currentTimeMillis() - mHeartbeatTime > 40000L;
                    } else {
                        return System.currentTimeMillis() - mHeartbeatTime > 10000L;
                    }
                }
                case 4:
                    return false;
                case 5:
                    return System.currentTimeMillis() - mHeartbeatTime > 10000L;
                case 6:
                    return System.currentTimeMillis() - mHeartbeatTime > 12000L;

            }
            return System.currentTimeMillis() - mHeartbeatTime > 60000L;
        }
    }

    /**
     * Returns true only when a 3160 was actually sent. With no connection it just logs, and with
     * no session key it logs in first; in both cases the status stays 5, so later passes call it
     * again.
     */
    private boolean send3160() {
        Logger.debug(TAG, "\u51c6\u5907\u53d1\u90013160\u534f\u8bae:");
        if (mManager != null && mManager.isConnected) {
            // The 1106 login is sent and the thread waits up to 30 seconds for its reply; the 1106
            // handler stores the session key and notifies, and the next pass then takes the else
            // branch.
            if (TextUtils.isEmpty(SessionManager.getInstance().getDeviceSessionKey(mDeviceSn))) {
                Logger.debug(TAG, "\u5f53\u524d\u672a\u767b\u9646\u8be5\u8bbe\u5907\uff0c\u8fdb\u884c\u767b\u9646");
                mLoginEntity = getLoginEntity();
                byte[] bytes = ClientSocketUtils.sendDatas(mLoginEntity);
                sendByte(bytes);
                waitThread();
                return false;
            } else {
                //2、发送本地属性：路径，名称，SN，文件大小，保存到设备哪个路径下，MD5,创建时间，修改时间，偏移位置
                File file = new File(mEntity.localpath);
                if (!file.exists()) {
                    mEntity.code = -4007;
                    mUploadFileListener.uploadError(mEntity);
                    releaseUpload();
                    return false;
                } else {
                    // Photos without a shooting time and videos without a duration are parsed
                    // before sending, so the request carries those fields.
                    if ((mEntity.mediaType == 1 && mEntity.phototime == 0) || (mEntity.mediaType == 3 && mEntity.duration == 0)) {
                        analysisFile();
                    }
                    // The MD5 is computed only for file type 1 and only once, because a value set
                    // here survives retries.
                    if (TextUtils.isEmpty(mEntity.getMd5()) && FileTypes.getFileType(mEntity.getLocalPath()) == 1) {
                        getMd5();
                    }
                }
                Logger.warn(TAG, "\u6587\u4ef6\u540d\u79f0\u4e3a:" + mEntity.getFilename() + "--\u53d1\u9001\u7684\u6587\u4ef6id\u4e3a:" + mEntity.getImageid());
                // Sizes are reset from the file on disk on every send, so a retried task starts
                // clean; the resume point comes from the offset in the server's 3160 reply.
                mEntity.setMeiid(SessionManager.getInstance().getUid());
                mEntity.setFilesize(file.length());
                mEntity.setBank_width(0L);
                mEntity.uploadsize = 0;
                //连接正常，发送传送信息
                mEntity.uploadStatus = 1;
                mSend3160Time = System.currentTimeMillis();
                sendByte(ClientSocketUtils.sendDatas(mEntity, mSend3160Time));
                mObserver.nodifyObservers(mEntity);
                refreshHeartbeat();

                return true;
            }
        } else {
            Logger.warn(TAG, "\u53d1\u90013160\u534f\u8bae\uff0c\u8fde\u63a5\u8fd8\u672a\u5efa\u7acb\uff0c\u7a0d\u540e\u518d\u6b21\u5c1d\u8bd5\u53d1\u9001");
            return false;
        }
    }

    /**
     * Control packets go out with function 0 and the upload flag false, unlike the data packet
     * built in send3161.
     */
    private void sendByte(byte[] bytes) {
        try {
            mManager.sendDataToServer(new SendData(bytes, 0, false));
        } catch (Exception e) {
        }
    }

    /**
     * Called on every send, read and write completion, so this is the clock that every timeout in
     * isTimeOut measures.
     */
    private void refreshHeartbeat() {
        mHeartbeatTime = System.currentTimeMillis();
        mUploadFileListener.heartbeat(mHeartbeatTime);
    }

    private void getMd5() {
        try {
            String localPath = mEntity.getLocalPath();
            String md5 = Md5Utils.md5(new File(localPath));
            mEntity.setMd5(md5);
        } catch (Exception e) {
            Logger.error(TAG, "\u751f\u6210\u56fe\u7247\u7684MD5\u7801\u53d1\u751f\u5f02\u5e38:", e);
        }
    }

    /**
     * Refreshes filename and size, then fills the photo capture time (type 1) or the video time
     * fields (type 3); other types keep only the name, size and device id.
     */
    private void analysisFile() {
        try {
            File f = new File(mEntity.getLocalPath());
            mEntity.filename = f.getName();
            mEntity.filesize = f.length();
            int fileType = FileTypes.getFileType(f.getName());
            switch (fileType) {
                case 0:
                    break;
                case 1:
                    //解析图片，获取拍摄时间
                    MediaUtils.readExifInfo(f, mEntity);
                    break;
                case 3:
                    //解析视频属性：时长，拍摄日期
                    MediaUtils.fillMediaTimeInfo(f.getAbsolutePath(), mEntity);
                    break;
            }
            mEntity.deviceid = DeviceUtils.getDeviceId();
        } catch (Exception e) {
            Logger.error(TAG, "\u89e3\u6790\u6587\u4ef6\u53d1\u751f\u5f02\u5e38:", e);
        }
    }

    /**
     * With reserve true, the final uploadStatus (such as 4, set by uploadFileSuccess) is kept on
     * the entity, which callers still hold; otherwise it is reset to 0.
     */
    private void releaseUpload(boolean reserve) {
        if (mEntity != null) {
            if (!reserve) {
                //初始化上传状态
                mEntity.uploadStatus = 0;
            }
            mEntity.uploadsize = 0;
            mEntity.bank_width = 0;
        }
        // Clearing both fields returns the thread to idle and lets addUploadFileTask accept a new
        // task.
        mEntity = null;
        mExistsTask = false;
    }

    private void releaseUpload() {
        releaseUpload(false);
    }

    // 清除上传队列
    public void clearUpload() {
        closeConnect();
        releaseUpload();
    }

    /**
     * Nulling the manager makes the next prepareUpload build a new connection; the parser thread
     * is reset together with it.
     */
    private void closeConnect() {
        Logger.debug(TAG, "closeConnect()");
        if (mManager != null) {
            mManager.closeTheadManager();
            mManager = null;
            mServerDataThread.reset();
        }
    }

    /**
     * Clearing isRunning and then notifying makes a waiting loop exit on its next check instead of
     * sleeping out its timeout.
     */
    public void releaseThread() {
        //退出主线程循环
        isRunning = false;
        notifyThread();
        //清空上传文件列表
        clearUpload();
    }

    /**
     * Idempotent while a manager exists. Otherwise it chooses the route from the session's connect
     * type: netty connects to the device IP from UdpEntity, p2p connects to the hotspot IP, both
     * on port 9223, and then it waits for the connected callback.
     */
    private void prepareUpload() {
        if (mManager != null) {
            return;
        }
        mSingleCommunicationCallBack = new MySingleCommunicationCallBack();
        Logger.debug(TAG, "\u51c6\u5907\u8fdb\u884c\u8fde\u63a5\uff1a" + mDeviceSn);
        refreshHeartbeat();
        String connectType = SessionManager.getInstance().getConnectType(mDeviceSn);
        String hotspotIp = AppConfig.hotspotIp;
        if (connectType.equals("netty")) {
            //说明有netty链接通
            UdpEntity udpEntity = SessionManager.getInstance().findUdpEntity(mDeviceSn);
            // Without a UdpEntity the manager stays null, so send3160 only logs and later passes
            // retry.
            if (udpEntity != null) {
                Logger.debug(TAG, "netty\u53d1\u9001\u4e91\u68d2IP\u53f7---" + udpEntity.getYunbangIp() + "--mPort--9223");
                isNetty = true;
                mManager = new CommunicationThreadManager(mContext, mDeviceSn, TAG, udpEntity.getYunbangIp(), 9223, 1, mSingleCommunicationCallBack);
                waitThread();
            } else {
                Logger.debug(TAG, "--isConnect--" + "\u65e0\u6cd5\u8fde\u63a5netty\uff01");
            }
        } else if (connectType.equals("p2p")) {
            isNetty = false;
            Logger.debug(TAG, "p2p\u53d1\u9001\u4e91\u68d2SN\u53f7---" + mDeviceSn);
            mManager = new CommunicationThreadManager(mContext, mDeviceSn, TAG, hotspotIp, 9223, 2, mSingleCommunicationCallBack);
            waitThread();
        } else {
            // With a connect type other than netty or p2p, the task is released with status 0.
            releaseUpload();
        }
    }

    private void init() {
        mServerDataThread = new ParseServerDataThread(mContext, this);
        mServerDataThread.start();
    }

    /**
     * Synchronized so that concurrent callers cannot both pass the mExistsTask check. It returns
     * false when a task already exists or the entity is null, and otherwise sets status 5 and
     * wakes the loop.
     */
    public synchronized boolean addUploadFileTask(Entity3160 entity) {
        if (!mExistsTask && entity != null) {
            refreshHeartbeat();
            entity.uploadStatus = 5;
            mExistsTask = true;
            mEntity = entity;
            if (TextUtils.isEmpty(mDeviceSn)) {
                mDeviceSn = entity.getDeviceSn();
            } else {
                if (!mDeviceSn.equals(entity.getDeviceSn())) {
                    //有任务涉及到不同的设备SN，断掉连接，重新连接
                    closeConnect();
                    mDeviceSn = entity.getDeviceSn();
                }
            }
            Logger.debug(TAG, "\u6dfb\u52a0\u4e86\u4e00\u4e2a\u4e0a\u4f20\u4efb\u52a1\uff0c\u4e0a\u4f20\u7684\u6587\u4ef6\u540d\u79f0\u4e3a \uff1a" + entity.filename);
            notifyThread();
            return true;
        } else {
            Logger.debug(TAG, "\u5df2\u7ecf\u5b58\u5728\u4e00\u4e2a\u4efb\u52a1\uff0c\u6dfb\u52a0\u4e0a\u4f20\u4efb\u52a1\u5931\u8d25");
            return false;
        }
    }

    // 线程等待外部"释放"对象
    private void waitThread() {
        // A busy thread waits at most 30 seconds, so a lost notify only delays the loop instead of
        // stalling it.
        long timeout;
        if (mEntity == null) {
            timeout = 60000L;
        } else {
            timeout = 1000L * 30;
        }
        waitThread(timeout);
    }

    /**
     * Interruptions are ignored; because the loop re-checks all state after every wake, early or
     * spurious wakeups are harmless.
     */
    private void waitThread(long timeout) {
        synchronized (mLockObj) {
            try {
                mLockObj.wait(timeout);
            } catch (Exception e) {
            }
        }
    }

    public void notifyThread() {
        synchronized (mLockObj) {
            mLockObj.notifyAll();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public Entity3160 getEntity() {
        return mEntity;
    }

    /**
     * Code 0 completes the task, 3003 and 3005 force a new login and a resend of 3160, and any
     * other code fails the task.
     */
    private void responseSuccess3161(String content) {
        //解析3161
        Entity3161 entity = new Entity3161();
        entity.onDecode(content);
        Logger.debug(TAG, "3161\u8fd4\u56de\u7801\u4e3a:" + entity.getCode());
        switch (entity.getCode()) {
            case 0:
                entity.setImageid(mEntity.getImageid());
                entity.setLocalPath(mEntity.getLocalPath());

                mEntity.filepath = entity.filepath;
                // The server's display_path is used only when the task has none.
                if(TextUtils.isEmpty(mEntity.display_path)){
                    mEntity.display_path = entity.display_path;
                }
                mEntity.fileInfo = entity.fileInfo;
                mEntity.latelyBean = entity.latelyBean;
                mEntity.file_count = entity.file_count;
                uploadFileSuccess(mEntity);
                // Keeps the status 4 that uploadFileSuccess set, so listeners see the finished
                // state on the released entity.
                releaseUpload(true);
                mUploadFileListener.threadIdle();
                break;
            case 3003:
            case 3005:
                // Clearing the session key makes the next send3160 log in again. When the device
                // is the main SN, it is also marked offline and a login broadcast is sent.
                mEntity.uploadStatus = 5;
                if (mEntity.getDeviceSn().equals(SessionManager.getInstance().getMainSn())) {
                    //本地为主云棒
                    SessionManager.getInstance().setDeviceOffline(mEntity.getDeviceSn());
                    //通知设备登陆
                    MeiApp.appContext.sendBroadcast(new Intent(MbkConstants.ACTION_LOGIN_DEVICE));
                }
                SessionManager.getInstance().clearDeviceSessionKey(mEntity.getDeviceSn());
                notifyThread();

                break;
            default:
                mEntity.setUploadsize(0L);
                mEntity.setOffset(0L);
                // Holds the reference because releaseUpload nulls mEntity before the error is
                // reported.
                Entity3160 failedEntity = mEntity;
                failedEntity.uploadStatus = 0;
                releaseUpload();
                mUploadFileListener.uploadError(failedEntity);
                break;
        }
        TransmitObserver.getInstance().nodifyObservers(null);
    }

    /**
     * Builds the 1106 login from the stored user detail with fixed device type 3 and resType 1032;
     * it returns null when no device SN is set yet.
     */
    private Entity1106 getLoginEntity() {
        if (mDeviceSn == null) {
            return null;
        }

        UserDetailBean bean = SessionManager.getInstance().getUserDetail();
        Entity1106 entity1106 = new Entity1106();
        entity1106.setDeviceSn(mDeviceSn);
        entity1106.setMeiid(bean.meiid);
        entity1106.setUserid(bean.userid);
        entity1106.setUsername(bean.username);
        entity1106.setPassword(bean.password);
        entity1106.setAccounttype(Integer.valueOf(bean.accounttype));
        entity1106.setDevicetype(3);
        entity1106.setDeviceid(DeviceUtils.getDeviceId());
        entity1106.setResType(1032);
        entity1106.clientversion = FileUtils.getVersionName();
        return entity1106;
    }

    /**
     * The reply is decoded into mEntity itself, so server fields such as the offset overwrite
     * local ones, and send3161 uses that offset as its resume point.
     */
    private void responseSuccess3160(String content) {
        if (mEntity == null) {
            return;
        }
        mEntity.onDecode(content);

        Logger.debug(TAG, "\u670d\u52a1\u7aef\u8fd4\u56de3160\uff0c\u8fd4\u56de\u7801\u4e3a:" + mEntity.getCode());
        switch (mEntity.getCode()) {
            case 0://成功
                Logger.debug(TAG, "3160\u6210\u529f,offset=" + mEntity.getOffset());
                // The caller notifies after this returns, so run wakes and sends 3161 on status 2.
                mEntity.uploadStatus = 2;
                mObserver.nodifyObservers(mEntity);
                break;
            case -4002://文件ID不存在
                // The status is left unchanged, so the status-1 timeout of 5 seconds (or 12
                // seconds in status 6) reconnects and re-runs send3160 after the fileid is
                // regenerated.
                mEntity.setUploadsize(0L);
                mEntity.setOffset(0L);
                mEntity.fileid = FileUtils.generateUuid();
                //还原 FILEID
                UploadListDBManager.getInstance().updateFileId(SessionManager.getInstance().getUid(), SessionManager.getInstance().getMainSn(), mEntity.getLocalPath(), mEntity.getImageid());
                break;
            case 3003:
            case 3005:
                Logger.error(TAG, "\u7528\u6237\u672a\u767b\u5f55");
                mEntity.uploadStatus = 5;
                if (mEntity.getDeviceSn().equals(SessionManager.getInstance().getMainSn())) {
                    //本地为主云棒
                    SessionManager.getInstance().setDeviceOffline(mEntity.getDeviceSn());
                    //通知设备登陆
                    MeiApp.appContext.sendBroadcast(new Intent(MbkConstants.ACTION_LOGIN_DEVICE));
                }
                SessionManager.getInstance().clearDeviceSessionKey(mEntity.getDeviceSn());
                notifyThread();
                break;
            case -4004:
                // Code -4004 is reported as an error and then, after 100 ms, completed as a
                // success, so listeners receive both callbacks in that order.
                mUploadFileListener.uploadError(mEntity);
                SystemClock.sleep(100);
                uploadFileSuccess(mEntity);
                releaseUpload(true);
                mUploadFileListener.threadIdle();
                break;
            default:
                mEntity.setUploadsize(0L);
                Entity3160 failedEntity = mEntity;
                failedEntity.uploadStatus = 0;
                releaseUpload();
                mUploadFileListener.uploadError(failedEntity);
                break;
        }
        TransmitObserver.getInstance().nodifyObservers(null);
    }


    /**
     * The status guard and the immediate switch to 3 make the data packet go out once per accepted
     * 3160, even though run may call this again.
     */
    private void send3161() {
        if (mEntity.uploadStatus != 2) {
            return;
        }
        mEntity.uploadStatus = 3;
        Logger.debug(TAG, "\u53d1\u90013161\u534f\u8bae");

        Entity3161 entity3161 = new Entity3161();
        entity3161.setImageid(mEntity.getImageid());
        entity3161.setOffset(mEntity.getOffset());
        entity3161.setFilesize(mEntity.getFilesize());

        long sendLength = mEntity.getOffset();

        // The header length is the remaining bytes plus 48. For example, filesize 10000 with
        // offset 4000 gives 6048.
        PackageHeader pkgHeader2 = new PackageHeader(mEntity.getFilesize() - sendLength
                + 48L, 0,
                1, 1,
                10000, 0, (short) entity3161.getSubfunction(),
                (short) entity3161.getSubversion(), 0);
        try {
            if (null != mManager) {
                // The entity is attached and the upload flag is true, unlike control packets; the
                // bytes are the header followed by the 3161 body.
                SendData sendData = new SendData(null, entity3161.getSubfunction(), true);
                byte[] datas = ByteUtil.byteMerger(pkgHeader2.getPackageHeader(), entity3161.getByte());
                sendData.setUpload1150Entity(mEntity);
                sendData.header = pkgHeader2;
                sendData.bytes = datas;
                mManager.sendDataToServer(sendData);
            } else {
                Logger.error(TAG, "send1151(),mamager\u4e3a\u7a7a\uff0c\u5173\u95ed\u8fde\u63a5");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the status-3 clock of 10 seconds, which each write completion then extends.
        refreshHeartbeat();
    }

    // 向群组发送共享文件消息
    protected void sendFileInfo2Group(String groupId, String msg, final String uuid,
                                      final long date_added) {
        // Posts a Cloud620Entity to the default server URL as form parameters from
        // entity.getParams; the response and error listeners update the local chat record.
        final long meiid = SessionManager.getInstance().getUid();
        // 封装请求协议
        final Cloud620Entity entity = new Cloud620Entity();
        entity.meiid = meiid;
        entity.group_id = groupId;
        entity.msg_content = msg;
        entity.msg_type = MessageType.SEND_SHARE_FILE;
        entity.deviceid = DeviceUtils.getDeviceId();
        entity.uuid = uuid;
        // 发送请求
        GsonRequest<Cloud620Entity> request = new GsonRequest<Cloud620Entity>(
                Request.Method.POST, ServerUrl.defaultUrl,
                Cloud620Entity.class, responseSuccess620(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the message is marked with status 3, the group's
                        // newest message is recomputed, and observers are told about it.
                        ChatDao.updateMsgStatus(mContext, entity.meiid, ChatTargetType.GROUP,
                                groupId, entity.msg_type, entity.uuid, 3, entity.date_added);
                        ChatDao.updateNewestMessage(mContext, entity.meiid, ChatTargetType.GROUP, groupId);
                        FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_NEW_MSG, null);
                    }
                }, entity) {
            @Override
            protected Map<String, String> getParams() {
                return entity.getParams();
            }
        };
        // 发送请求的时间不能作为消息的排序字段，应使用协议中的时间戳
        entity.date_added = date_added;
        // date_added is assigned after the request is built but before it is queued, so the posted
        // parameters carry the protocol timestamp.
        MyVolley.getRequestQueue().add(request);
    }

    private Response.Listener<Cloud620Entity> responseSuccess620() {
        return new Response.Listener<Cloud620Entity>() {
            @Override
            public void onResponse(final Cloud620Entity response) {
                // 服务地址返回
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Code 0 stores the server's message id and times; any other code marks
                        // the message with status 3, as the error path does.
                        if (response.getCode() == 0) {
                            ChatDao.updateChatMessage(mContext, ChatTargetType.GROUP, response.meiid, response.group_id, response.uuid, response.id, response.date_added, response.send_time);
                        } else {
                            ChatDao.updateMsgStatus(mContext, response.meiid, ChatTargetType.GROUP, response.group_id,
                                    response.msg_type, response.uuid, 3, response.date_added);
                        }
                        FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_NEW_MSG, null);
                    }
                });
            }
        };
    }


    public boolean isExistsTask() {
        return mExistsTask;
    }

    /**
     * Sets status 4, tells the listener, and queues the group bookkeeping. The task captures
     * mEntity, so callers invoke this before releaseUpload nulls it.
     */
    private void uploadFileSuccess(Entity3160 entity) {
        entity.uploadStatus = 4;
        mUploadFileListener.uploadedFile(entity);
        mExecutor.execute(new Process1151SuccessTask(mEntity));
    }

    /**
     * Only the current task can be paused; a matching entity sets the flag and wakes the loop,
     * which then drops the task.
     */
    public boolean attemptPause(Entity3160 entity) {
        if (entity != null && entity.equals(mEntity)) {
            isPause = true;
            notifyThread();
            return true;
        }
        return false;
    }

    /**
     * Runs on the executor after an upload completes, so database work stays off the upload
     * thread. Exceptions are printed and swallowed, and the listener refresh is skipped when one
     * is thrown.
     */
    private class Process1151SuccessTask implements Runnable {
        private Entity3160 entity;

        public Process1151SuccessTask(Entity3160 entity) {
            this.entity = entity;
        }

        @Override
        public void run() {
            try {
                // Only group targets touch chat data; other uploads go straight to the listener
                // refresh.
                if (entity.mTargetType == ChatTargetType.GROUP) {
                    final long meiid = entity.getMeiid();
                    ChatDao.deleteGroupUploadItem(mContext, meiid, entity.group_id, entity.share_id
                            , entity.fileid, entity.folder_path);
                    if (entity.group_type == 0) {
                        //跨云share 形式的群组
                        // 更新子消息文件状态为已送达
                        ChatDao.updateGroupChildFile(mContext, meiid, entity.group_id
                                , entity.share_id, entity.fileid, 6, entity.fileInfo);
                        // For upload_kind 12, the parent message is also set to status 6, and a
                        // group message is posted using the parent's stored date_added as its
                        // timestamp.
                        if (entity.upload_kind == 12) {
                            ChatDao.updateGroupParentMsgStatus(mContext, meiid, entity.group_id
                                    , entity.share_id, 6);
                            String msgContent = GroupMessageUtils.encodeGroupFiles(entity.meiid, entity.share_id
                                    , null, entity.file_count, entity.date_added, entity.date_modified);
                            long parentDateAdded = ChatDao.getParentDateAdded(mContext, meiid, entity.group_id, entity.share_id);
                            sendFileInfo2Group(entity.group_id, msgContent, entity.share_id, parentDateAdded);
                        }
                    } else if (entity.group_type == 1) {
                        //group_type 为 1 的群组
                        GroupBean tempGroup = ChatDao.getGroup(mContext, entity.meiid, entity.group_id);
                        // Copies the device SN, meiid and folder path into the file info before it
                        // is stored as an upload hit.
                        if (entity.fileInfo != null) {
                            entity.fileInfo.yunbang_sn = entity.yunbang_sn;
                            entity.fileInfo.meiid = entity.meiid;
                            entity.fileInfo.parentPath = entity.folder_path;
                        }
                        ChatDao.insertGroupUploadHit(mContext, entity.meiid, entity.group_id, tempGroup.group_name, entity.fileInfo, entity.local_display_path );
                        CloudUtils.sendNewChangeMessage(mContext, entity.group_id);
                    }
                }

                mUploadFileListener.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void receiveFileData(PackageHeader header, byte[] bodyContent) {

    }

    @Override
    public void responseBaseAgreement(PackageHeader header, String content) {
        // Dispatches by function code. Only 9999, 1106 and 3160 always wake the loop; the
        // remaining codes rely on the one-second polling or the timeouts.
        switch (header.getFunction()) {
            case 9999:// 心跳动作
                refreshHeartbeat();
                // A heartbeat that echoes the 3160 timestamp moves the task to status 6, which
                // allows 12 seconds instead of 5.
                if (mEntity != null && mSend3160Time == header.timestamp) {
                    mEntity.uploadStatus = 6;
                }

                break;
            case 1106://1106 用于登陆检测
                // 在发送3160之前收到的登录应答
                if (mLoginEntity != null) {
                    // The reply is decoded into the pending login request; only code 0 stores a
                    // session key.
                    mLoginEntity.onDecode(content);
                    switch (mLoginEntity.getCode()) {
                        case 0:
                            //保存 session key
                            SessionManager.getInstance().updateDeviceStatus(mLoginEntity.getDeviceSn(), 1, mLoginEntity.sessionkey, mLoginEntity.meios_inversion);
                            String deviceSessionKey = SessionManager.getInstance().getDeviceSessionKey(mDeviceSn);
                            Logger.debug(TAG, "\u5f97\u5230\u7684sessionkey\u4e3a:" + deviceSessionKey);
                            break;
                    }
                }
                // Wakes send3160's wait whatever the code; after a failed login the key stays
                // empty and another login is sent.
                notifyThread();
                break;
            case 3160://3160
                responseSuccess3160(content);
                notifyThread();
                break;
            case 3161://3161
                // Only the 3003/3005 path notifies; the other outcomes release the task, which the
                // polling loop picks up.
                responseSuccess3161(content);
                break;
            // These codes are only logged; a stalled task is recovered by the timeout check.
            case 9998:
                Logger.error(TAG, "\u670d\u52a1\u7aef\u5173\u95ed\uff01\u5173\u95ed\u8fde\u63a5");
                break;
            case 999:
            case -999:
                Logger.debug(TAG, "\u4e0a\u4f20\u6587\u4ef6\u8fd4\u56de--\u672a\u77e5\u9519\u8bef\uff01999");

                break;
        }
    }

    /**
     * Bridges connection events into the loop: activity refreshes the heartbeat, and every failure
     * either forces a timeout or sets -9010, then wakes the thread.
     */
    private class MySingleCommunicationCallBack extends SingleCommunicationCallBack {
        @Override
        public void connected(ChannelHandlerContext context) {
            //刷新心跳时间
            refreshHeartbeat();
            Logger.debug(TAG, "\u5df2\u8fde\u63a5\u4e0a");
            if (mManager != null) {
                // isConnected lets send3160 proceed, and the notify ends the 30-second wait in
                // prepareUpload.
                mManager.isConnected = true;
                mManager.setNettyHandle(context);
            }
            //通知主线程有链接进来
            notifyThread();
        }

        @Override
        public void channelRead(ChannelHandlerContext context, byte[] body) {
            //刷新心跳时间
            refreshHeartbeat();
            //如果接收到数据直接传到 mServerDataThread 来解析
            mServerDataThread.addQueue(body);
        }

        @Override
        public void channelWriteSuccess() {
            //刷新心跳
            refreshHeartbeat();
            // Each completed write refreshes the clock, so a long 3161 transfer stays under the
            // 10-second threshold while writes keep finishing.
            mObserver.nodifyObservers(mEntity);
        }

        @Override
        public void sendDataError(int errorCode) {
            // A heartbeat time of 1 makes the next isTimeOut true, so the loop closes the
            // connection and restarts from status 5.
            mHeartbeatTime = 1;
            notifyThread();
        }

        @Override
        public void connectFailure(Exception e) {
            mHeartbeatTime = 1;
            notifyThread();
        }

        @Override
        public void deviceOffline() {
            super.deviceOffline();
            if (mEntity != null) {
                // run sees -9010 on its next pass and fails the task instead of reconnecting.
                mEntity.code = -9010;
            }
            notifyThread();
        }

        @Override
        public void close() {
            super.close();
            // Forces the same reconnect as a send error once the loop wakes.
            mHeartbeatTime = 1;
            notifyThread();
        }
    }
}
