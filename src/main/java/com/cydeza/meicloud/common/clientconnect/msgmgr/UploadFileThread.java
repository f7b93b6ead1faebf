/*
 * Uploads one local file at a time to a device identified by a serial number, stepping each task
 * through a numeric uploadStatus on a dedicated thread. addUploadFileTask hands in a task with
 * status 5 and wakes the loop. run then opens a netty or p2p connection, logs in with a 1106
 * packet when no session key exists, sends a 3160 file-info packet and, once that is accepted, a
 * 3161 packet that carries the file body. Connection callbacks queue received bytes to a parse
 * thread built with this object as its listener, and replies come back through
 * responseBaseAgreement. Those replies change mEntity's status and wake the loop through mLockObj.
 * mHeartbeatTime is shared by the callbacks and the loop and decides when a connection is dropped
 * and rebuilt; results go to the UploadListener, the observers and local database tables.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.DeviceCache;
import com.cydeza.meicloud.db.LatelyManager;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.db.UploadListDBManager;
import com.cydeza.meicloud.db.UploadedHisDBManager;
import com.cydeza.meicloud.db.UploadedListDb;
import com.cydeza.meicloud.common.clientconnect.ClientSocketUtils;
import com.cydeza.meicloud.common.clientconnect.UdpEntity;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.AppConfig;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.MessageType;
import com.cydeza.meicloud.callback.PackageResponseListener;
import com.cydeza.meicloud.callback.UploadListener;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.MediaUtils;
import com.cydeza.meicloud.util.Md5Utils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.GroupMessageUtils;
import com.cydeza.meicloud.util.CloudUtils;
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

/**
 * 上传操作类
 */
public class UploadFileThread extends Thread implements PackageResponseListener {
    /**
     * Replaced by the constructor argument and passed to CommunicationThreadManager, so several
     * upload threads can be told apart in logs and connections.
     */
    private String TAG = "UploadFileThread";
    /**
     * 锁，等待线程使用的
     */
    private Object mLockObj = new Object();
    /**
     * Cleared only by releaseThread; the loop checks it once per pass, so the thread ends after
     * its current wait or step.
     */
    private boolean isRunning = true;
    /**
     * 管理网络通信的
     */
    private CommunicationThreadManager mManager;

    /**
     * Notified with the current entity when 3160 is sent, when 3160 is accepted and after each
     * successful channel write, so listeners can follow progress.
     */
    public UploadManager.NodifyObservers mObserver;
    /**
     * 单次网络传输回调类
     */
    private MySingleCommunicationCallBack mSingleCommunicationCallBack;
    /**
     * 解析服务器返回的数据
     **/
    private ParseServerDataThread mServerDataThread;

    private Context mContext;
    /**
     * 标志位，是否存在任务，true:存在   false:不存在
     */
    private boolean mExistsTask;
    /**
     * 要上传的实体信息
     */
    private Entity3160 mEntity;
    /**
     * 云棒的sn 号
     */
    private String mDeviceSn;
    /**
     * Runs share-upload follow-up work and 620 reply handling off the upload thread.
     */
    private LazyExecutor mExecutor;
    /**
     * 暂停此次任务
     */
    private boolean isPause;
    /**
     * 当前网络是否是netty网络。true:netty网络   false:p2p网络
     */
    private boolean isNetty;
    /**
     * Receives idle, error, success, refresh and heartbeat events; it is the only way a caller
     * learns a task has finished.
     */
    private UploadListener mUploadFileListener;
    /**
     * 心跳时间
     */
    public long mHeartbeatTime;
    /**
     * 登陆云棒使用的1106实体
     */
    private Entity1106 mLoginEntity;

    /**
     * init starts the parse thread at once, but the upload thread itself only runs once the caller
     * starts it.
     */
    public UploadFileThread(final Context mContext, LazyExecutor mExecutor, UploadManager.NodifyObservers observer, UploadListener uploadFileListener, final String TAG) {
        this.mContext = mContext;
        this.mExecutor = mExecutor;
        this.mObserver = observer;
        this.mUploadFileListener = uploadFileListener;
        this.TAG = TAG;
        init();
    }

