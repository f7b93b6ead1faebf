/*
 * Remote-controls a video being cast to another device. Buttons and the seek bar build Entity3701
 * commands in sendCommand and send them through ClientConnectFactory. Replies reach
 * responseSuccess and are dispatched by operate_cmd in handleResponse. progressHandler polls about
 * once a second by re-posting PROGRESS and sending command 6, and handleVideoState applies each
 * state reply to the seek bar and labels. Dragging the seek bar suspends polling, a
 * completed-playback state ends it, and onDestroy turns later ticks into no-ops.
 */
package com.cydeza.meicloud.activity.meicast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.WaitDialog;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.Entity3701;
import com.cydeza.meicloud.protocol.bmodel.IEntity;

import java.io.File;

/**
 * The activity is its own click listener and seek-bar listener; bindListeners registers it for
 * every control.
 */
public class VideoCastActviity extends BaseTitleAct implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private String TAG = "VideoCastActviity";
    private ImageView playButton;
    private TextView positionText;
    private TextView durationText;
    private TextView infoText;
    private TextView titleText;
    private SeekBar seekBar;
    /**
     * Read from the "fileinfo" extra and may be null; every duration read falls back to 0 in that
     * case.
     */
    private FileInfo fileInfo;
    /**
     * Created only when exit is clicked, so it stays null until then; handleResponse checks for
     * null before dismissing it.
     */
    private WaitDialog loadingDialog;
    /**
     * 是否正在拖动
     */
    public boolean isSeeking;
    /**
     * 轮询
     */
    public boolean polling = true;
    /**
     * 是否播放中
     */
    public boolean playing = true;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // loadFileInfo must run before initData, which reads fileInfo; initView must run before
        // initData and bindListeners, which use the views it looks up.
        super.onCreate(savedInstanceState);
        loadFileInfo();
        initView();
        initData();
        bindListeners();
    }

    private void loadFileInfo() {
        this.fileInfo = getIntent().getParcelableExtra("fileinfo");
    }


    @Override
    public void initView() {
        setContentView(R.layout.activity_video_cast);
        playButton = (ImageView) findViewById(R.id.videocast_iv_play);
        positionText = (TextView) findViewById(R.id.videocast_tv_curposition);
        durationText = (TextView) findViewById(R.id.videocast_tv_duration);
        infoText = (TextView) findViewById(R.id.videocast_tv_info);
        seekBar = (SeekBar) findViewById(R.id.videocast_seekbar);
    }

    @Override
    public void initData() {
        titleText = (TextView) findViewById(R.id.videocast_tv_title);
        // A missing or empty path shows the generic title; otherwise only the last path segment is
        // shown, e.g. "/sdcard/Movies/a.mp4" gives "a.mp4".
        String path = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(path)) {
            titleText.setText(R.string.video_projection);
        } else {
            titleText.setText(new File(path).getName());
        }
        // The first poll fires one second after creation.
        progressHandler.sendEmptyMessageDelayed(PROGRESS, 1000);
        // The seek bar, the labels and the polled positions all share this one duration unit; with
        // no file info, the max and the duration label both start at 0.
        int duration = (int) (fileInfo == null ? 0 : fileInfo.duration);
        positionText.setText(FileUtils.formatDuration(0));
        durationText.setText(FileUtils.formatDuration(duration));
        seekBar.setMax(duration);
        infoText.setText(R.string.bein_start);
    }

    private void bindListeners() {
        findViewById(R.id.videocast_iv_back).setOnClickListener(this);
        findViewById(R.id.videocast_btn_exit_projection).setOnClickListener(this);
        findViewById(R.id.videocast_iv_play).setOnClickListener(this);
        findViewById(R.id.videocast_iv_volume_minus).setOnClickListener(this);
        findViewById(R.id.videocast_iv_volume_plus).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.videocast_iv_back:// 返回
                finish();
                break;
            case R.id.videocast_btn_exit_projection:// 退出投影
                loadingDialog = new WaitDialog(context, context.getString(R.string.bein_exit_projection));
                loadingDialog.show();
                // Command 0 asks to exit casting. The dialog stays open until a reply with
                // operate_cmd 0 dismisses it; a successful one also finishes the screen.
                sendCommand(null, 0, 0);
                break;
            case R.id.videocast_iv_play:// 播放/暂停
                // The icon and flag flip before any reply arrives. playing starts true, so the
                // first tap sends 4 and the next sends 5.
                playing = !playing;
                playButton.setImageResource(playing ? R.drawable.video_pause_new : R.drawable.video_play_new);
                sendCommand(null, 0, playing ? 5 : 4);
                break;
            case R.id.videocast_iv_volume_minus:// 音量--
                sendCommand(null, 0, 3);
                break;
            case R.id.videocast_iv_volume_plus:// 音量++
                sendCommand(null, 0, 2);
                break;
        }
    }

    @Override
    public void responseSuccess(IEntity entity) {
        if (entity instanceof Entity3701) {
            handleResponse((Entity3701) entity);
        }

    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        // The shared request dialog is hidden only for entities that asked for one.
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        // The timed-out entity is resent through DownloadHelper unless it carries status 8.
        if (!entity.containStatus(8)) {
            DownloadHelper.resendEntity(entity);
        }
    }

    private void handleResponse(final Entity3701 entity) {
        // Replies with a non-zero code are dropped silently. A failed exit only closes the wait
        // dialog.
        if (entity.getCode() != 0) {
            // Of all failed replies, only a failed exit has a visible effect: closing the wait
            // dialog.
            if (entity.operate_cmd == 0 && loadingDialog != null) {
                loadingDialog.dismiss();
            }
            return;
        }
        switch (entity.operate_cmd) {
            case 0://退出退出投影
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtil.showResId(context, R.string.exit_projection_success);
                finish();
                // finish() does not end this method, so the session flag is still cleared.
                SessionManager.getInstance().enabled = false;
                break;
            case 6:
                handleVideoState(entity);
                break;
            case 7:
                // A seek reply brings the next poll forward to one second, replacing the
                // three-second tick scheduled in onStopTrackingTouch.
                progressHandler.removeMessages(PROGRESS);
                progressHandler.sendEmptyMessageDelayed(PROGRESS, 1000);
                break;
            default:
                break;
        }

    }

    /**
     * 处理视频状态
     */
    private void handleVideoState(final Entity3701 entity) {
        switch (entity.video_state) {
            case 0://播放完成
                // No code in this class sets polling back to true, so later PROGRESS ticks stop
                // re-posting and polling ends for this screen.
                polling = false;
                infoText.setText(R.string.play_completed);
                // A bar still at 0 is left at 0; otherwise it jumps to the end, so that a final
                // poll that fell short still shows full progress.
                if (seekBar.getProgress() != 0) {
                    seekBar.setProgress(seekBar.getMax());
                    positionText.setText(FileUtils.formatDuration(seekBar.getMax()));
                }
                break;
            case 1://准备播放
                infoText.setText(R.string.bein_start);
                break;
            case 2://播放中
            case 3:
                // The duration label falls back to the file's own duration when the reply reports
                // 0. The seek bar max below uses the same fallback.
                int duration = (int) (entity.video_duration == 0 ? (fileInfo == null ? 0 : fileInfo.duration) : entity.video_duration);
                durationText.setText(FileUtils.formatDuration(duration));
                // While the user drags, only the duration label updates, so the thumb and position
                // text are not pulled away from the finger.
                if (!isSeeking) {
                    seekBar.setMax(duration);
                    seekBar.setProgress(entity.video_current_position);
                    positionText.setText(FileUtils.formatDuration(entity.video_current_position));
                }
                break;
        }
        // States 2 and 3 share one switch branch, so their status texts are set here afterwards.
        if (entity.video_state == 2) {
            infoText.setText(R.string.bein_play);
        }
        if (entity.video_state == 3) {
            infoText.setText(R.string.pauseing);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The inherited isRunning flag makes any PROGRESS message still queued return without
        // sending a command.
        isRunning = false;
    }


    /**
     * This Handler is created during activity construction, so it binds to that thread's Looper
     * and runs on the UI thread.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (!isRunning) {
                return;
            }
            switch (msg.what) {
                case PROGRESS:
                    if (!polling) {
                        break;
                    }
                    // Removing the pending tick before re-posting keeps at most one poll queued,
                    // even when initData, a seek reply and onStopTrackingTouch all schedule one.
                    progressHandler.removeMessages(msg.what);
                    progressHandler.sendEmptyMessageDelayed(msg.what, 1000);
                    sendCommand(null, 0, 6);
                    break;
                default:
                    break;
            }


        }

    };

    /**
     * Overload for commands that carry no seek position; it sends 0.
     */
    public void sendCommand(String filepath, int mediatype, int operate_cmd) {
        sendCommand(filepath, mediatype, operate_cmd, 0);
    }

    public void sendCommand(String filepath, int mediatype, int operate_cmd, int
            seek_position) {
        // Every command carries the session uid. The inherited mHandler is set on the entity so
        // that replies can come back to this screen.
        Entity3701 entity = new Entity3701();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.operate_cmd = operate_cmd;
        entity.mediatype = mediatype;
        entity.filepath = filepath;
        entity.seek_position = seek_position;
        entity.setHandler(mHandler);
        entity.setResType(1025);
        //发送指令
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * Message identifier used only by progressHandler.
     */
    private static final int PROGRESS = 0x543;


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for both user and programmatic changes, so the position label follows drags as well
        // as polled updates.
        positionText.setText(FileUtils.formatDuration(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeeking = true;
        // Cancels the pending poll so that a reply cannot move the thumb during the drag.
        progressHandler.removeMessages(PROGRESS);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek command carries the drop position; polling restarts after three seconds, or
        // sooner if a reply with operate_cmd 7 arrives.
        sendCommand(null, 0, 7, seekBar.getProgress());
        isSeeking = false;
        progressHandler.sendEmptyMessageDelayed(PROGRESS, 3000);
    }


    @Override
    public int getStatusBarResource() {
        return -1;
    }


}
