/*
 * Runs a copy of files from a source device to a target device, showing progress, size, speed and
 * an estimated time in a dialog that cannot be cancelled. Building it shows the dialog and sends
 * the start request (Entity3909). A successful reply starts progress queries (Entity3918), which
 * one Handler resends every ten seconds while also counting down the time estimate and
 * recalculating it from average speed. Any dismissal sets running to 0, detaches the Handler from
 * the query and ProtocolManager and clears its messages. On completion the caller's handler
 * receives message 1415.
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
import com.cydeza.meicloud.bean.DownloadToShellCloudBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.ProtocolManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.Entity3909;
import com.cydeza.meicloud.protocol.bmodel.Entity3918;
import com.cydeza.meicloud.protocol.bmodel.Entity3919;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.util.List;

public class DownloadToDeviceDialog implements View.OnClickListener {
    private Context   context;
    private Dialog    dialog;
    private ProgressBar   progressBar;
    private TextView  sizeText, timeText, titleText;
    private DownloadToShellCloudBean  fileBean;
    private String   deviceSn, requestId, savePath;
    private Entity3918  queryEntity;
    private List<FileInfo>   fileList;
    /**
     * running gates the Handler, with 0 meaning the dialog has closed; remainingSeconds starts at
     * 60 and is the first estimate shown.
     */
    private int running = 1, remainingSeconds = 60;
    /**
     * Set once a reply reports the end, so later progress replies are ignored.
     */
    private boolean finished;
    /**
     * Copied from each progress reply; startTime stays 0 until the first reply that reports
     * downloaded bytes, and the speed is measured from then.
     */
    private long    totalSize, downloadedSize, startTime;
    private Handler   resultHandler;

    public DownloadToDeviceDialog(Context cxt, String deviceSn, String savePath, Handler handler, DownloadToShellCloudBean   bean) {
        this.context = cxt;
        this.deviceSn = deviceSn;
        this.fileBean = bean;
        if (fileBean != null) {
            this.fileList = fileBean.fileList;
        }
        this.savePath = savePath;
        this.resultHandler = handler;
        initView();
    }

    private void initView() {
        // With a null bean or an empty file list, nothing is built, shown or sent.
        if (fileList == null || fileList.size() == 0) return;

        ViewGroup  contentView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_download_2_device, null);
        dialog = new Dialog(context, R.style.alertView);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
            android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        progressBar = (ProgressBar) contentView.findViewById(R.id.dialog_progressbar);

        timeText = (TextView) contentView.findViewById(R.id.dialog_tv_time);
        sizeText = (TextView) contentView.findViewById(R.id.dialog_tv_size);
        titleText = (TextView) contentView.findViewById(R.id.dialog_tv_title);

        contentView.findViewById(R.id.dialog_btn_backstage).setOnClickListener(this);

        contentView.findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);

        contentView.setMinimumWidth(DensityUtils.dpToPx(context, 300));

        dialog.setContentView(contentView);

        // A fresh request id links the start, query and cancel requests and keys the progress
        // handler registered with ProtocolManager.
        requestId = FileUtils.generateUuid();

        //初始预计时间
        handler.sendMessage(Message.obtain(handler, 1348,
            remainingSeconds, 0));

        //添加通用的进度Handler
        ProtocolManager.getInstance().addProgressHandler(requestId, handler);

        // Every dismissal, whether from errors, button clicks or completion, passes through this
        // listener, so all cleanup happens here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                running = 0;

                if (queryEntity != null) queryEntity.setHandler(null);
                // 全部清空

                handler.removeCallbacksAndMessages(null);
                //移除进度handler
                ProtocolManager.getInstance().removeProgressHandler(requestId);
            }
        });
        dialog.show();
        startDownload();
    }

    public void startDownload() {
        // When the target device matches the source device, nothing is sent and an info message is
        // shown instead.
        if (fileBean.device_sn.equals(deviceSn)) {
            //目标设备与源设备相同
            dismiss();
            new InfoDialog2(context, false).showMessage(context.getString(
                R.string.download_to_shellcloud_file_exists));
            return;
        }

        Entity3909  entity = new Entity3909();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.group_id = fileBean.groupId;
        entity.query_type = fileBean.queryType;
        entity.file_list = fileBean.fileList;
        // device_sn carries the source device; setDeviceSn below is given the target deviceSn.
        entity.device_sn = fileBean.device_sn;   // 源devie_sn
        entity.save_path = savePath;
        entity.req_id = requestId;
        entity.setHandler(handler);
        entity.setDeviceSn(deviceSn);
        entity.setShowNetReqDialog(true);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog; only cancel also sends a cancel request, and the
        // background button only closes the dialog.
        dismiss();
        int id = v.getId();

        if (id == R.id.dialog_btn_cancel) {

            if (TextUtils.isEmpty(requestId)) {
                return;
            }
            cancelDownload(requestId);
        }
    }

    /**
     * Sends Entity3919 with the request id; onClick has already dismissed the dialog, which sets
     * running to 0, so any reply reaching this handler is dropped.
     */
    public void cancelDownload(String req_id) {
        Entity3919  entity = new Entity3919();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.req_id = req_id;
        entity.setHandler(handler);
        entity.setDeviceSn(deviceSn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Builds the query entity once and keeps it, so message 1328 can resend the same object.
     */
    public void queryProgress() {
        queryEntity = new Entity3918();
        queryEntity.setShowNetReqDialog(true);
        queryEntity.meiid = SessionManager.getInstance().getUid();
        queryEntity.req_id = requestId;
        queryEntity.setHandler(handler);
        queryEntity.setDeviceSn(deviceSn);
        queryEntity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(queryEntity);
    }

    /************************************************************
     *
     *                     消息处理
     */
    private Handler  handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the dialog has closed, the running check below drops everything, including
            // messages already queued and replies that arrive later.
            super.handleMessage(msg);

            /**
             * 对话框关闭后不再处理消息
             */
            if (running == 0) return;

            switch(msg.what) {
                case 1026: //请求超时
                {
                    IEntity  entity = (IEntity) msg.obj;

                    if (entity == null) return;
                    onRequestTimeout(entity);
                    break;
                }

                case 1025:
                {
                    IEntity  entity = (IEntity) msg.obj;

                    if (entity == null) return;
                    onEntity(entity);
                    break;
                }

                // Resends the stored query and reschedules itself for 10 s later; calling
                // removeMessages first keeps only one 1328 pending.
                case 1328:

                    if (queryEntity != null) {
                        ClientConnectFactory.getInstance().sendEntity(queryEntity);
                    }
                    removeMessages(msg.what);
                    sendEmptyMessageDelayed(1328, 10000);
                    break;

                // Shows arg1 as the remaining time and posts itself with arg1 - 1 one second
                // later, for example 60, 59, 58; message 1376 replaces this chain with a new
                // value.
                case 1348:
                    int  recomTime = msg.arg1;

                    timeText.setText(String.format("%s (%s)", context.getString(
                            R.string.predict_time), TimeStringUtils
                            .formatDuration(recomTime)));
                    //每隔一秒更新一次时间

                    sendMessageDelayed(Message.obtain(this, msg.what, recomTime - 1, 0), 1000);
                    break;

                // Uses the average speed since startTime; for example, 50,000,000 of 200,000,000
                // bytes after 25 s gives 2,000,000 B/s, so 150,000,000 / 2,000,000 = 75 s remain.
                case 1376: //计算预计还需时间

                    if (totalSize <= 0) {
                        Logger.debug("Download2DeviceDialog", "总大小为零");
                        //5秒检测一次
                        sendEmptyMessageDelayed(1376,
                            5000);
                        return;
                    }

                    if (totalSize == downloadedSize) {
                        Logger.debug("Download2DeviceDialog", "总大小以及已经下载的大小相等");
                        return;
                    }
                    //已下载的时间（秒）

                    long timeUnits = (System.currentTimeMillis() - startTime) / 1000;

                    // Less than one whole second has passed, so the division is skipped and the
                    // check runs again in 5 s.
                    if (timeUnits == 0) {   //时间发生错误  5秒后检测下次吧

                        Logger.debug("Download2DeviceDialog", "时间差为零");
                        sendEmptyMessageDelayed(1376,
                            5000);
                        return;
                    }
                    //计算全部任务的平均速度
                    long  speed = downloadedSize / timeUnits;
                    Logger.debug("Download2DeviceDialog", "计算出来的速度为：" + speed);

                    if (speed == 0) {   //-速度为零
                        sendEmptyMessageDelayed(1376,
                            10000);
                        return;
                    }
                    // Integer division gives 0 when less than one second's worth of bytes remains;
                    // that case is handled just below.
                    remainingSeconds = (int) ((totalSize - downloadedSize) / speed);

                    if (remainingSeconds == 0) {  //时间为零，5秒后再说吧

                        Logger.debug("Download2DeviceDialog", "计算出来剩余时间为零");
                        sendEmptyMessageDelayed(1376,
                            5000);
                        return;
                    }
                    Logger.debug("Download2DeviceDialog", "计算出来剩余时间为：" +
                            remainingSeconds);
                    // Drops the pending countdown tick, so only the new chain starting at
                    // remainingSeconds runs.
                    removeMessages(1348);
                    sendMessage(Message.obtain(handler, 1348,
                        remainingSeconds, 0));
                    sendEmptyMessageDelayed(1376,
                        10000);

                    break;
            }
        }
    };

    private void onRequestTimeout(IEntity entity) {
        dismiss();
        new InfoDialog2(context, false).showMessage(context.getString(R.string.request_timeout));
    }

    /***
     * 网络响应实体
     * @param entity
     */
    private void onEntity(IEntity entity) {
        if (entity instanceof Entity3918) {
            onProgressResult((Entity3918) entity);
        } else if (entity instanceof Entity3909) {
            onStartResult((Entity3909) entity);
        }
    }

    /***
     * 开始下载的响应
     * @param entity
     */
    private void onStartResult(Entity3909 entity) {
        if (entity.getCode() != 0) {
            dismiss();
            new InfoDialog2(context, false).showMessage(FileUtils.getErrorMessage(context, entity.getCode()));
            return;
        }
        // On success, queries once right away and then every 10 s through message 1328.
        queryProgress();
        handler.sendEmptyMessageDelayed(1328,
            10000);
    }

    private void onProgressResult(Entity3918 entity) {
        if (finished) return;

        // A non-zero reply code closes the dialog and shows the matching error message.
        if (entity.code != 0) {
            dismiss();
            new InfoDialog2(context, false).showMessage(FileUtils.getErrorMessage(context, entity.code));
            return;
        }

        // Each good reply pushes the next query back to 10 s from now.
        handler.removeMessages(1328);
        handler.sendEmptyMessageDelayed(1328,
            10000);

        if (entity.end == 1) {   //传输完成
            finished = true;
            dismiss();
            new InfoDialog2(context, false).showMessage(context.getString(R.string.download_success));
            // Tells the caller's handler the copy finished; the dialog has already been dismissed
            // at this point.
            resultHandler.sendEmptyMessage(1415);
        } else {
            sizeText.setText(String.format("%s/%s", FileUtils.formatFileSizeDigits(entity.downloaded_size, 1), FileUtils.formatFileSizeDigits(entity.total_size, 1)));
            // Rounded percentage: for example, 3 of 8 bytes gives 37.5 + 0.5 = 38.
            int  progress = (int) (((float) entity.downloaded_size) / entity.total_size * 100 + 0.5f);
            progressBar.setProgress(progress);
            totalSize = entity.total_size;
            downloadedSize = entity.downloaded_size;

            // Timing starts at the first reply that reports downloaded bytes, and the first
            // estimate is computed 3 s later.
            if (startTime == 0 && downloadedSize > 0) {   //开始计算咯
                Logger.debug("Download2DeviceDialog", "开始计算进度：");
                startTime = System.currentTimeMillis();
                handler.sendEmptyMessageDelayed(1376,
                    3000);
            }

            // A non-zero download_code means the transfer itself failed; running is cleared before
            // dismissal so pending messages stop at once.
            if (entity.download_code != 0) {
                running = 0;
                dismiss();   //异常断开咯
                new InfoDialog2(context, false).showMessage(FileUtils.getErrorMessage(context, entity.download_code));
            } else {
                if (entity.speed > 0) {
                    String text = String.format("%s(%s%s)", context.getString(R.string.downloading), FileUtils.formatFileSizeDigits(entity.speed, 1),
                        "/S");
                    titleText.setText(text);
                } else {
                    titleText.setText(R.string.downloading);
                }
            }
        }
    }
}
