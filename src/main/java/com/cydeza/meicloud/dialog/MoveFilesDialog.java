/*
 * Moves files within a group's shared space on a device and shows the move's progress until the
 * device reports the end. Constructing the dialog does everything: it builds the view, starts a
 * one-second countdown of the predicted time, registers the handler with ProtocolManager under a
 * fresh request id, sends the move request and shows the dialog. Device replies, timeouts and
 * countdown ticks all arrive on one handler. That handler updates the bar, reports errors or, on
 * completion, updates local records in the background and signals the caller. Dismissing, from a
 * button or from a result, unregisters the handler and drops its pending messages.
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
import com.cydeza.meicloud.bean.FailBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.ProtocolManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.CloudUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.Entity3917;
import com.cydeza.meicloud.protocol.bmodel.IEntity;

import java.util.ArrayList;
import java.util.List;

public class MoveFilesDialog implements View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView timeText;
    private TextView progressText;
    /**
     * Starting value of the countdown in seconds; this class never recomputes it from replies.
     */
    private int remainSeconds = 60;
    private String deviceSn;
    private String groupId;
    private List<FileInfo> fileList;
    private String folderPath;
    private String targetFolderPath;
    private String requestId;
    /**
     * The caller's handler; it only ever receives message 1415, sent from a pool thread once the
     * local records are updated.
     */
    private Handler callback;
    /**
     * Cleared on dismiss, so any message that still reaches the handler afterwards is ignored,
     * such as a late reply through the handler that the request entity holds.
     */
    private boolean running = true;
    /**
     * Created with the default constructor, so it runs on the looper of the thread that builds the
     * dialog; that has to be the UI thread, because every case touches views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!running) {
                return;
            }
            switch (msg.what) {
                // response from the device
                case 1025:
                    IEntity result = (IEntity) msg.obj;
                    if (result == null) {
                        return;
                    }
                    dispatchEntity(result);
                    break;
                // request timed out
                case 1026:
                    result = (IEntity) msg.obj;
                    if (result == null) {
                        return;
                    }
                    onTimeout(result);
                    break;
                // countdown tick of the remaining time
                case 1348:
                    int time = msg.arg1;
                    timeText.setText(String.format("%s (%s)", context.getString(R.string.predict_time), TimeStringUtils.formatDuration(time)));
                    // Each tick schedules the next one a second later with one second less, so the
                    // countdown keeps running until dismiss clears the queue; for example, 60 is
                    // shown, and a tick carrying 59 fires one second later.
                    sendMessageDelayed(Message.obtain(this, msg.what, time - 1, 0), 1000);
                    break;
            }
        }
    };

    public MoveFilesDialog(Context context, String deviceSn, String groupId, List<FileInfo> list, String folderPath,
                           Handler callback, String targetFolderPath) {
        this.context = context;
        this.deviceSn = deviceSn;
        this.groupId = groupId;
        this.fileList = list;
        this.folderPath = folderPath;
        this.callback = callback;
        this.targetFolderPath = targetFolderPath;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_move_share_space_files, null);

        this.dialog = new Dialog(context, R.style.alertView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key cannot close it; only the two buttons or a final result
        // do.
        dialog.setCancelable(false);
        progressBar = (ProgressBar) view.findViewById(R.id.dialog_progressbar);
        timeText = (TextView) view.findViewById(R.id.dialog_tv_time);
        progressText = (TextView) view.findViewById(R.id.dialog_tv_progress);

        view.findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.dialog_btn_backstage).setOnClickListener(this);
        view.setMinimumWidth(DensityUtils.dpToPx(context, 300));
        dialog.setContentView(view);
        // The same id tags both the request and the progress registration, so progress replies for
        // this move reach this handler; it must exist before either is used.
        requestId = FileUtils.generateUuid();
        // The first tick is sent immediately, so the predicted time is filled in before the dialog
        // appears.
        handler.sendMessage(Message.obtain(handler, 1348, remainSeconds, 0));
        ProtocolManager.getInstance().addProgressHandler(requestId, handler);

        sendRequest();

        // This is the single cleanup point for every way of dismissing: the button clicks, the
        // error results, the timeout and completion.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                running = false;
                handler.removeCallbacksAndMessages(null);
                ProtocolManager.getInstance().removeProgressHandler(requestId);
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Both buttons only close the dialog and stop listening for this request; neither sends
        // anything to the device.
        dismiss();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void sendRequest() {
        Entity3917 entity = new Entity3917();
        entity.setShowNetReqDialog(true);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.group_id = groupId;
        entity.folder_path = folderPath;
        entity.filelist = fileList;
        entity.target_folder_path = targetFolderPath;
        entity.req_id = requestId;
        // Replies and timeouts for this entity come back to this handler, where the 1025 and 1026
        // cases pick them up.
        entity.setHandler(handler);
        entity.setDeviceSn(deviceSn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * The timed-out entity is not inspected; any timeout ends the dialog with the same generic
     * message.
     */
    private void onTimeout(IEntity result) {
        dismiss();
        new InfoDialog2(context, false).showMessage(context.getString(R.string.request_timeout));
    }

    private void dispatchEntity(IEntity result) {
        // Any other entity type that reaches this handler is ignored.
        if (result instanceof Entity3917) {
            handleResult((Entity3917) result);
        }
    }

    private void handleResult(final Entity3917 result) {
        // Any non-zero code ends the progress display at once, and FileUtils.getErrorMessage maps
        // the code to text.
        if (result.code != 0) {
            dismiss();
            new InfoDialog2(context, false).showMessage(FileUtils.getErrorMessage(context, result.code));
            return;
        }
        if (result.end == 1) {//移动完成
            dismiss();
            CloudUtils.sendNewChangeMessage(context, groupId);//发送云端变更通知
            // Only the first failure is reported to the user, even when several files failed.
            if (result.faillist != null && result.faillist.size() > 0) {
                FailBean fail = result.faillist.get(0);
                // For a name-exists failure the matching file is looked up by id so its name can
                // be shown; each FileInfo in the list needs a non-null fileid, because equals is
                // called on it.
                if (fail.code == -4005) {//文件已存在
                    FileInfo temp = null;
                    for (int i = 0; i < fileList.size(); i++) {
                        FileInfo file = fileList.get(i);
                        if (file.fileid.equals(fail.fileid)) {
                            temp = file;
                            break;
                        }
                    }
                    if (temp == null) {
                        new InfoDialog2(context, false).showMessage(context.getString(R.string.filename_exists));
                    } else {
                        String str_mistake = String.format("%s:%s", context.getString(R.string.mistake), context.getString(R.string.filename_exists));
                        new InfoDialog2(context, false).showTitledMessage(str_mistake, temp.filename);
                    }
                } else {
                    new InfoDialog2(context, false).showMessage(FileUtils.getErrorMessage(context, fail.code));
                }
            } else {
                ToastUtil.showResId(context, R.string.move_success);
            }
            // Runs off the UI thread after the dialog is gone and still reads result and fileList,
            // so the caller should leave that list unchanged meanwhile.
            ExecutorPools.getPool2().execute(new Runnable() {
                @Override
                public void run() {
                    if (result.faillist != null && result.faillist.size() > 0) {
                        // Successful files are those whose id matches no entry in faillist; for
                        // example, moving A, B and C with B failed removes only A and C from the
                        // ChatDao share-file records.
                        List<FileInfo> successList = new ArrayList<FileInfo>();
                        for (int i = 0; i < fileList.size(); i++) {
                            FileInfo item = fileList.get(i);
                            boolean success = true;
                            for (int j = 0; j < result.faillist.size(); j++) {
                                FailBean faill = result.faillist.get(j);
                                if (item.fileid.equals(faill.fileid)) {
                                    success = false;
                                    break;
                                }
                            }
                            if (success) {
                                successList.add(item);
                            }
                        }
                        ChatDao.deleteShareFiles(context, SessionManager.getInstance().getUid(), groupId, successList);
                    } else {
                        ChatDao.deleteShareFiles(context, SessionManager.getInstance().getUid(), groupId, fileList);
                    }
                    // tell the caller that the move finished
                    callback.sendEmptyMessage(1415);
                }
            });

        } else {
            // A total_count of -1 leaves the count text and the bar unchanged.
            if (result.total_count != -1) {
                progressText.setText(String.format("%s/%s", result.completed_count, result.total_count));
                // Rounds to the nearest percent by adding 0.5 before truncating: 2 of 3 gives
                // 66.67 + 0.5, which is shown as 67.
                int progress = (int) ((result.completed_count * 1.0f / result.total_count) * 100 + 0.5f);
                progressBar.setProgress(progress);
            }
        }
    }
}