    @Override
    public void run() {
        super.run();
        // Each pass handles at most one step, then loops, so every check below is re-evaluated
        // after any wake-up or timeout.
        while (isRunning) {
            try {
                // With no task, waitThread sleeps up to 60 s unless addUploadFileTask or another
                // notify wakes it sooner.
                if (mEntity == null) { //1，是否有任务，无任务跳出
                    mUploadFileListener.threadIdle();
                    waitThread();
                    continue;
                }
                // A pause drops the task and closes the connection without an error callback;
                // clearUpload's release resets the status to 0 and nulls mEntity.
                if (isPause) {
                    Logger.error(TAG, "上传暂停了，取消本次任务");
                    isPause = false;
                    mEntity.uploadStatus = 5;
                    clearUpload();
                    mUploadFileListener.threadIdle();
                    continue;
                }
                // After a timeout the connection is rebuilt: status 5 makes the next pass
                // reconnect and resend 3160, and the heartbeat is refreshed so the same timeout
                // does not fire again at once. mEntity may already be null here because isTimeOut
                // can release a kind-30 task itself.
                if (isTimeOut()) {
                    Logger.error(TAG, "上传超时了，断开连接重连：" + mEntity.filename);
                    closeConnect();
                    if (mEntity != null) {
                        mEntity.uploadStatus = 5;
                    }
                    refreshHeartbeat();
                    continue;
                }
                // When this returns true the task has already been released and reported, so the
                // wait is the idle one.
                if (isError4G()) { // 4G网络传文件
                    waitThread();
                    continue;
                }
                // A nonzero code, such as -9010 set by deviceOffline, ends the task; the entity is
                // copied first because releaseUpload nulls mEntity before the listener is told.
                if (mEntity.code != 0) {
                    Entity3160 temp = mEntity;
                    releaseUpload();
                    mUploadFileListener.uploadError(temp);
                    continue;
                }
                Logger.debug(TAG, "有任务需要处理:当前上传状态为:" + mEntity.uploadStatus + "---名称为:" + mEntity.filename);
                // Status 5 means connect and send 3160; if the connection or login is not ready
                // yet, send3160 returns false and the loop retries after 1 s.
                if (mEntity.uploadStatus == 5) {
                    prepareUpload(); //2， 连接网络
                    if (!send3160()) {// 连接网络已建立，发送3160协议
                        waitThread(1000L);
                        continue;
                    }
                } else if (mEntity.uploadStatus == 2) { //3，3160返回成功，发送3161协议
                    send3161();
                } else if (mEntity.uploadStatus == 3) {//4，上传中，检测连接方式
                    checkIsNetty();
                } else {
                    // Statuses 1, 6, 4 and 0 have no action of their own; the loop polls each
                    // second until a reply or timeout moves the task on.
                    waitThread(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检测当前网络是否是p2p的
     */
    private void checkIsNetty() {
        if (isNetty) {
            waitThread(1000);
            return;
        }
        Logger.debug(TAG, "当前走的是p2p网络：" + mDeviceSn);
        if (SessionManager.getInstance().getConnectType(mDeviceSn).equals("netty")) { //取当前的连接方式
            Logger.info(TAG, "当前为局域网，但是走的是P2P，所以断掉连接重连");
            closeConnect();
            if (mEntity != null) {
                mEntity.uploadStatus = 5;
            }
            refreshHeartbeat();
            return;
        }
        waitThread(1000);
    }

    /**
     * 判断上传任务是否已超时
     */
    private boolean isTimeOut() {
        boolean isTimeout;
        if (mEntity == null) {
            if (mManager != null && mManager.isConnected) { //有可能连接已经连好了，但是服务端并没有返回数据，心跳时间
                //长时间保持连接不返回数据，需要断开连接重连
                isTimeout = (System.currentTimeMillis() - mHeartbeatTime > 60 * 1000);
            } else {
                return false;
            }
        } else {
            switch (mEntity.uploadStatus) {
                case 1:
                    isTimeout = (System.currentTimeMillis() - mHeartbeatTime > 10 * 1000);
                    break;
                case 2:
                    isTimeout = (System.currentTimeMillis() - mHeartbeatTime > 20 * 1000);
                    break;
                case 3:
                    // Once every byte is sent, only the server's 3161 reply is awaited, so the
                    // wait is stretched to 60 s.
                    if (mEntity.uploadsize == mEntity.filesize) {  //文件已传完，等待服务端返回结果
                        return (System.currentTimeMillis() - mHeartbeatTime > 60 * 1000);
                    }
                    // Kind-30 tasks get a hard 20 s limit from startUploadTime while sending; past
                    // it the task is reported as an error, released and the connection closed
                    // here, so the caller sees true with mEntity already null.
                    if (mEntity.upload_kind == 30 && mEntity.startUploadTime != 0) {
                        boolean isQuicklyError = System.currentTimeMillis() - mEntity.startUploadTime > 20 * 1000;
                        if (isQuicklyError) {
                            Entity3160 temp = mEntity;
                            mUploadFileListener.uploadError(temp);
                            releaseUpload();
                            closeConnect();
                            return isQuicklyError;
                        }
                    }
                    return (System.currentTimeMillis() - mHeartbeatTime > 30 * 1000);
                case 4:
                    return false;
                case 5:
                    isTimeout = (System.currentTimeMillis() - mHeartbeatTime > 10 * 1000);
                    break;
                case 6:
                    isTimeout = (System.currentTimeMillis() - mHeartbeatTime > 30 * 1000);
                    break;
                default:
                    isTimeout = (System.currentTimeMillis() - mHeartbeatTime > 60 * 1000);// 其它情况
            }
        }
        return isTimeout;
    }


    /**
     * 使用3160协议，发送文件信息
     */
    private boolean send3160() {
        Logger.debug(TAG, "准备发送3160协议:");
        if (mManager == null || !mManager.isConnected) {
            Logger.warn(TAG, "发送3160协议，连接还未建立，稍后再次尝试发送");
            return false;
        }
        if (TextUtils.isEmpty(SessionManager.getInstance().getDeviceSessionKey(mDeviceSn))) {
            Logger.debug(TAG, "当前未登陆该设备，进行登陆");
            mLoginEntity = getLoginEntity();
            sendByte(ClientSocketUtils.sendDatas(mLoginEntity));
            waitThread();
            return false;
        }
        File targetFile = new File(mEntity.localpath);
        if (!targetFile.exists()) {
            mEntity.code = -4007;
            mUploadFileListener.uploadError(mEntity);
            releaseUpload();
            return false;
        }

        // Photos without a capture time and videos without a duration are parsed to fill those
        // fields before being reported.
        if ((mEntity.mediaType == 1 && mEntity.phototime == 0) //照片没有拍摄时间 或者 视频没有时长时解析文件
                || (mEntity.mediaType == 3 && mEntity.duration == 0)) {
            analysisFile();
        }

        //没有md5的图片，需先获取md5
        if (TextUtils.isEmpty(mEntity.getMd5()) && FileTypes.getFileType(mEntity.getLocalPath()) == 1) {
            getMd5();
        }
        Logger.warn(TAG, "文件名称为:" + mEntity.getFilename() + "--发送的文件id为:" + mEntity.getImageid());
        mEntity.setMeiid(SessionManager.getInstance().getUid());
        // Size is taken from the file on disk and progress is reset, so a resent 3160 always
        // starts from zero; the server's reply supplies the real offset.
        mEntity.setFilesize(targetFile.length()); //设置文件大小
        mEntity.setBank_width(0);//设置网速
        mEntity.uploadsize = 0;//设置上传大小
        // Status 1 gives the server 10 s to answer before isTimeOut rebuilds the connection.
        mEntity.uploadStatus = 1; //已发送3160协议
        mEntity.startUploadTime = 0;
        sendByte(ClientSocketUtils.sendDatas(mEntity));

        mObserver.nodifyObservers(mEntity);
        refreshHeartbeat();
        return true;
    }

    /**
     * Builds the login packet from the stored user details and this device's id; it returns null
     * when no serial has been set.
     */
    private Entity1106 getLoginEntity() { //登陆云棒
        if (mDeviceSn == null) {
            return null;
        }
        UserDetailBean userDetailBean = SessionManager.getInstance().getUserDetail();
        Entity1106 entity = new Entity1106();
        entity.setDeviceSn(mDeviceSn);
        entity.setMeiid(userDetailBean.meiid);
        entity.setUserid(userDetailBean.userid);
        entity.setUsername(userDetailBean.username);
        entity.setPassword(userDetailBean.password);
        entity.setAccounttype(Integer.valueOf(userDetailBean.accounttype));
        entity.setDevicetype(3);
        entity.setDeviceid(DeviceUtils.getDeviceId());
        entity.setResType(1032);                      //当前分享上传
        entity.clientversion = FileUtils.getVersionName();
        return entity;
    }

    /**
     * Any exception from sending is dropped here; a failed send only shows up through the
     * connection callbacks or a heartbeat timeout.
     */
    private void sendByte(byte[] bytes) {
        try {
            mManager.sendDataToServer(new SendData(bytes, 0, false));
        } catch (Exception e) {

        }
    }

    /**
     * 刷新心跳时间，超时后断开连接重连
     */
    private void refreshHeartbeat() {
        mHeartbeatTime = System.currentTimeMillis();
        mUploadFileListener.heartbeat(mHeartbeatTime);
    }

    /**
     * On failure the MD5 is left unset and the upload goes on.
     */
    private void getMd5() {
        try {
            String localFilePath = mEntity.getLocalPath();
            String md5 = Md5Utils.md5(new File(localFilePath));
            mEntity.setMd5(md5);
        } catch (Exception e) {
            Logger.error(TAG, "生成图片的MD5码发生异常:", e);
        }
    }

    /**
     * 解析要上传的文件，获取其一些属性
     */
    private void analysisFile() {
        try {
            File file = new File(mEntity.getLocalPath());
            mEntity.filename = file.getName();
            mEntity.filesize = file.length();
            switch (FileTypes.getFileType(file.getName())) {
                case 3:
                    MediaUtils.fillMediaTimeInfo(file.getAbsolutePath(), mEntity);
                    break;
                case 1:
                    MediaUtils.readExifInfo(file, mEntity);
                    break;
            }
            mEntity.deviceid = DeviceUtils.getDeviceId();
        } catch (Exception e) {
            Logger.error(TAG, "解析文件发生异常:", e);
        }
    }

    /**
     * 释放当前的上传任务
     *
     * @param isClear true:保留任务的上传状态 false:上传状态重置
     */
    private void releaseUpload(boolean isClear) {
        if (mEntity != null) {
            if (!isClear) {
                mEntity.uploadStatus = 0;
            }
            if (mEntity.upload_kind != 30) {
                mEntity.uploadsize = 0;
                mEntity.bank_width = 0;
            }
        }
        //清空 当前上传的对象信息
        mEntity = null;
        mExistsTask = false;
    }

    private void releaseUpload() {
        releaseUpload(false);
    }

    /**
     * 关闭连接并释放当前任务
     */
    public void clearUpload() {
        closeConnect();
        releaseUpload();
    }

    /**
     * 关闭当前的连接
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
     * 释放当前的线程
     */
    public void releaseThread() {
        isRunning = false;
        notifyThread();
        clearUpload();
    }

    /**
     * 准备开始当前任务。 连接网络
     */
    private void prepareUpload() {
        if (mManager != null) {
            return;
        }
        final String deviceSn = mEntity.yunbang_sn;
        mSingleCommunicationCallBack = new MySingleCommunicationCallBack();
        Logger.debug(TAG, "准备进行连接");
        refreshHeartbeat();
        String connectType = SessionManager.getInstance().getConnectType(deviceSn);
        String localIp = AppConfig.hotspotIp;
        if (connectType.equals("netty")) {// 当前为进入局域网
            UdpEntity mLocalDeviceEntity = SessionManager.getInstance().findUdpEntity(deviceSn);
            if (mLocalDeviceEntity != null) {
                Logger.debug(TAG, "netty发送云棒IP号---" + mLocalDeviceEntity.getYunbangIp() + "--mPort--9223");
                isNetty = true;
                mManager = new CommunicationThreadManager(mContext, deviceSn, this.TAG, mLocalDeviceEntity.getYunbangIp(), 9223, 1, mSingleCommunicationCallBack);
                // Waits up to 5 s for the connected callback, which marks the manager connected
                // and wakes this thread.
                waitThread();
            } else {
                Logger.debug(TAG, "--isConnect--无法连接netty！");
            }
        } else if (connectType.equals("p2p")) { //使用P2P发送数据
            isNetty = false;
            Logger.debug(TAG, "p2p发送云棒SN号---" + deviceSn);
            mManager = new CommunicationThreadManager(mContext, deviceSn, this.TAG, localIp, 9223, 2, mSingleCommunicationCallBack);
            waitThread();
        } else {
            releaseUpload();
        }
    }

    private void init() {
        mServerDataThread = new ParseServerDataThread(mContext, this); //解析模块
        mServerDataThread.start();
    }

    /**
     * 如果已经存在任务，那么返回false。
     * 如果不存在，则返回true
     */
    public synchronized boolean addUploadFileTask(Entity3160 entity) {
        if (mExistsTask || entity == null) {
            Logger.debug(TAG, "已经存在一个任务，添加上传任务失败");
            return false;
        }
        if (TextUtils.isEmpty(entity.yunbang_sn)) {
            return false;
        }
        if (!entity.yunbang_sn.equals(mDeviceSn)) {
            Logger.debug(TAG, "上传的sn号与之前的不一致，close掉当前的连接,pre:" + mDeviceSn + "---cur:" + entity.yunbang_sn);
            closeConnect();
            mDeviceSn = entity.yunbang_sn;
        }
        refreshHeartbeat();
        entity.uploadStatus = 5;
        mExistsTask = true;
        mEntity = entity;
        Logger.debug(TAG, "添加了一个上传任务，上传的文件名称为 ：" + entity.filename + "---sn号为：" + mEntity.yunbang_sn + "---kind:" + mEntity.upload_kind);
        notifyThread();
        return true;
    }

    /**
     * 使线程等待
     */
    private void waitThread() {
        waitThread(mEntity == null ? 60000L : 5000L);
    }

    /**
     * Interruptions are swallowed, so an interrupt only ends the current wait early.
     */
    private void waitThread(long time) {
        synchronized (mLockObj) {
            try {
                mLockObj.wait(time);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * 唤醒所有等待的线程
     */
    public void notifyThread() {
        synchronized (mLockObj) {
            mLockObj.notifyAll();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }


    /**
     * 服务器返回3161协议
     */
    private void responseSuccess3161(String retValue) {
        Entity3161 entity = new Entity3161();
        entity.onDecode(retValue);
        Logger.debug(TAG, "3161返回码为:" + entity.getCode());
        switch (entity.getCode()) {
            case 0:
                entity.setImageid(mEntity.getImageid());
                entity.setLocalPath(mEntity.getLocalPath());
                mEntity.filepath = entity.filepath;
                if (TextUtils.isEmpty(mEntity.display_path)) {
                    mEntity.display_path = entity.display_path;
                }
                mEntity.fileInfo = entity.fileInfo;
                mEntity.latelyBean = entity.latelyBean;
                uploadFileSuccess(mEntity);
                releaseUpload(true);
                mUploadFileListener.threadIdle();
                break;
            case 3003:
            case 3005:
                //sessionkey失效，需重新获取sessionkey。重新登陆
                removeSessionKey();
                break;
            default:
                mEntity.setUploadsize(0);
                mEntity.setOffset(0);
                mEntity.uploadStatus = 0;
                Entity3160 temp = mEntity;
                releaseUpload();
                mUploadFileListener.uploadError(temp);
        }

        // Sent for every 3161 reply, whatever its code.
        TransmitObserver.getInstance().nodifyObservers(null);
    }

    /**
     * 服务器返回3160协议处理
     */
    private void responseSuccess3160(String retValue) {
        if (mEntity == null){
            return;
        }
        mEntity.onDecode(retValue);
        Logger.debug(TAG, "服务端返回1150，返回码为:" + mEntity.getCode());
        switch (mEntity.getCode()) {
            case 0:
                Logger.debug(TAG, "1150成功,offset=" + mEntity.getOffset());
                // Status 2 makes the woken loop send 3161 from the offset the server returned.
                mEntity.uploadStatus = 2;
                mObserver.nodifyObservers(mEntity);
                break;
            // -4004 is handled as a finished upload: success steps run and the task is released
            // with status 4 kept.
            case -4004:
                SystemClock.sleep(100);
                uploadFileSuccess(mEntity);
                releaseUpload(true);
                mUploadFileListener.threadIdle();
                break;
            // -4002 clears progress, gives the task a new file id and stores it; the status stays
            // at 1, so the loop waits until a timeout rebuilds the connection and resends 3160.
            case -4002:
                mEntity.setUploadsize(0);
                mEntity.setOffset(0);
                mEntity.fileid = FileUtils.generateUuid();
                UploadListDBManager.getInstance().updateFileId(SessionManager.getInstance().getUid(),
                        mEntity.yunbang_sn, mEntity.getLocalPath(), mEntity.getImageid());
                break;
            case 3003:
            case 3005:
                //sessionkey失效，需重新获取sessionkey。重新登陆
                removeSessionKey();
                break;
            default:
                mEntity.setUploadsize(0);
                mEntity.uploadStatus = 0;
                Entity3160 temp = mEntity;
                releaseUpload();
                mUploadFileListener.uploadError(temp);
        }
        TransmitObserver.getInstance().nodifyObservers(null);
    }

    /**
     * sessionkey失效
     */
    private void removeSessionKey() {
        if (mEntity == null){
            return;
        }
        mEntity.uploadStatus = 5;
        if (mEntity.getDeviceSn().equals(SessionManager.getInstance().getMainSn())) {
            SessionManager.getInstance().setDeviceOffline(mEntity.getDeviceSn());
            MeiApp.appContext.sendBroadcast(new Intent(MbkConstants.ACTION_LOGIN_DEVICE));
        }
        SessionManager.getInstance().clearDeviceSessionKey(mEntity.getDeviceSn());
    }


    /**
     * 发送3161协议
     */
    private void send3161() {
        if (mEntity.uploadStatus != 2) {
            return;
        }
        mEntity.uploadStatus = 3;//上报状态为正在回传状态
        //组包:1.组装头,2.组装实体
        Logger.debug(TAG, "发送3161协议" + mEntity.toString());
        Logger.debug(TAG, "发送的文件id为:" + mEntity.getImageid());
        Entity3161 entity = new Entity3161();
        entity.setImageid(mEntity.getImageid());
        entity.setOffset(mEntity.getOffset());
        entity.setFilesize(mEntity.getFilesize());
        long len = mEntity.getFilesize();
        long offset = mEntity.getOffset();
        // The header length is the unsent part of the file plus 48; for a 1,000,000-byte file at
        // offset 400,000 it is 600,048.
        PackageHeader header = new PackageHeader(len - offset + 48L, 0, 1, 1, 10000, 0, (short) entity.getSubfunction(), (short) entity.getSubversion(), 0);
        byte[] temp;
        try {
            if (mManager != null) {
                SendData sendData = new SendData(null, entity.getSubfunction(), true);
                temp = ByteUtil.byteMerger(header.getPackageHeader(), entity.getByte());  //发送的数据，包头包含协议实体内容的字节
                // The task entity is attached to the send data along with the header and packet
                // bytes.
                sendData.setUpload1150Entity(mEntity);
                sendData.header = header;
                sendData.bytes = temp;
                mManager.sendDataToServer(sendData);
            } else {
                // With no manager nothing is sent, but the status is already 3, so the 30 s
                // timeout in isTimeOut rebuilds the connection.
                Logger.error(TAG, "send1151(),mamager为空，关闭连接");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshHeartbeat();
    }

    public boolean isExistsTask() {
        return mExistsTask;
    }

    /**
     * 文件上传成功经历的流程
     */
    private void uploadFileSuccess(final Entity3160 entity) {
        entity.uploadStatus = 4;
        switch (mEntity.upload_kind) {
            case 11:
            case 12:
            case 40:
                mExecutor.execute(new ProcessShareUploadSuccessTask(mEntity));
            case 30:
                mUploadFileListener.uploadedFile(entity);
                break;
            default:
                String md5 = entity.getMd5() == null ? "" : entity.getMd5();
                UploadedHisDBManager.getInstance().insertRecord(entity.getMeiid(), // 加入上传记录
                        entity.yunbang_sn, entity.getLocalPath(), md5);
                processUploadSuccessDb();
                mUploadFileListener.uploadedFile(entity);
                break;
        }
    }

    /**
     * 分享文件到群，通知群其他成员
     */
    protected void sendFileInfo2Group(final String group_id, final String content, final String msg_uuid, final long date_added) {
        final long meiid = SessionManager.getInstance().getUid();
        final Cloud620Entity entity = new Cloud620Entity();
        entity.meiid = meiid;
        entity.group_id = group_id;
        entity.msg_content = content;
        entity.msg_type = MessageType.SEND_SHARE_FILE;
        entity.deviceid = DeviceUtils.getDeviceId();
        entity.uuid = msg_uuid;
        GsonRequest<Cloud620Entity> request = new GsonRequest<Cloud620Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud620Entity.class, responseSuccess620(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the local message is marked with status 3 and the
                        // chat's newest message is refreshed before observers are told.
                        ChatDao.updateMsgStatus(mContext, entity.meiid, ChatTargetType.GROUP, group_id, entity.msg_type, entity.uuid, 3, entity.date_added);
                        ChatDao.updateNewestMessage(mContext, entity.meiid, ChatTargetType.GROUP, group_id);
                        FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_NEW_MSG, null);
                    }
                }, entity) {
            @Override
            protected Map<String, String> getParams() {
                return entity.getParams();
            }
        };
        entity.date_added = date_added;
        MyVolley.getRequestQueue().add(request);
    }

    /**
     * The reply is handled on the executor: code 0 stores the server's id and send time on the
     * local message, any other code marks it with status 3.
     */
    private Response.Listener<Cloud620Entity> responseSuccess620() {
        return new Response.Listener<Cloud620Entity>() {
            @Override
            public void onResponse(final Cloud620Entity response) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (response.getCode() == 0) {
                            ChatDao.updateChatMessage(mContext, ChatTargetType.GROUP,
                                    response.meiid, response.group_id, response.uuid, response.id, response.date_added, response.send_time);
                        } else {
                            ChatDao.updateMsgStatus(mContext, response.meiid, ChatTargetType.GROUP, response.group_id, response.msg_type,
                                    response.uuid, 3, response.date_added);
                        }
                        FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_NEW_MSG, null);
                    }
                });
            }
        };
    }

    /**
     * 在上传完文件之后，对本地数据库进行处理
     */
    private void processUploadSuccessDb() {
        try {
            long meiid = mEntity.getMeiid();
            String targetSn = mEntity.yunbang_sn;
            String path = mEntity.getLocalPath();
            String md5 = mEntity.getMd5();
            md5 = md5 == null ? "" : md5;
            SQLiteDatabase oldDb = DatabaseManager.getOldDatabase();
            try {
                oldDb.beginTransaction();
                // 从待上传表中 移除记录
                UploadListDBManager.getInstance().removeItem(meiid, targetSn, path);
                DeviceCache.getInstance().saveUpload(mEntity);
                oldDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                oldDb.endTransaction();
            }
            UploadedListDb.getInstance().insert(meiid, targetSn, path, md5);
            // Server file info and the recent-item record are saved only under the new protocol
            // and only when the reply carried them.
            if (FileUtils.isNewProtocol()) {
                if (mEntity.fileInfo != null) {
                    mEntity.fileInfo.yunbang_sn = targetSn;
                    SpaceFilesDbManager.insertFile(mEntity.fileInfo);
                }
                if (mEntity.latelyBean != null) {
                    LatelyManager.getInstance().saveLatelyBean(targetSn, mEntity.latelyBean);
                }
            }
            mUploadFileListener.refresh();
            // Kind-20 uploads also have their chat record moved to the uploaded state.
            if (mEntity.upload_kind == 20) {
                ChatDao.moveWxUploadToUploaded(meiid, targetSn, mEntity.fileid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前列表是否已经出现错误，在4G网络运行时
     */
    private boolean isError4G() {
        if (mEntity == null) {
            return false;
        }
        //若使用4G网络传输此任务则跳过执行
        if (mEntity.is4GTransmit) {
            return false;
        }
        int prior = mEntity.upload_prior;
        if (prior != 0 && prior != 5) {
            return false;
        }
        //是否已经处于4G网络
        boolean is4G = SessionManager.getInstance().isDeviceReachable(mDeviceSn);
        if (is4G) {
            mEntity.code = -9007;
            Entity3160 temp = mEntity;
            releaseUpload();
            mUploadFileListener.uploadError(temp);
        }
        return is4G;
    }


    /**
     * Called from the network side. Connect and data events refresh the heartbeat; failures set
     * mHeartbeatTime to 1 so the loop's next timeout check closes the link and restarts the task
     * at status 5.
     */
    private class MySingleCommunicationCallBack extends SingleCommunicationCallBack {
        @Override
        public void connected(ChannelHandlerContext ctx) {
            refreshHeartbeat();
            Logger.debug(TAG, "已连接上");
            if (mManager != null) {
                // Marks the manager connected and wakes the thread waiting in prepareUpload, so
                // send3160 can go ahead.
                mManager.isConnected = true;
                mManager.setNettyHandle(ctx);
            }
            notifyThread();
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, byte[] bytes) {
            refreshHeartbeat();
            // 收到的数据交由解析线程处理
            mServerDataThread.addQueue(bytes);
        }

        @Override
        public void channelWriteSuccess() {
            // Every completed write counts as activity, which keeps the 30 s upload timeout from
            // firing while the body is being streamed.
            refreshHeartbeat();
            // 消息发送成功后，进行回调通知 去修改更新界面
            mObserver.nodifyObservers(mEntity);
        }

        @Override
        public void sendDataError(int resultCode) {
            // 若此异常发生则重连，在run（）方法中解析
            mHeartbeatTime = 1;
            notifyThread();
        }

        @Override
        public void connectFailure(Exception cause) { //连接失败，关闭连接重连，在run()方法解析
            mHeartbeatTime = 1;
            notifyThread();
        }

        @Override
        public void deviceOffline() {
            // Besides forcing a reconnect, code -9010 makes the pass after the reconnect step
            // report the task as failed and release it.
            super.deviceOffline();
            mHeartbeatTime = 1;
            if (mEntity != null) {
                mEntity.code = -9010;
            }
            notifyThread();
        }

        @Override
        public void close() { //连接关闭，在run()方法中重连
            super.close();
            mHeartbeatTime = 1;
            notifyThread();
        }
    }

    /**
     * 尝试暂停操作，只有目标实体其正在使用此线程时才生效
     */
    public boolean attemptPause(Entity3160 entity) {
        if (entity != null && entity.equals(mEntity)) {
            isPause = true;
            notifyThread();
            return true;
        }
        return false;
    }

    @Override
    public void receiveFileData(PackageHeader header, byte[] retValue) {
    }

    @Override
    public void responseBaseAgreement(PackageHeader header, String retValue) {
        Logger.debug(TAG, "callBack收到响应:" + header.getFunction());
        switch (header.getFunction()) {
            case -999:
            case 999:
                Logger.debug(TAG, "上传文件返回--未知错误！999");
                break;
            case 3160:// 上报文件信息的返回
                responseSuccess3160(retValue);
                notifyThread();
                break;
            case 9999:// 心跳返回
                refreshHeartbeat();
                // A heartbeat while 3160 is outstanding moves status 1 to 6, which stretches that
                // wait from 10 s to 30 s.
                if (mEntity != null && mEntity.uploadStatus == 1) {
                    mEntity.uploadStatus = 6;
                }
                break;
            case 1106:// 当前连接已经登陆上，获取sessionkey
                if (mLoginEntity != null) {
                    mLoginEntity.onDecode(retValue);
                    if (mLoginEntity.getCode() == 0) {
                        SessionManager.getInstance().updateDeviceStatus(mLoginEntity.getDeviceSn(), 1,
                                mLoginEntity.sessionkey, mLoginEntity.meios_inversion);
                        String sessionKey = SessionManager.getInstance().getDeviceSessionKey(mDeviceSn);
                        Logger.debug(TAG, "得到的sessionkey为:" + (TextUtils.isEmpty(sessionKey) ? "" : "***"));
                    }
                }
                notifyThread(); //进行上传流程
                break;
            case 3161:
                responseSuccess3161(retValue);
                break;
            case 9998:
                Logger.error(TAG, "服务端关闭！关闭连接");
                break;
            default:
                break;
        }
    }

    public Entity3160 getEntity() {
        return mEntity;
    }

    /**
     * 分享上传成功后，更新群聊的本地数据并通知群成员
     */
    private class ProcessShareUploadSuccessTask implements Runnable {
        private Entity3160 entity;

        public ProcessShareUploadSuccessTask(Entity3160 entity) {
            this.entity = entity;
        }

        @Override
        public void run() {
            try {
                if (entity.mTargetType == ChatTargetType.GROUP) {
                    long meiid = entity.getMeiid();
                    ChatDao.deleteGroupUploadItem(mContext, meiid, entity.group_id, entity.share_id, entity.fileid, entity.folder_path);
                    if (entity.group_type == 0) {
                        ChatDao.updateGroupChildFile(mContext, meiid, entity.group_id, entity.share_id, entity.fileid, 6, entity.fileInfo);
                        if (entity.upload_kind == 12) {
                            ChatDao.updateGroupParentMsgStatus(mContext, meiid, entity.group_id, entity.share_id, 6);
                            String content = GroupMessageUtils.encodeGroupFiles(entity.meiid, entity.share_id, null, entity.file_count, entity.date_added, entity.date_modified);
                            sendFileInfo2Group(entity.group_id, content, entity.share_id, ChatDao.getParentDateAdded(mContext, meiid, entity.group_id, entity.share_id));
                        }
                    } else if (entity.group_type == 1) {
                        GroupBean bean = ChatDao.getGroup(mContext, entity.meiid, entity.group_id);
                        if (entity.fileInfo != null) {
                            entity.fileInfo.yunbang_sn = entity.yunbang_sn;
                            entity.fileInfo.meiid = entity.meiid;
                            entity.fileInfo.parentPath = entity.folder_path;
                        }
                        ChatDao.insertGroupUploadHit(mContext, entity.meiid, entity.group_id, bean.group_name, entity.fileInfo, entity.local_display_path);
                        CloudUtils.sendNewChangeMessage(mContext, entity.group_id);
                    }
                }
                mUploadFileListener.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
