/*
 * Uploads local files into a group's shared space through UploadManager and shows progress, byte
 * totals, speed and a predicted remaining time. The constructor builds and shows the dialog and
 * attaches an observer to UploadManager. It then queues the uploads with a message that brings the
 * list of upload entities back to the handler. Observer updates are replayed on the handler and
 * recomputed from that list. The handler also runs the countdown and re-estimates the remaining
 * time every 10 to 30 seconds. Dismissing clears alive and detaches from both managers; once every
 * entry is finished, the dialog closes itself and tells the caller.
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
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.ProtocolManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;

import java.util.List;

public class ShareUploadDialog implements View.OnClickListener {
    private String tag = "LocalFiles2ShareSpaceDialog";
    private Context context;
    private ProgressBar progressBar;
    private TextView timeText;
    private Dialog dialog;
    private TextView progressText;
    private TextView sizeText;
    private TextView titleText;
    /**
     * Filled by the 1399 message; until then updateProgress does nothing, and cancel builds an
     * entity from the user id, the group id and shareId.
     */
    private List<Entity3160> uploadList;
    private String ownerId;
    private String groupId;
    private String targetPath;
    private Handler callback;
    private Handler handler;
    private String shareId;
    /**
     * Byte totals from the last progress update, used by the speed estimate; an mTotalSize of 0
     * marks that no estimate has been scheduled yet.
     */
    private long mTotalSize;
    private long mUploadedSize;
    /**
     * Time of the first progress update that has data; speed is measured from here, not from
     * construction.
     */
    private long start_time;
    private int mResidueTime = 60;
    /**
     * Set false on dismiss; after that, handler messages and posted observer updates do nothing,
     * and the self-rescheduling ticks stop because they return before queueing another.
     */
    private boolean alive = true;

    public ShareUploadDialog(Context context, String ownerId, List<FileInfo> list, String targetPath, Handler callback, GroupBean shareSpace) {
        this.context = context;
        this.ownerId = ownerId;
        this.groupId = shareSpace.group_id;
        this.targetPath = targetPath;
        this.callback = callback;
        // The handler must exist before initViews, which sends it the first tick and registers it
        // with ProtocolManager.
        this.handler = new InnerHandler();
        initViews();

        UserDetailBean userDetailBean = SessionManager.getInstance().getUserDetail();
        String create_id = FileUtils.generateUuid();
        // The message targets the handler, so when UploadManager sends it back with the list as
        // obj, the 1399 case stores the list.
        Message msg = Message.obtain(handler, 1399);
        // The uploads are queued only after initViews has attached the observer, so progress
        // notices from the first moment reach this dialog.
        UploadManager.getInstance().addShareUploadList(userDetailBean.meiid, userDetailBean.account_number,
                create_id, msg, shareSpace, list, targetPath);
    }

    private void initViews() {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_local_files_2_share_space, null);
        dialog = new Dialog(context, R.style.alertView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        progressBar = (ProgressBar) v.findViewById(R.id.dialog_progressbar);
        timeText = (TextView) v.findViewById(R.id.dialog_tv_time);
        progressText = (TextView) v.findViewById(R.id.dialog_tv_progress);
        sizeText = (TextView) v.findViewById(R.id.dialog_tv_size);
        titleText = (TextView) v.findViewById(R.id.dialog_tv_title);

        v.findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.dialog_btn_backstage).setOnClickListener(this);
        v.setMinimumWidth(DensityUtils.dpToPx(context, 300));
        dialog.setContentView(v);
        UploadManager.getInstance().mObservers.attach(observer);
        shareId = FileUtils.generateUuid();
        handler.sendMessage(Message.obtain(handler, 1348, mResidueTime, 0));
        ProtocolManager.getInstance().addProgressHandler(shareId, handler);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alive = false;
                ProtocolManager.getInstance().removeProgressHandler(shareId);
                UploadManager.getInstance().mObservers.detach(observer);
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        dismiss();

        // Both buttons close the dialog; only cancel also removes the upload from UploadManager,
        // while the other button leaves it queued there.
        if (v.getId() == R.id.dialog_btn_cancel) {
            Entity3160 item = null;
            // Once the list is known, its first entry identifies the upload; before that, an
            // entity is built by hand with the same group and ids.
            if (uploadList != null && uploadList.size() != 0) {
                item = uploadList.get(0);
            } else {
                item = new Entity3160();
                item.meiid = SessionManager.getInstance().getUid();
                item.group_id = groupId;
                item.share_id = shareId;
            }
            UploadManager.getInstance().removeUpload(item);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private Observer observer = new Observer() {
        @Override
        public void update(Object o) {
            // Observers are told on the upload manager's thread; the views change on the main one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Like the queued handler messages, a queued update is a no-op once dismissed.
                    if (alive) {
                        updateProgress();
                    }
                }
            });
        }
    };

    private void updateProgress() {
        if (uploadList == null || uploadList.size() == 0) {
            return;
        }

        long total_size = 0;
        int successCount = 0, total = uploadList.size();
        long uploadSize = 0;
        long bandwidth = 0;
        for (int i = 0; i < uploadList.size(); i++) {
            Entity3160 item = uploadList.get(i);
            // A finished entry counts its full filesize as sent, an uploading one its uploadsize,
            // and any other status adds nothing to the sent bytes.
            total_size += item.filesize;
            // 4: finished, 3: uploading
            if (item.uploadStatus == 4) {
                successCount++;
                uploadSize += item.filesize;
            } else if (item.uploadStatus == 3) {
                uploadSize += item.uploadsize;
                bandwidth += item.bank_width;
            }
        }

        progressText.setText(String.format("%s/%s", successCount, total));
        sizeText.setText(String.format("%s/%s", FileUtils.formatFileSizeDigits(uploadSize, 1), FileUtils.formatFileSizeDigits(total_size, 1)));
        // Truncated percentage of bytes: 3 MB sent of 10 MB gives 30.
        progressBar.setProgress((int) ((uploadSize * 1.0f / total_size) * 100));

        // The speed is the sum of bank_width over the entries still uploading; it is shown with a
        // "/S" suffix only when above zero.
        if (bandwidth > 0) {
            titleText.setText(String.format("%s(%s)", context.getString(R.string.uploading), FileUtils.formatFileSizeDigits(bandwidth, 1) + "/S"));
        } else {
            titleText.setText(R.string.uploading);
        }
        // Once every entry is finished, the dialog closes and the caller gets 1283; the lines
        // below still run, but alive is already false, so no estimate they schedule acts.
        if (total == successCount) {
            dismiss();
            // tell the caller that all uploads finished
            callback.sendEmptyMessage(1283);
            ToastUtil.showResId(context, R.string.upload_completed);
        }

        //发送上传进度消息
        if (mTotalSize == 0) {
            start_time = System.currentTimeMillis();
            handler.sendEmptyMessageDelayed(1376, 10 * 1000);
        }
        mTotalSize = total_size;
        mUploadedSize = uploadSize;

    }

    private class InnerHandler extends Handler {
        public InnerHandler() {
            super();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!alive) {
                return;
            }
            switch (msg.what) {

                // recompute the remaining time from the upload speed
                case 1376:
                    // Pending ticks are dropped first, so every exit below that sends no new 1348
                    // leaves the countdown frozen at its last value.
                    removeMessages(1348);

                    // Everything is sent, so there is no new countdown and no further estimate.
                    if ((mTotalSize == mUploadedSize)) {
                        break;
                    }
                    Logger.debug(tag, "mTotalSize:" + mTotalSize + "---mUploadedSize:" + mUploadedSize);

                    long diffTime = (System.currentTimeMillis() - start_time) / 1000;
                    Logger.debug(tag, "diffTime:" + diffTime);
                    if (diffTime == 0) {
                        break;
                    }
                    // Average bytes per second since start_time; for example, 4,000,000 bytes
                    // after 20 s gives 200,000, and with 6,000,000 bytes left the residue time is
                    // 30 s.
                    long speed = mUploadedSize / diffTime;
                    Logger.debug(tag, "计算得到的速度为：" + speed);

                    // No measurable speed yet: try again in 10 s while the countdown stays frozen.
                    if (speed == 0) {
                        handler.sendEmptyMessageDelayed(1376, 10 * 1000);
                        break;
                    }
                    long residue_size = mTotalSize - mUploadedSize;
                    mResidueTime = (int) (residue_size / speed);
                    Logger.debug(tag, "计算剩余时间：" + mResidueTime);
                    if (mResidueTime == 0) {
                        break;
                    }
                    handler.sendMessage(Message.obtain(handler, 1348, mResidueTime, 0));

                    // After a successful estimate, the next one comes 30 s later and restarts the
                    // countdown from the new value.
                    handler.sendEmptyMessageDelayed(1376, 30 * 1000);

                    break;
                // countdown tick of the remaining time
                case 1348:
                    int time = msg.arg1;
                    timeText.setText(String.format("%s (%s)", context.getString(R.string.predict_time), TimeStringUtils.formatDuration(time)));
                    // Each tick reschedules itself one second later with one second less, until
                    // alive is false or a 1376 estimate removes it.
                    sendMessageDelayed(Message.obtain(this, msg.what, time - 1, 0), 1000);
                    break;
                // upload list created by the upload manager
                case 1399:
                    // Unchecked cast of the manager's obj; a null list is kept as is and makes
                    // updateProgress show nothing.
                    uploadList = (List<Entity3160>) msg.obj;
                    Logger.debug(tag, "返回的上传列表为：" + (uploadList != null ? uploadList.size() : 0));
                    break;
            }
        }
    }
}
