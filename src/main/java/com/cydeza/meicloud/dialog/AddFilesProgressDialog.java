/*
 * Shows a progress dialog, which the back key cannot close, while a request adds a list of files
 * to a group's folder, and reacts to the replies. The constructor builds and shows it at once: it
 * starts a per-second countdown, registers progressHandler with ProtocolManager under a fresh
 * request id, then sends the request. Replies reach progressHandler: an error code or a timeout
 * closes the dialog and shows a message, partial progress moves the bar, and full completion
 * closes it and notifies callbackHandler. Every dismissal clears active and unregisters the
 * handler, so later messages are dropped.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.ProtocolManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.bmodel.Entity3912;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.CloudUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.util.ToastUtil;

import java.util.List;

/**
 * 添加文件到共享空间的时候的等待页面
 */

public class AddFilesProgressDialog implements View.OnClickListener {
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView timeView;
    private TextView progressText;

    private String deviceSn;
    private String groupId;
    private List<FileInfo> fileList;
    private String folderPath;
    /**
     * Fresh UUID for each dialog, used both as the key progressHandler is registered under and as
     * req_id in the request, which ties replies to this dialog.
     */
    private String requestId;
    private boolean active = true;
    private int remainingSeconds = 60;
    private Context context;
    /**
     * Receives empty message 1283 once a reply shows completed_count equal to total_count.
     */
    private Handler callbackHandler;//表示添加文件的动作执行结束后应该需要通知的handler，参数一定为空

    public AddFilesProgressDialog(Context context, String deviceSn, String groupId,
                                  List<FileInfo> fileList, String folderPath, Handler handler) {
        this.context = context;
        this.deviceSn = deviceSn;
        this.groupId = groupId;
        this.fileList = fileList;
        this.folderPath = folderPath;
        this.callbackHandler = handler;
        showDialog();
    }

    private void showDialog() {
        View parentView = LayoutInflater.from(context).
                inflate(R.layout.dialog_add_share_space_files_progress, null);
        dialog = new Dialog(context, R.style.alertView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        progressBar = (ProgressBar) parentView.findViewById(R.id.dialog_progressbar);
        timeView = (TextView) parentView.findViewById(R.id.dialog_tv_time);
        progressText = (TextView) parentView.findViewById(R.id.dialog_tv_progress);
        // Both buttons only dismiss; nothing here withdraws the request already sent, and its
        // replies are simply ignored afterwards.
        parentView.findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);
        parentView.findViewById(R.id.dialog_btn_backstage).setOnClickListener(this);
        parentView.setMinimumWidth(DensityUtils.dpToPx(context, 300));//设置为固定宽度不被用户手机屏幕影响
        dialog.setContentView(parentView);
        requestId = FileUtils.generateUuid();
        //初始化显示剩余时间
        progressHandler.sendMessage(Message.obtain(progressHandler, 1348,
                remainingSeconds, 0));
        // Registered before sendAddRequest so the handler is in place before any reply for
        // requestId can arrive; the dismiss listener removes it again.
        ProtocolManager.getInstance().addProgressHandler(requestId, progressHandler);
        sendAddRequest();
        // removeCallbacksAndMessages(null) also cancels the pending countdown tick, which would
        // otherwise keep reposting itself every second.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                active = false;//不处于活动状态
                progressHandler.removeCallbacksAndMessages(null);//不再处理消息
                ProtocolManager.getInstance().removeProgressHandler(requestId);//不再接收进度消息
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        dismissDialog();
    }

    @SuppressWarnings("unused")
    public void dismissDialog() {
        dialog.dismiss();
    }

    @SuppressWarnings("deprecation")
    public void sendAddRequest() {
        Entity3912 entity = new Entity3912();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.group_id = groupId;
        entity.folder_path = folderPath;
        entity.filelist = fileList;
        entity.req_id = requestId;
        entity.setHandler(progressHandler);
        entity.setDeviceSn(deviceSn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @SuppressWarnings("deprecation")
    private void handleTimeout(IEntity entity) {
        dismissDialog();
        new InfoDialog2(context, false).showMessage(context.getString(R.string.request_timeout));
    }

    @SuppressWarnings("deprecation")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Checked first, so no queued reply, timeout or tick touches the views after
            // dismissal.
            if (!active) {
                return;
            }
            switch (msg.what) {
                case 1025://收到请求的响应
                    IEntity entity = (IEntity) msg.obj;
                    if (entity == null) {
                        return;
                    }
                    handleEntity(entity);
                    break;
                case 1026://请求超时
                    IEntity entity2 = (IEntity) msg.obj;
                    if (entity2 == null) {
                        return;
                    }
                    handleTimeout(entity2);
                    break;
                case 1348://每秒刷新一次剩余时间
                    // arg1 is the remaining seconds: 60 is shown through formatDuration, then a
                    // message carrying 59 is posted 1000 ms later, and so on.
                    int time = msg.arg1;
                    timeView.setText(String.format("%s (%s)", context.getString(R.string.predict_time),
                            TimeStringUtils.formatDuration(time)));
                    Message msg1 = Message.obtain(this, msg.what, --time, 0);
                    sendMessageDelayed(msg1, 1000);
                    break;
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void handleEntity(IEntity entity) {
        // Replies of any other entity type leave the dialog unchanged.
        if (entity instanceof Entity3912) {
            handleProgress((Entity3912) entity);
        }
    }

    /**
     * Order matters: a nonzero code wins over the counts, equal counts mean success, and a total
     * of -1 skips the UI update.
     */
    private void handleProgress(Entity3912 entity) {
        if (entity.code != 0) {//添加失败
            dismissDialog();
            new InfoDialog2(context, false).showMessage(
                    FileUtils.getErrorMessage(context, entity.code));
            return;
        }
        if (entity.total_count == entity.completed_count) {//添加成功
            dismissDialog();
            ToastUtil.showResId(context, R.string.add_success);
            // callbackHandler must be non-null by this point, as it is used without a check.
            callbackHandler.sendEmptyMessage(1283);
            CloudUtils.sendNewChangeMessage(context, groupId);
        } else if (entity.total_count != -1) {//进度无效时不更新UI
            progressText.setText(String.format("%s/%s", entity.completed_count, entity.total_count));
            // Rounds to the nearest percent: 2 of 3 gives 66.67 + 0.5 = 67.17, cast to 67; 1 of 3
            // gives 33.83, cast to 33.
            int progress = (int) (((entity.completed_count * 1.0f / entity.total_count) * 100) + 0.5f);
            progressBar.setProgress(progress);
        }
    }
}
