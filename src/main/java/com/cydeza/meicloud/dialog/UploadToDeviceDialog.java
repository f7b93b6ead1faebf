/*
 * Asks a source device to upload a list of files to a target device and, unless silent, tracks the
 * transfer in a non-cancelable progress dialog. The constructor checks the input and sends the
 * upload request; the reply arrives on UploadHandler. A zero code starts a progress query that is
 * resent every 10 seconds until the device reports the end. Progress replies update the size text,
 * bar and status line, and once bytes arrive a measured rate replaces the initial 60-second
 * countdown. Dismissing the dialog stops all of this by clearing running, the handler's queue and
 * the ProtocolManager registration.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.ProtocolManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3922;
import com.cydeza.meicloud.protocol.bmodel.Entity3923;
import com.cydeza.meicloud.protocol.bmodel.Entity3924;
import com.cydeza.meicloud.protocol.bmodel.IEntity;

import java.util.List;

public class UploadToDeviceDialog implements View.OnClickListener {
    private Context context;
    private String deviceSn;//请求设备
    private String targetDeviceSn;//目标设备
    private List<FileInfo> fileList;

    private String uploadPath;

    private Dialog dialog;
    private TextView remainTimeText, sizeText, statusText;
    private ProgressBar progressBar;
    /**
     * Generated once per shown dialog. The upload, progress and cancel requests all carry it, and
     * the handler is registered with ProtocolManager under this key.
     */
    private String reqId;

    private Handler handler;

    /**
     * Seconds shown by the countdown. It starts at 60 before any rate is known and is replaced by
     * each later estimate.
     */
    private int remainSeconds = 60;

    private Handler outerHandler;

    public int uploadKind;//上传方式
    public String groupId;//目标所在的组ID
    public String targetName;//目标名字
    public String displayUploadPath;//显示用的上传路径

    private Entity3923 progressEntity;
    /**
     * Cleared on dismiss and on an upload error; UploadHandler ignores every message once it is
     * false.
     */
    private boolean running = true;

    private boolean silent;
    /**
     * Set when a progress reply reports the end, so any later progress replies are ignored.
     */
    private boolean finished;


    /**
     * @param srcDeviceSn           文件所在的设备SN
     * @param targetDeviceSn        目标设备SN
     * @param outerHandler          对外写的handler
     */
    public UploadToDeviceDialog(Context context, String srcDeviceSn, String targetDeviceSn,
                                String uploadPath, int uploadKind, String groupId,
                                Handler outerHandler, List<FileInfo> fileList, String targetName, String displayUploadPath,
                                boolean silent) {

        this.context = context;
        this.deviceSn = srcDeviceSn;
        this.targetDeviceSn = targetDeviceSn;
        this.fileList = fileList;
        this.uploadPath = uploadPath;

        this.outerHandler = outerHandler;
        this.uploadKind = uploadKind;
        this.groupId = groupId;

        this.targetName = targetName;
        this.displayUploadPath = displayUploadPath;

        this.silent = silent;
        showDialog();
    }

    private void showDialog() {
        // Nothing is shown or sent for an empty file list or a missing SN. When source and target
        // are the same device, only a message is shown.
        if (fileList == null || fileList.size() == 0) return;
        if (TextUtils.isEmpty(deviceSn) || TextUtils.isEmpty(targetDeviceSn)) return;

        if (deviceSn.equals(targetDeviceSn)) {

            new InfoDialog2(context, false).showMessage(context.getString(R.string.upload_to_shellcloud_file_exists));
            return;
        }

        if (silent) {//不显示对话框，直接发送上传请求
            sendUploadRequest();
            return;
        }
        handler = new UploadHandler();

        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_upload_2_device, null);
        dialog = new Dialog(context, R.style.alertView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.dialog_progressbar);
        remainTimeText = (TextView) rootView.findViewById(R.id.dialog_tv_time);
        sizeText = (TextView) rootView.findViewById(R.id.dialog_tv_size);
        statusText = (TextView) rootView.findViewById(R.id.dialog_tv_title);

        rootView.findViewById(R.id.dialog_btn_backstage).setOnClickListener(this);
        rootView.findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);

        rootView.setMinimumWidth(DensityUtils.dip2px(context, 300.0F));
        dialog.setContentView(rootView);

        reqId = FileUtils.generateUuid();//生成reqid
        //启动剩余时间的倒计时
        handler.sendMessage(Message.obtain(handler, 1348, remainSeconds, 0));
        // Registered before the request is sent; the dismiss listener removes this registration
        // again.
        ProtocolManager.getInstance().addProgressHandler(reqId, handler);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing running first makes any message still arriving stop at the check in
                // handleMessage. Then the progress entity's handler is detached and the queued
                // countdown, resend and estimate messages are dropped.
                running = false;
                if (progressEntity != null) progressEntity.setHandler(null);
                handler.removeCallbacksAndMessages(null);
                ProtocolManager.getInstance().removeProgressHandler(reqId);
            }
        });
        dialog.show();
        sendUploadRequest();
    }

    /**
     * Returns without sending when no user detail is available. The entity carries the target SN
     * in device_sn, while setDeviceSn gets the source SN, and replies come back to handler.
     */
    public void sendUploadRequest() {
        UserDetailBean bean = SessionManager.getInstance().getUserDetail();
        if (bean == null) return;

        Entity3922 entity = new Entity3922();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.account_number = bean.account_number;
        entity.password = bean.password;

        entity.req_id = reqId;

        entity.userid = bean.userid;
        entity.upload_kind = uploadKind;
        entity.group_id = groupId;

        entity.device_sn = targetDeviceSn;
        entity.upload_path = uploadPath;
        entity.target_name = targetName;
        entity.display_upload_path = displayUploadPath;
        entity.filelist = fileList;

        entity.setHandler(handler);

        entity.setDeviceSn(deviceSn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_btn_backstage:
                break;
            case R.id.dialog_btn_cancel:
                // Only cancel needs the request id. With an empty id the method returns before
                // dismissing, while the background button just falls through to the dismiss.
                if (TextUtils.isEmpty(reqId)) return;//空id的不能进来
                cancelUpload(reqId);//有id才能请求服务器取消任务，否则不能
                break;
        }
        dismissDialog();
    }

    public void cancelUpload(String uploadReqId) {
        Entity3924 cancelEntity = new Entity3924();
        cancelEntity.meiid = SessionManager.getInstance().getUid();
        cancelEntity.req_id = uploadReqId;

        cancelEntity.setHandler(handler);

        cancelEntity.setDeviceSn(deviceSn);
        cancelEntity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(cancelEntity);
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * The entity object is kept in progressEntity and resent by message 1328, so every resend
     * reuses this reqId and handler.
     */
    public void startProgressQuery() {
        //开始定时发送获取进度
        progressEntity = new Entity3923();
        progressEntity.setShowNetReqDialog(true);
        progressEntity.meiid = SessionManager.getInstance().getUid();
        progressEntity.req_id = reqId;
        progressEntity.setHandler(handler);
        progressEntity.setDeviceSn(deviceSn);
        progressEntity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(progressEntity);
    }

    /**
     * A timeout on any request closes the dialog and shows a timeout message instead.
     */
    private void onRequestTimeout(IEntity entity) {
        dismissDialog();
        InfoDialog2 infoDialog = new InfoDialog2(context, false);
        infoDialog.showMessage(context.getString(R.string.request_timeout));
    }

    private void dispatchEntity(IEntity entity) {
        if (entity instanceof Entity3923) {
            onProgressResponse((Entity3923) entity);
        } else if (entity instanceof Entity3922) {
            onUploadResponse((Entity3922) entity);//设备应答消息回调
        }
    }

    private void onUploadResponse(Entity3922 entity) {
        // A non-zero code ends the flow with its error message; otherwise polling starts and a
        // first resend is scheduled 10 seconds later.
        if (entity.getCode() != 0) {
            dismissDialog();
            new InfoDialog2(context, false).showMessage(FileUtils.getErrorMessage(context, entity.getCode()));
            return;
        }
        startProgressQuery();
        //10秒后重发进度查询
        handler.sendEmptyMessageDelayed(1328, 10000L);
    }

    private long totalSize;
    private long uploadedSize;
    private long startTime;

    private void onProgressResponse(Entity3923 entity) {
        if (finished) return;
        if (entity.code != 0) {
            dismissDialog();
            new InfoDialog2(context, false).showMessage(FileUtils.getErrorMessage(context, entity.code));
            return;
        }
        // Removing the pending 1328 before posting a new one keeps a single resend timer, so the
        // next query goes out 10 seconds after the latest reply.
        handler.removeMessages(1328);
        handler.sendEmptyMessageDelayed(1328, 10000L);

        if (entity.end == 1) {//上传结束
            finished = true;
            dismissDialog();
            InfoDialog2 infoDialog = new InfoDialog2(context, false);
            infoDialog.showMessage(context.getString(R.string.upload_success_1));//上传成功
            outerHandler.sendEmptyMessage(1415);
            return;
        }
        sizeText.setText(String.format("%s/%s", FileUtils.formatFileSizeDigits(entity.uploaded_size, 1), FileUtils.formatFileSizeDigits(entity.total_size, 1)));
        // Rounds to the nearest percent. For 1 of 3 bytes, 33.3 + 0.5 = 33.8 truncates to 33; for
        // 2 of 3, 66.7 + 0.5 = 67.2 truncates to 67.
        int progress = (int) (entity.uploaded_size * 1.0f / entity.total_size * 100 + 0.5f);
        progressBar.setProgress(progress);
        totalSize = entity.total_size;
        uploadedSize = entity.uploaded_size;

        // Timing starts with the first reply that has uploaded bytes, and the first estimate runs
        // 3 seconds later. startTime is set only here, so the rate always covers the whole upload
        // so far.
        if (startTime == 0 && uploadedSize > 0) {
            Logger.debug("Upload2DeviceDialog", "开始计算进度：");
            startTime = System.currentTimeMillis();
            handler.sendEmptyMessageDelayed(1376, 3000L);
        }
        //上传出现异常
        if (entity.upload_code != 0) {
            // An upload error reported inside an otherwise successful progress reply stops the
            // handler and closes the dialog with that error.
            running = false;
            dismissDialog();
            InfoDialog2 infoDialog = new InfoDialog2(context, false);
            infoDialog.showMessage(FileUtils.getErrorMessage(context, entity.upload_code));
        } else if (entity.speed > 0) {//成功进行上传，并且有速度
            String uploading = String.format("%s(%s%s)", context.getString(R.string.uploading), FileUtils.formatFileSizeDigits(entity.speed, 1), "/S");
            statusText.setText(uploading);
        } else {//设备未返回速度
            statusText.setText(R.string.uploading);
        }
    }

    /**
     * Created without a looper argument, so it runs on the thread that built the dialog. It is the
     * one place where replies, timeouts and timers are handled.
     */
    private class UploadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            super.handleMessage(msg);
            if (!running) return;
            switch (msg.what) {
                case 1025: {//应答
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) return;
                    dispatchEntity(entity);
                }
                break;
                case 1026: {//超时
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) return;
                    onRequestTimeout(entity);
                }
                break;
                case 1328: {//重发进度查询
                    if (progressEntity != null) {
                        ClientConnectFactory.getInstance().sendEntity(progressEntity);
                    }
                    // Removing this code before reposting keeps a single pending resend, even if
                    // onProgressResponse also scheduled one.
                    removeMessages(msg.what);
                    sendEmptyMessageDelayed(1328, 10000L);
                }
                break;
                case 1348: {//显示剩余时间
                    int seconds = msg.arg1;
                    remainTimeText.setText(String.format("%s (%s)", context.getString(R.string.predict_time), TimeStringUtils.formatDuration(seconds)));
                    // Each tick shows the value and posts itself with one second less after 1000
                    // ms. The countdown keeps going until it is replaced by an estimate or removed
                    // on dismiss.
                    sendMessageDelayed(Message.obtain(this, msg.what, seconds - 1, 0), 1000);
                }
                break;
                case 1376: {//计算剩余时间
                    // With no total yet, the estimate retries in 5 seconds. Equal sizes mean the
                    // transfer is done, so estimating stops for good.
                    if (totalSize <= 0) {
                        Logger.debug("Upload2DeviceDialog", "总大小为零");
                        sendEmptyMessageDelayed(1376, 5000L);
                        return;
                    }
                    if (totalSize == uploadedSize) {
                        Logger.debug("Upload2DeviceDialog", "总大小以及已经下载的大小相等");
                        return;//结束了。啥也不用算了。
                    }
                    long durationSeconds = (System.currentTimeMillis() - startTime) / 1000;
                    if (durationSeconds == 0) {
                        Logger.debug("Upload2DeviceDialog", "时间差为零");
                        sendEmptyMessageDelayed(1376, 5000L);
                        return;
                    }
                    // Example: 6,000,000 bytes after 3 s gives 2,000,000 B/s. With a total of
                    // 20,000,000, (20,000,000 - 6,000,000) / 2,000,000 = 7 seconds remain.
                    long speedSecond = uploadedSize / durationSeconds;
                    Logger.debug("Upload2DeviceDialog", "计算出来的速度为：" + speedSecond);
                    // A rate under one byte per second truncates to 0 and would divide by zero
                    // below, so the estimate retries in 10 seconds.
                    if (speedSecond == 0) {
                        sendEmptyMessageDelayed(1376, 10000L);
                        return;
                    }
                    remainSeconds = (int) ((totalSize - uploadedSize) / speedSecond);
                    if (remainSeconds == 0) {
                        Logger.debug("Upload2DeviceDialog", "计算出来剩余时间为零");
                        sendEmptyMessageDelayed(1376, 5000L);
                        return;
                    }
                    Logger.debug("Upload2DeviceDialog", "计算出来剩余时间为：" + remainSeconds);
                    // The old countdown is removed so that only one ticking sequence restarts from
                    // the new estimate, which is refreshed every 10 seconds.
                    removeMessages(1348);
                    sendMessage((Message.obtain(handler, 1348, remainSeconds, 0)));
                    sendEmptyMessageDelayed(1376, 10000L);
                }
                break;
            }

        }
    }
}
