/*
 * Downloads one file at a time from a device, writing into a cache temp file and moving it to the
 * task's save path when done. addDownloadFileTask stores the task and wakes run, which moves it
 * through status codes: at 5 it opens a CommunicationThreadManager over the channel SessionManager
 * reports ("netty" or "p2p"), logs in with Entity1106 if the device has no session key, then sends
 * an Entity3209 request with a resume offset. Connection events arrive on
 * MySingleCommunicationCallBack, whose bytes go to ParseServerDataThread; that thread holds this
 * object as its PackageResponseListener. receiveFileData writes the file and tracks speed. The run
 * loop and the callback threads share mDownloadBean, mManager and mHeartbeatTime, and meet through
 * wait/notify on mLockObj.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

import android.content.Context;
import android.os.SystemClock;

import com.cydeza.communication.entity.PackageHeader;
import com.cydeza.communication.entity.SendData;
import com.cydeza.communication.manager.CommunicationThreadManager;
import com.cydeza.communication.mbk_interface.SingleCommunicationCallBack;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.callback.DownloadListener;
import com.cydeza.meicloud.callback.PackageResponseListener;
import com.cydeza.meicloud.common.clientconnect.ClientSocketUtils;
import com.cydeza.meicloud.common.clientconnect.UdpEntity;
import com.cydeza.meicloud.constant.AppConfig;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.Entity1106;
import com.cydeza.meicloud.protocol.bmodel.Entity3209;
import com.cydeza.meicloud.util.DownloadOffsetPrefs;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.IoUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.MediaFileUtil;

import io.netty.channel.ChannelHandlerContext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.http.util.TextUtils;

public class DownloadFileThread extends Thread implements PackageResponseListener {

    /**
     * Replaced by the constructor's tag; used for logging and handed to each
     * CommunicationThreadManager.
     */
    private String TAG = "DownloadFileThread";

    /**
     * Set by prepareDownload from the channel. True selects a truncating buffered stream with
     * offset 0; false selects a RandomAccessFile with saved resume offsets.
     */
    private boolean isNetty;

    /**
     * Cleared by releaseThread; the loop only checks it between passes.
     */
    private boolean isRunning = true;

    /**
     * Null means no connection. prepareDownload creates one only while null, and closeConnect sets
     * it back to null.
     */
    private CommunicationThreadManager mManager;

    /**
     * Kept so the 1106 response can be decoded into the same object that was sent.
     */
    private Entity1106 mLoginEntity;

    private DownloadListener mDownloadFileListener;

    private DownloadBean mDownloadBean;

    /**
     * The request built in send3209 is also used to decode the first data packet that answers it.
     */
    private Entity3209 mEntity3209;

    /**
     * Used when isNetty is false; closed and reopened by initSaveFile.
     */
    private RandomAccessFile mRandomAccessFile;

    /**
     * Used when isNetty is true; flushed on success and closed by releaseDownload.
     */
    private BufferedOutputStream mBufferedoutputStream;

    /**
     * Monitor for every timed wait in run and for notifyThread from other threads.
     */
    private Object mLockObj = new Object();

    private String mDeviceSn;//当前正在使用的设备Sn

    /**
     * Refreshed on any traffic or state change; isTimeOut measures silence against it.
     */
    public long mHeartbeatTime;//最近一次心跳时间

    private ParseServerDataThread mParseThread;

    public long mTimeOut = 20000L;//代表连接的超时时间

    /**
     * Timestamp sent with the 3209 request; a 9999 header carrying the same timestamp marks the
     * request as acknowledged.
     */
    private long mSendTime;

    private MySingleCommunicationCallBack mSingleCommunicationCallBack;

    private Context mContext;

    /**
     * Enforces the one-task rule; set by addDownloadFileTask, cleared only by releaseDownload.
     */
    private boolean mExistsTask;

    /**
     * Set by attemptPause on a caller's thread and consumed by the next pass of run.
     */
    private boolean isPause;//当前任务是否暂停

    private long mStartDownloadTime;//当前下载任务的开始时间

    private long mCurrentDownloadSize;//当前下载文件目前下载的大小

    /**
     * Set by send3209 so the next data packet is parsed as the 3209 response before any bytes are
     * written.
     */
    private boolean isFirstReceiverData;

    /**
     * Lives in the "disk_file_cache" cache directory and is named by the task's file_id, so a
     * later download of the same file can resume from it.
     */
    private File mTempSaveFile;

    /**
     * Identifies the live connection; callbacks whose mUUID differs are dropped, and closeConnect
     * nulls it so late events from a closed connection are ignored.
     */
    private String mCurrentDownloadUuid;

    /**
     * Starts the parse thread at once, but not this thread; the caller must call start().
     */
    public DownloadFileThread(Context context, DownloadListener listener, String tag) {
        this.mDownloadFileListener = listener;
        this.mContext = context;
        this.TAG = tag;
        init();
    }

    private void init() {
        mParseThread = new ParseServerDataThread(mContext, this);
        mParseThread.start();
    }

    @Override
    public void run() {
        // Each pass checks, in order: no task, pause, timeout, error code, then the status code.
        // Any exception is logged and the loop continues.
        while (isRunning) {
            try {
                // With no task waitThread() sleeps up to 60 s, or until addDownloadFileTask
                // notifies.
                if (mDownloadBean == null) {//当没有任务进行时，睡眠线程
                    mDownloadFileListener.threadIdle();
                    waitThread();
                } else {
                    // clearDownload ends in releaseDownload(false), which sets the status to 0 and
                    // drops the task. The 5 written here is therefore overwritten.
                    if (isPause) {//当前任务是否暂停
                        Logger.debug(TAG, "暂停");
                        isPause = false;
                        mDownloadBean.download_status = 5;
                        clearDownload();
                        mDownloadFileListener.threadIdle();
                        continue;
                    }

                    // Resetting to status 5 makes a later pass reconnect. Refreshing the heartbeat
                    // keeps the same timeout from firing again on the next pass.
                    if (isTimeOut()) {
                        Logger.debug(TAG, "超时了:");
                        closeConnect();
                        if (mDownloadBean != null)
                            mDownloadBean.download_status = 5;
                        refreshHeartbeat();
                        waitThread(200);
                    }

                    // Codes come from the 3209 response or from deviceOffline (-9010). They are
                    // only handled while a connection exists. For -9010 and -9009 the connection
                    // is also closed; other codes leave it open for the next task.
                    if (mManager != null && mDownloadBean.code != 0) {
                        int code = mDownloadBean.code;
                        Logger.warn(TAG, "下载发生了异常：" + mDownloadBean.code);
                        mDownloadFileListener.downloadError(mDownloadBean);
                        releaseDownload();
                        if (code == -9010 || code == -9009) {//出现这两种错误时，断开连接
                            closeConnect();
                        }
                        continue;
                    }

                    // prepareDownload does nothing if already connected. If send3209 cannot send
                    // yet, the status stays 5 and the next pass tries again.
                    if (mDownloadBean.download_status == 5) {//当处于待下载状态时，准备进行下载
                        prepareDownload();
                        send3209();
                    } else if (mDownloadBean.download_status == 2) {
                        // On the RandomAccessFile path the bytes received so far are saved on each
                        // wake, so a later send3209 can resume from them.
                        if (!isNetty && mDownloadBean.downloadedSize != 0) {
                            DownloadOffsetPrefs.getInstance(mContext).setOffset(mDownloadBean.file_id, mDownloadBean.savepath, mDownloadBean.downloadedSize);
                        }

                        waitThread();
                        checkIsNetty();
                    } else {
                        // Covers statuses 1, 6, 4 and 0: poll once a second and let isTimeOut
                        // decide when to give up.
                        waitThread(1000);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "run", e);
            }
        }
    }

    /**
     * When a p2p transfer is running but the session now reports netty, the connection is closed.
     * With no data arriving, the status-2 timeout resets the task to 5 and prepareDownload
     * reconnects over netty.
     */
    private void checkIsNetty() {
        if (isNetty) return;

        if (SessionManager.getInstance().getConnectType(mDeviceSn).equals("netty")) {
            Logger.debug(TAG, "当前是netty网络，但所使用的网络并不是netty网络");
            closeConnect();
        }
    }

    /**
     * 添加一个下载任务
     * 注意：同一时间只允许存在一个任务
     */
    synchronized public boolean addDownloadFileTask(DownloadBean bean) {
        // Rejects a null bean or a second task. A task for a different device serial closes the
        // existing connection, because each connection serves a single device.
        if (!mExistsTask && bean != null) {//如果当前没有任何任务存在时才添加下载任务
            refreshHeartbeat();
            bean.download_status = 5;//当前已准备好进行下载
            mExistsTask = true;
            mDownloadBean = bean;

            if (TextUtils.isEmpty(mDeviceSn)) {
                mDeviceSn = mDownloadBean.yunbang_sn;
            } else if (!mDeviceSn.equals(mDownloadBean.yunbang_sn)) {//根据序列号是否一致判断是否需要去断开网络连接
                closeConnect();
                mDeviceSn = mDownloadBean.yunbang_sn;
            }

            Logger.debug(TAG, "添加了一个上传任务，上传的文件名称为 ：" + mDownloadBean.filename);
            notifyThread();
            return true;
        } else {
            Logger.debug(TAG, "已经存在一个任务，添加上传任务失败");
            return false;
        }
    }

    /**
     * Drops both the connection and the task; the task's status ends as 0.
     */
    public void clearDownload() {
        closeConnect();
        releaseDownload();
    }

    /**
     * 准备发送3209协议
     */
    private boolean send3209() {
        // Returns true only when the 3209 request was sent. On false the status stays 5, so run
        // calls it again after the wait.
        Logger.debug(TAG, "准备发送3209协议:");

        if ((mManager == null || !mManager.isConnected)) {
            Logger.warn(TAG, "连接还未建立，稍后再次尝试发送");
            waitThread(1000);
            return false;
        } else {
            String sessionKey = SessionManager.getInstance().getDeviceSessionKey(mDeviceSn);
            // Sends the 1106 login and waits. responseBaseAgreement stores the session key and
            // notifies, and the next pass reaches the else branch.
            if (TextUtils.isEmpty(sessionKey)) {//未登陆，则发送登陆协议
                Logger.debug(TAG, "当前未登陆该设备，进行登陆");
                mLoginEntity = getLoginEntity();
                sendByte(ClientSocketUtils.sendDatas(mLoginEntity));
                waitThread();
                return false;
            } else {
                initSaveFile();

                // Netty always starts at offset 0 because its stream truncates the temp file. A
                // saved offset past the temp file's length or the file size is discarded; e.g. a
                // saved 4096 with a 2048-byte temp file gives 0.
                long currentOffset = 0L;
                if (isNetty == false) {
                    currentOffset = DownloadOffsetPrefs.getInstance(mContext).getOffset(mDownloadBean.file_id, mDownloadBean.savepath);
                    if (currentOffset > mTempSaveFile.length() || currentOffset > mDownloadBean.filesize) {
                        currentOffset = 0L;
                    }
                }

                mEntity3209 = new Entity3209();
                mEntity3209.setMeiid(SessionManager.getInstance().getUid());
                mEntity3209.imageid = mDownloadBean.file_id;
                mEntity3209.filename = mDownloadBean.filename;
                mEntity3209.mediatype = mDownloadBean.mediatype;
                mEntity3209.setDeviceSn(mDeviceSn);
                mEntity3209.offset = currentOffset;
                mEntity3209.filepath = mDownloadBean.filepath;
                mEntity3209.filesize = mDownloadBean.filesize;
                mEntity3209.is_download = mDownloadBean.is_download;

                // Status 1 allows 5 s of silence before isTimeOut fires. downloadedSize is reset
                // and later set from the server's backOffset.
                mDownloadBean.download_status = 1;//准备发送3209指令，等待响应
                mDownloadBean.downloadedSize = 0;

                mCurrentDownloadSize = 0;
                isFirstReceiverData = true;
                mSendTime = System.currentTimeMillis();
                sendByte(ClientSocketUtils.sendDatas(mEntity3209, mSendTime));
                // Start point for the average speed computed in receiveFileData.
                mStartDownloadTime = System.currentTimeMillis();
                mTimeOut = isNetty ? 10000 : 20000;
                return true;
            }
        }
    }

    /**
     * Returns null when no device serial is set. Integer.valueOf throws on a non-numeric
     * accounttype, and the exception reaches run's catch.
     */
    private Entity1106 getLoginEntity() {
        if (mDeviceSn == null) {
            return null;
        } else {
            UserDetailBean user_bean = SessionManager.getInstance().getUserDetail();
            Entity1106 entity = new Entity1106();
            entity.setDeviceSn(mDeviceSn);
            entity.setMeiid(user_bean.meiid);
            entity.setUserid(user_bean.userid);
            entity.setUsername(user_bean.username);
            entity.setPassword(user_bean.password);
            entity.setAccounttype(Integer.valueOf(user_bean.accounttype));
            entity.setDevicetype(3);
            entity.setDeviceid(DeviceUtils.getDeviceId());
            entity.setResType(1032);
            entity.clientversion = FileUtils.getVersionName();
            return entity;
        }

    }

    /**
     * Closes any streams from an earlier attempt before opening new ones. A temp file already at
     * or beyond the file size is deleted, so it cannot be reused as a partial file.
     */
    private void initSaveFile() {
        try {
            IoUtils.closeQuietly(mBufferedoutputStream);
            IoUtils.closeQuietly(mRandomAccessFile);
            mBufferedoutputStream = null;
            mRandomAccessFile = null;

            //得到临时文件保存的位置，当下载完成之后才将其移动到正式的位置
            File rootDir = FileUtils2.getCacheFile(mContext, "disk_file_cache");
            mTempSaveFile = new File(rootDir, mDownloadBean.file_id);
            if (mTempSaveFile.length() >= mDownloadBean.filesize) {//当临时文件的大小不小于服务器的文件大小的时候，该临时文件被删除
                mTempSaveFile.delete();
            }
            if (isNetty) {//使用netty网络时，使用文件流进行下载
                // FileOutputStream without append truncates the file, which is consistent with
                // netty's offset of 0. The buffer is 256 * 512 = 131072 bytes.
                mBufferedoutputStream = new BufferedOutputStream(new FileOutputStream(mTempSaveFile), 256 * 512);
            } else {//其他网络使用RandomAccessFile进行下载
                // Mode "rw" keeps existing bytes so receiveFileData can seek to the resume offset.
                mRandomAccessFile = new RandomAccessFile(mTempSaveFile, "rw");
            }
        } catch (Exception e) {
            // Releases the task and rethrows; run's catch logs it and the loop idles.
            Logger.error(TAG, "initSaveFile（）发生了异常", e);
            releaseDownload();
            waitThread();
            throw new RuntimeException();
        }
    }

    /**
     * 试图去暂停当前任务
     */
    public boolean attemptPause(DownloadBean bean) {
        // Only the current task (by equals) can be paused. The pause itself happens on the run
        // thread after the notify wakes it.
        boolean isSuccess = false;
        if (bean != null && bean.equals(mDownloadBean)) {
            isPause = true;
            notifyThread();
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * 当前是否存在任务
     */
    public boolean isExistsTask() {
        return mExistsTask;
    }

    /**
     * Send failures, including a null mManager, are swallowed and only surface later as timeouts.
     */
    private void sendByte(final byte[] sendDateVnt) {
        try {
            mManager.sendDataToServer(new SendData(sendDateVnt, 0, false));
        } catch (Exception e) {
        }
    }

    /**
     * 判断是否超时了
     */
    private boolean isTimeOut() {
        // Silence limits in ms by status: 1 → 5000, 5 → 10000, 2 and 6 → 12000, 4 → never, others
        // → 60000. With no task it is 60000, but only while connected. Example: status 2 with the
        // last packet 13 s ago returns true.
        if (mDownloadBean == null && mManager != null && mManager.isConnected) {
            return System.currentTimeMillis() - mHeartbeatTime > 60000;
        } else if (mDownloadBean == null) {
            return false;
        }

        switch (mDownloadBean.download_status) {
            case 1:
                return System.currentTimeMillis() - mHeartbeatTime > 5000;
            case 2:
                return System.currentTimeMillis() - mHeartbeatTime > 12000;
            case 4:
                return false;
            case 5:
                return System.currentTimeMillis() - mHeartbeatTime > 10000;
            case 6:
                return System.currentTimeMillis() - mHeartbeatTime > 12000;
            default:
                return System.currentTimeMillis() - mHeartbeatTime > 60000;
        }
    }

    /**
     * 获得正在下载的实体
     */
    public DownloadBean getDownloadingEntity() {
        return mDownloadBean;
    }


    /**
     * 准备进行下载
     */
    private void prepareDownload() {
        // A new UUID is made for each new manager so its callbacks can be told apart from older
        // ones. After creation the thread waits up to 5 s for connected or connectFailure to
        // notify it.
        if (mManager != null) return;
        Logger.debug(TAG, "准备进行连接");
        refreshHeartbeat();


        String channel = SessionManager.getInstance().getConnectType(mDeviceSn);
        String mIp = AppConfig.hotspotIp;

        if (channel.equals("netty")) {
            mCurrentDownloadUuid = FileUtils.generateUuid();
            mSingleCommunicationCallBack = new MySingleCommunicationCallBack();
            mSingleCommunicationCallBack.mUUID = mCurrentDownloadUuid;

            UdpEntity netty_udp_bean = SessionManager.getInstance().findUdpEntity(mDeviceSn);
            // Without a UdpEntity no manager is created, so send3209 keeps waiting and retrying.
            if (netty_udp_bean != null) {
                Logger.debug(TAG, "netty发送云棒IP号---" + netty_udp_bean.getYunbangIp() + "--mPort--9223");
                this.isNetty = true;
                mTimeOut = 10000L;
                mManager = new CommunicationThreadManager(mContext, mDeviceSn, TAG, netty_udp_bean.getYunbangIp(),
                        9223, 1, mSingleCommunicationCallBack);
                waitThread();
            } else {
                Logger.debug(TAG, "--isConnect--" + "无法连接netty！");
            }

        } else if (channel.equals("p2p")) {
            mCurrentDownloadUuid = FileUtils.generateUuid();
            mSingleCommunicationCallBack = new MySingleCommunicationCallBack();
            mSingleCommunicationCallBack.mUUID = mCurrentDownloadUuid;

            this.isNetty = false;
            Logger.debug(TAG, "p2p发送云棒SN号---" + mDeviceSn);
            mTimeOut = 30000L;
            mManager = new CommunicationThreadManager(mContext, mDeviceSn, TAG, mIp,
                    9223, 2, mSingleCommunicationCallBack);
            waitThread();

        } else {
            // An unrecognised channel drops the task without an error callback.
            releaseDownload();
        }
    }


    /**
     * 释放下载任务
     */
    private void releaseDownload() {
        releaseDownload(false);
    }

    /**
     * A successful release keeps the current status; otherwise it becomes 0. mRandomAccessFile is
     * left open here and is closed by the next initSaveFile.
     */
    private void releaseDownload(boolean isSuccessRelease) {
        if (mDownloadBean != null) {
            if (!isSuccessRelease) {
                mDownloadBean.download_status = 0;
            }
            mDownloadBean.downloadedSize = 0;
            mDownloadBean.bank_width = 0;
        }

        IoUtils.closeQuietly(mBufferedoutputStream);
        mBufferedoutputStream = null;
        mDownloadBean = null;
        mExistsTask = false;
        mEntity3209 = null;
    }

    /**
     * 是否四g传输图片
     */
    private boolean isError4G() {
        if (mDownloadBean == null) return false;
        boolean is4G = !mDownloadBean.is4GTransmit && SessionManager.getInstance().isCurrentDeviceReachable();
        if (is4G) {
            mDownloadBean.code = -9007;
            mDownloadFileListener.downloadError(mDownloadBean);
            releaseDownload();
        }
        return is4G;
    }

    /**
     * 刷新心跳包
     */
    private void refreshHeartbeat() {
        mHeartbeatTime = System.currentTimeMillis();
    }

    /**
     * 断开网络连接
     */
    private void closeConnect() {
        // The UUID is cleared before closing, so events the closing manager still emits are
        // dropped.
        Logger.debug(TAG, "closeConnect()");
        if (mManager != null) {
            mCurrentDownloadUuid = null;
            mManager.closeTheadManager();
            mManager = null;
            mParseThread.reset();
        }
    }

    /**
     * 睡眠当前线程
     */
    private void waitThread() {
        // Waits 60 s with no task and 5 s with one; notifyThread ends the wait early.
        waitThread(mDownloadBean == null ? 1000 * 60 : 5000);
    }

    private void waitThread(long time) {
        synchronized (mLockObj) {
            try {
                // The wait can end early on a notify. Callers recheck all state on the next pass,
                // so the timing is never relied on exactly.
                mLockObj.wait(time);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * 唤醒当前线程
     */
    public void notifyThread() {
        synchronized (mLockObj) {
            mLockObj.notifyAll();
        }
    }

    /**
     * 释放线程
     */
    public void releaseThread() {
        // Does not notify, so the loop may stay in a wait of up to 60 s before it exits.
        isRunning = false;
    }

    @Override
    public void responseBaseAgreement(PackageHeader header, String data) {
        // 1106 stores the session key on code 0 and always wakes the loop. 9999 refreshes the
        // heartbeat, and when its timestamp matches mSendTime it moves the task to status 6.
        switch (header.getFunction()) {
            case 1106:
                if (mLoginEntity != null) {
                    mLoginEntity.onDecode(data);
                    if (mLoginEntity.getCode() == 0) {
                        SessionManager.getInstance().updateDeviceStatus(mLoginEntity.getDeviceSn(), 1, mLoginEntity.sessionkey, mLoginEntity.meios_inversion);
                        String sessionKey = SessionManager.getInstance().getDeviceSessionKey(mDeviceSn);
                        Logger.debug(TAG, "得到的sessionkey为:" + sessionKey);
                    }
                }
                notifyThread();
                break;
            case 9999:
                refreshHeartbeat();
                if (mDownloadBean != null && mSendTime == header.timestamp)
                    mDownloadBean.download_status = 6;//说明已经收到3209的响应了
                break;
        }
    }

    @Override
    public void receiveFileData(PackageHeader header, byte[] data) {
        try {
            // Empty packets are ignored without refreshing the heartbeat.
            if (data == null || data.length == 0) return;

            refreshHeartbeat();
            if (isFirstReceiverData) {
                isFirstReceiverData = false;
                int index = 0;
                // 0x00000C89 equals 3209. Only a packet with that function has its first 56 bytes
                // skipped before file data starts.
                if (header.getFunction() == 0x00000C89) {//当是3209时，数据有所不同，所以要进行偏移量操作
                    index = 56;
                }

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                boolean isSuccess = mEntity3209.onDecodeBackByte(data);
                Logger.debug(TAG, "解析返回的参数为：" + mEntity3209.toString());
                // A decode failure drops the task and connection without an error callback.
                if (!isSuccess) {//解析失败了，尝试重新开始
                    clearDownload();
                    return;
                } else {
                    if (mEntity3209.code != 0) {
                        mDownloadBean.code = mEntity3209.code;
                        mDownloadFileListener.downloadError(mDownloadBean);
                        releaseDownload();
                        notifyThread();
                        return;
                    } else {
                        // A reported size of 0 completes at once with an empty temp file.
                        if (mEntity3209.filesize == 0) {
                            downloadSuccess();
                            return;
                        }
                        if (!isNetty) {
                            // The server's backOffset decides where writing resumes, and
                            // downloadedSize starts from it. The netty stream always writes from
                            // the start.
                            mRandomAccessFile.seek(mEntity3209.backOffset);
                        }

                        mDownloadBean.downloadedSize = mEntity3209.backOffset;
                        mDownloadBean.download_status = 2;//修改下载状态为下载中
                        mDownloadBean.bank_width = 0;
                        mDownloadBean.preCalcBankTime = 0;


                        // If the packet held only the skipped 56 bytes, nothing remains to write.
                        outputStream.write(data, index, data.length - index);
                        data = outputStream.toByteArray();
                        if (data == null || data.length == 0) {
                            return;
                        }
                    }
                }
            }
            mDownloadBean.downloadedSize += data.length;
            mCurrentDownloadSize += data.length;
            if (isNetty) {
                mBufferedoutputStream.write(data, 0, data.length);
            } else {
                mRandomAccessFile.write(data);
            }
            long currentTime = System.currentTimeMillis();
            long timeInterval = currentTime - mStartDownloadTime;
            // Average bytes per second since send3209; e.g. 500000 bytes over 2000 ms gives
            // 250000.
            long currentSpeed = (long) (mCurrentDownloadSize * 1.0 / timeInterval * 1000);
            // Smoothing: the first sample is used as is, and later ones at most every 500 ms. A
            // slower sample lowers the width by 1/8 of the gap (800, 400 → 750); a faster one
            // raises it by 70% of the gap (400, 800 → 680). preCalcBankTime was reset to 0, so the
            // first adjustment happens on the next packet.
            if (mDownloadBean.bank_width == 0) {
                mDownloadBean.bank_width = currentSpeed;
            } else {
                long offset = currentTime - mDownloadBean.preCalcBankTime;
                if (offset > 500 || offset < -500) {
                    if (currentSpeed < mDownloadBean.bank_width) {//瞬时速度比当前保存的带宽小时，以（平均带宽-瞬时带宽）的1/8作为调节的刻度进行调节
                        long tempSub = mDownloadBean.bank_width - currentSpeed;
                        currentSpeed = mDownloadBean.bank_width - tempSub / 8;
                    } else if (mDownloadBean.bank_width == 0) {//当带宽为0时，直接利用瞬时速度作为带宽

                    } else if (mDownloadBean.bank_width < currentSpeed) {//瞬时速度比当前保存的带宽大时，以（瞬时带宽-平均带宽）*0.3作为调节的刻度进行调节
                        currentSpeed = (long) (currentSpeed - (currentSpeed - mDownloadBean.bank_width) * 0.3);
                    }

                    mDownloadBean.bank_width = currentSpeed;
                    mDownloadBean.preCalcBankTime = currentTime;
                }
            }

            // Completion is detected when downloadedSize equals filesize; otherwise progress is
            // reported at most every 500 ms.
            if (mDownloadBean.downloadedSize == mDownloadBean.filesize) {//当文件已经下载完毕后结束当前下载任务
                downloadSuccess();
            } else {
                if (Math.abs(System.currentTimeMillis() - mDownloadBean.pre_update_time) > 500) {//距上次回传超过500ms时回传一次数据
                    mDownloadFileListener.readData(mDownloadBean);
                    mDownloadBean.pre_update_time = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            // Any failure, such as a write error, drops both the task and the connection.
            Logger.error(TAG, "", e);
            clearDownload();//发生了异常时会执行
        }
    }

    /**
     * 下载成功
     */
    private void downloadSuccess() throws IOException {
        // Deletes any existing target, flushes the buffered stream and renames the temp file. If
        // the rename fails, it copies and deletes the temp instead. It then zeroes the saved
        // offset, scans the media, reports the file and idles. Copy errors propagate to
        // receiveFileData's catch.
        mDownloadFileListener.readData(mDownloadBean);
        File saveFile = new File(mDownloadBean.savepath);
        saveFile.delete();

        if (mBufferedoutputStream != null) {
            mBufferedoutputStream.flush();
        }
        boolean isSuccess = mTempSaveFile.renameTo(saveFile);
        if (!isSuccess) {
            copyFile(mTempSaveFile, saveFile);
            isSuccess = true;
            mTempSaveFile.delete();
        }
        Logger.debug(TAG, "下载成功：移动到位置：" + saveFile + "---移动是否成功：" + isSuccess);
        DownloadOffsetPrefs.getInstance(mContext).setOffset(mDownloadBean.file_id, mDownloadBean.savepath, 0L);
        MediaFileUtil.scanMedia(mContext, mDownloadBean.savepath);
        SystemClock.sleep(10);//延迟10ms
        mDownloadFileListener.downloadedFile(mDownloadBean);
        releaseDownload(true);
        mDownloadFileListener.threadIdle();//回调给上层调用者当前已处于空闲状态
    }

    /**
     * Copies in 8 KB chunks and closes both streams even on failure.
     */
    private static void copyFile(File src, File dst) throws IOException {
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Each instance carries the UUID of the connection it was made for. An event is handled only
     * while that UUID is still mCurrentDownloadUuid, compared by identity.
     */
    private class MySingleCommunicationCallBack extends SingleCommunicationCallBack {

        /**
         * Marks the manager connected and attaches the channel, then wakes the loop waiting in
         * prepareDownload.
         */
        @Override
        public void connected(ChannelHandlerContext ctx) {
            if (mCurrentDownloadUuid != mUUID) {
                Logger.debug(TAG, "不是当前所使用的连接，将不使用其返回的消息");
                return;
            }

            refreshHeartbeat();
            Logger.debug(TAG, "已连接上");
            if (mManager != null) {
                mManager.isConnected = true;
                mManager.setNettyHandle(ctx);
            }
            notifyThread();
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, byte[] data) {
            if (mCurrentDownloadUuid != mUUID) {
                Logger.debug(TAG, "不是当前所使用的连接，将不使用其返回的消息");
                return;
            }

            refreshHeartbeat();
            mParseThread.addQueue(data);
        }

        @Override
        public void channelWriteSuccess() {
            if (mCurrentDownloadUuid != mUUID) {
                Logger.debug(TAG, "不是当前所使用的连接，将不使用其返回的消息");
                return;
            }

            refreshHeartbeat();
            mDownloadFileListener.readData(mDownloadBean);
        }

        @Override
        public void connectFailure(Exception e) {
            if (mCurrentDownloadUuid != mUUID) {
                Logger.debug(TAG, "不是当前所使用的连接，将不使用其返回的消息");
                return;
            }

            Logger.debug(TAG, "连接失败：" + mDeviceSn);
            notifyThread();
        }

        @Override
        public void deviceOffline() {
            if (mCurrentDownloadUuid != mUUID) {
                Logger.debug(TAG, "不是当前所使用的连接，将不使用其返回的消息");
                return;
            }

            super.deviceOffline();
            Logger.debug(TAG, "设备不在线：" + mDeviceSn);
            if (mDownloadBean != null) {
                mDownloadBean.code = -9010;
            }
            notifyThread();
        }
    }
}
