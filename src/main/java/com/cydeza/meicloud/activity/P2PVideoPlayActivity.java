/*
 * Plays a video file stored on a remote device by streaming it over a peer-to-peer connection into
 * a native player drawn on a SurfaceView. When the surface is created, startPlayback connects on a
 * worker thread and sends an Entity1116 request carrying the device serial, file path and network
 * type. The reply reaches onVideoInfoResponse, which sizes the surface, opens the player and marks
 * it ready. Stream bytes arrive through dataCallback, wait in pendingBuffers until the player is
 * ready, and are then split into length-prefixed frames; bytes the player emits go back over the
 * connection through playerCallback. A Handler drives the timeout, error dialog, once-a-second
 * progress loop and a keepalive sent while paused, all keyed by message codes.
 */
package com.cydeza.meicloud.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydeza.media.meibeikeplayer.media.ICydezaPlayerCallback;
import com.cydeza.media.meibeikeplayer.media.CydezaPlayer;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.callback.DataCallback;
import com.cydeza.meicloud.dialog.InfoDialog2;
import com.cydeza.meicloud.imgload.P2pConnection;
import com.cydeza.meicloud.protocol.bmodel.Entity1116;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.ByteUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.service.MbkServiceManager;

import java.util.ArrayList;
import java.util.List;

public class P2PVideoPlayActivity extends BaseTitleAct implements View.OnClickListener {
    private ImageView backButton;
    private SeekBar seekBar;
    private TextView showTimeText;
    private TextView allTimeText;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView playButton;
    private RelativeLayout titleBar;
    private RelativeLayout playBar;
    private RelativeLayout bottomBar;
    /**
     * Toggled by taps on the surface in onClick; true while the title, play and bottom bars are
     * hidden.
     */
    private boolean controlsHidden = false;
    private CydezaPlayer mediaPlayer;
    private Context activityContext = this;
    /**
     * 6 * 10 * 1000 = 60,000 ms; initData schedules message 1328 after this delay, and it closes
     * the screen only if no data has arrived by then.
     */
    private long timeoutMillis = 6 * 10 * 1000;// 播放超时时间
    private String filePath;
    private String deviceSn;
    /**
     * Set once the player is opened in onVideoInfoResponse and cleared in releasePlayer and
     * onDestroy; while false, dataCallback queues incoming buffers instead of writing them.
     */
    private boolean playerReady;
    /**
     * Set by the first non-empty buffer in dataCallback; it cancels the effect of the timeout and
     * enables the play/pause button.
     */
    private boolean hasReceivedData;// 是否收到数据
    /**
     * Last position in whole seconds, refreshed by each 1361 tick; when positive,
     * onVideoInfoResponse seeks back to it, so a reconnect after the surface is recreated resumes
     * near the same point.
     */
    private int currentSeconds;
    private View loadingView;
    /**
     * True after a pause from the button or onPause; the 1362 keepalive sends only while this is
     * set.
     */
    private boolean paused;
    /**
     * Created on the startPlayback worker thread and read from other threads; sendPlayerData
     * copies it to a local before the null check.
     */
    private P2pConnection p2pClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView and initData run here, before the surface is attached, so deviceSn and filePath
        // are already set when surfaceCreated starts playback.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p2pvideoplay);
        initStatusBar();
        initView();
        initData();
        Logger.debug("P2PVideoPlayActivity", "播放路径为：" + filePath);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initData() {
        filePath = getIntent().getStringExtra("path");
        deviceSn = getIntent().getStringExtra("deviceSn");
        // The timeout message is removed again in onDestroy.
        messageHandler.sendEmptyMessageDelayed(1328, timeoutMillis);
    }



    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // isRunning is cleared in onDestroy and onBackPressed, so any message delivered after
            // either is dropped, which also ends the self-rescheduling 1361 loop.
            if (!isRunning) {
                return;
            }
            switch (msg.what) {
                case 1281:// 可以播放
                    loadingView.setVisibility(View.GONE);
                    break;
                case 1302:// 播放错误
                    // msg.obj carries the error text; the dialog's confirm listener is this
                    // activity, whose onClick finishes on dialog_info_tv_iknow.
                    loadingView.setVisibility(View.GONE);
                    InfoDialog2 dialogInfo = new InfoDialog2(activityContext, false);
                    dialogInfo.setOnConfirmListener(P2PVideoPlayActivity.this);
                    dialogInfo.showMessage((String) msg.obj);
                    break;
                case 1328:// 播放超时
                    if (!hasReceivedData) {
                        ToastUtil.showResId(activityContext, R.string.play_timeout);
                        finish();
                    }
                    break;
                case 1363:
                    finish();
                    break;
                case 1361://读取当前时间和播放总时间，更新进度条
                    // Rescheduling happens before the early returns below, so the loop keeps
                    // ticking through seeks, pauses and the period before the player exists.
                    removeMessages(msg.what);// 先删除之前的避免重叠
                    sendEmptyMessageDelayed(msg.what, 1000);// 延迟1秒
                    if (mediaPlayer == null) return;
                    if (seekBar.isPressed()) return;
                    if (mediaPlayer == null) return;
                    boolean playing = mediaPlayer.isPlaying();
                    if (!playing) return;
                    // Example: a current time of 95,500,000 µs gives 95 s; with a duration of 190
                    // s and a max of 100, the progress becomes 95 * 100 / 190 = 50.
                    currentSeconds = (int) (mediaPlayer.getCurrentTimeUs() / 1000000);// 当前已经播放的时间
                    int allTime = (int) (mediaPlayer.getDurationTimeUs() / 1000000);
                    int max = seekBar.getMax();
                    // 获取当前进度
                    if (allTime > 0) {
                        seekBar.setProgress(currentSeconds * max / allTime);
                    }
                    showTimeText.setText(FileUtils.formatDuration(currentSeconds));
                    allTimeText.setText(FileUtils.formatDuration(allTime));
                    break;
                case 1362:// 发送心跳包
                    // The keepalive only runs while paused; network I/O runs on a new thread, and
                    // that thread schedules the next send 60 s later, so it repeats until resume
                    // or onDestroy removes it.
                    removeMessages(msg.what);
                    if (!paused) return;
                    new Thread() {
                        @Override
                        public void run() {
                            if (p2pClient != null) {
                                // Sends a fixed eight-byte value, not stream data.
                                p2pClient.sendBytes(ByteUtils.longToBytes(9223372036854775806L));
                            }
                            messageHandler.sendEmptyMessageDelayed(1362, 1000 * 60);
                        }
                    }.start();
                    break;
                case 1364:// 发送缓存的数据
                    // Flushes buffers queued before the player opened; holding the pendingBuffers
                    // lock keeps dataCallback from writing newer data ahead of them.
                    if (playerReady && mediaPlayer != null) {
                        synchronized (pendingBuffers) {
                            if (pendingBuffers.size() > 0) {
                                for (byte[] buffer : pendingBuffers) {
                                    writeDataToPlayer(buffer);
                                }
                                pendingBuffers.clear();
                            }
                        }
                    } else {
                        return;
                    }
                    break;
            }

        }


    };


    @Override
    public void initView() {
        surfaceView = (SurfaceView) findViewById(R.id.videoplay_surfaceview);
        backButton = (ImageView) findViewById(R.id.videoplay_back);
        seekBar = (SeekBar) findViewById(R.id.videoplay_seekbar);
        showTimeText = (TextView) findViewById(R.id.videoplay_showtime);
        allTimeText = (TextView) findViewById(R.id.videoplay_alltime);
        playButton = (ImageView) findViewById(R.id.videoplay_play);
        titleBar = (RelativeLayout) findViewById(R.id.videoplay_titlebar);
        playBar = (RelativeLayout) findViewById(R.id.videoplay_playbar);
        bottomBar = (RelativeLayout) findViewById(R.id.videoplay_bottombar);
        loadingView = findViewById(R.id.p2pvideoplay_ll_loading);
        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        surfaceView.setOnClickListener(this);
        surfaceHolder = surfaceView.getHolder();
        // Playback starts only once the surface exists because the player renders to
        // surfaceHolder.getSurface(); a recreated surface starts a fresh connection.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {


            @Override
            public void surfaceDestroyed(SurfaceHolder arg0) {
                Logger.error("P2PVideoPlayActivity", "surfaceDestroyed");
            }

            @Override
            public void surfaceCreated(SurfaceHolder arg0) {
                Logger.error("P2PVideoPlayActivity", "surfaceCreated");
                // 播放
                startPlayback();

            }

            @Override
            public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
                                       int arg3) {

            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {// 进度更新
                // Seeks only while playing; otherwise progress stays 0 and the time label shows 0.
                // Example: progress 25 of max 100 with a duration of 200,000,000 µs gives
                // 50,000,000 µs, shown as 50 s.
                if (mediaPlayer == null) return;
                long allTime = mediaPlayer.getDurationTimeUs();//获取该资源的时间
                long progress = 0;
                if (mediaPlayer.isPlaying()) {
                    progress = (long) (seekBar.getProgress() * allTime / seekBar.getMax());
                    Logger.debug("P2PVideoPlayActivity", "正在播放，需要跳转到的进度为：" + progress);
                    mediaPlayer.seekTo(progress);
                }
                //更新时间显示
                showTimeText.setText(FileUtils.formatDuration(progress / 1000000));
                //更新进度条
                messageHandler.sendEmptyMessageDelayed(1361, 7000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                // Stops the 1-second loop so it does not move the thumb while the user drags it.
                messageHandler.removeMessages(1361);
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                // Also fires for the tick's own setProgress calls; before the player is opened
                // mediaPlayer is null, and the exception is caught and printed.
                try {
                    long allTime = mediaPlayer.getDurationTimeUs();
                    long progress = (long) (seekBar.getProgress() * allTime / seekBar.getMax());
                    showTimeText.setText(FileUtils.formatDuration(progress / 1000000));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Releasing first drops any earlier connection and player; connect runs off the main thread
     * and returns 1 on success, 5 when the device is offline, and anything else is reported as a
     * generic connection error.
     */
    protected void startPlayback() {
        releasePlayer();
        new Thread() {
            @Override
            public void run() {
                try {
                    p2pClient = new P2pConnection(activityContext, mHandler,
                            "VideoPlayP2PServer", deviceSn, dataCallback);
                    int ret = p2pClient.connect();
                    if (1 != ret) {
                        if (ret == 5) {
                            Message resultMessage = Message.obtain(messageHandler,
                                    1302,
                                    getString(R.string.device_ofline_please_check_device));
                            resultMessage.sendToTarget();//设备未链接
                            return;
                        }
                        Message resultMessage = Message.obtain(messageHandler,
                                1302,
                                getString(R.string.connect_device_error_please_retry));
                        resultMessage.sendToTarget();//链接失败
                        return;
                    } else {
                        Entity1116 entity1116 = new Entity1116();
                        int networkType = 0;
                        // Maps the service's network type to the request's code: 1→2, 2→3, 3→4,
                        // 4→1, and any other value is sent as 0.
                        switch (MbkServiceManager.netType) {
                            case 1:
                                networkType = 2;
                                break;
                            case 2:
                                networkType = 3;
                                break;
                            case 3:
                                networkType = 4;
                                break;
                            case 4:
                                networkType = 1;
                                break;
                            default:
                                break;
                        }
                        entity1116.setDeviceSn(deviceSn);
                        entity1116.network_type = networkType;
                        entity1116.file_path = filePath;
                        entity1116.setHandler(mHandler);
                        p2pClient.sendRequest(entity1116);
                    }

                } catch (Exception e3) {
                    e3.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Synchronized on the activity; flags and the queue are reset only when a player existed, and
     * clearing the queue keeps bytes from the old connection out of the next player.
     */
    private synchronized void releasePlayer() {
        Logger.warn("P2PVideoPlayActivity", "releaseMediaplay()");
        if (p2pClient != null) {
            p2pClient.disconnect();
            p2pClient = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.close();
            playerReady = false;
            hasReceivedData = false;
            mediaPlayer = null;
            synchronized (pendingBuffers) {
                pendingBuffers.clear();
            }
        }

    }

    /**
     * Fits the video inside the screen while keeping its ratio and centers it. Example: 1280×720
     * (ratio 1.778) on a 1080×1920 portrait screen (ratio 0.5625) is width-limited and gives
     * 1080×607; 720×1280 on a 1920×1080 screen is height-limited and gives 607×1080.
     */
    private void adjustVideoSize(int width, int height) {
        Logger.debug("P2PVideoPlayActivity",
                "获取到的宽度高度为：" + width + "," + height);
        final float videoWidth = width;
        final float videoHeight = height;
        float whRatio = videoWidth / videoHeight;

        final int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        final int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                surfaceView.getLayoutParams();
        boolean widthIsMax = whRatio > screenWidth / (float) screenHeight;

        if (widthIsMax) {
            // 视频更宽,按屏幕宽度计算显示高度
            lp.width = screenWidth;
            lp.height = (int) (screenWidth / whRatio);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            lp.width = (int) (whRatio * screenHeight);
            lp.height = screenHeight;
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        Logger.debug("P2PVideoPlayActivity",
                "设置的宽度为：" + lp.width + "---设置的高度为：" + lp.height);
        surfaceView.setLayoutParams(lp);
    }

    /**
     * Re-fits the surface after rotation using the player's own size; it does nothing without a
     * player or with an unknown size, and exceptions are swallowed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int videoHeight = 0, videoWidth = 0;
        try {
            if (null != mediaPlayer) {
                videoWidth = mediaPlayer.getWidth();
                videoHeight = mediaPlayer.getHeight();
            }
            if (videoWidth == 0 || videoHeight == 0) {
                return;
            }
            adjustVideoSize(videoWidth, videoHeight);
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.videoplay_back:
                finish();
                break;
            case R.id.videoplay_play:
                // Ignored until a player exists and data has arrived; pausing schedules the first
                // keepalive in 60 s and resuming cancels it.
                if (mediaPlayer == null || !hasReceivedData) return;
                if (mediaPlayer.isPlaying()) {
                    paused = true;
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.video_play_new);
                    messageHandler.sendEmptyMessageDelayed(1362, 1000 * 60);
                } else {
                    paused = false;
                    mediaPlayer.resume();
                    playButton.setImageResource(R.drawable.video_pause_new);
                    messageHandler.removeMessages(1362);
                }

                break;
            case R.id.videoplay_surfaceview:
                if (!controlsHidden) {
                    controlsHidden = true;
                    titleBar.setVisibility(View.GONE);
                    playBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                } else {
                    controlsHidden = false;
                    titleBar.setVisibility(View.VISIBLE);
                    playBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
                break;
            // Confirm button of the error dialog built for message 1302.
            case R.id.dialog_info_tv_iknow:
                finish();
                break;
        }

    }

    @Override
    protected void onPause() {
        // The button icon is not switched here; because the player is no longer playing, the next
        // tap takes the resume branch.
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            paused = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing isRunning first makes the handler discard anything still queued; releasePlayer
        // then closes the connection and the player.
        isRunning = false;
        playerReady = false;
        releasePlayer();
        Logger.error("P2PVideoPlayActivity", "onDestroy");
        if (messageHandler != null) {
            messageHandler.removeMessages(1328);
            messageHandler.removeMessages(1362);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cleared here too, so messages delivered before onDestroy runs are ignored.
        isRunning = false;

    }

    @Override
    public void responseSuccess(IEntity iEntity) {
        // Only the Entity1116 reply is handled; other entities are ignored.
        if (iEntity instanceof Entity1116) {//播放文件路径，并且显示宽度和高度
            onVideoInfoResponse((Entity1116) iEntity);
        }
    }

    /**
     * Splits one received buffer into length-prefixed frames and hands each payload to the player
     * in order. Nothing is written when there is no player.
     */
    private void writeDataToPlayer(byte[] buffer) {
        // The field is read once, so every frame of this call goes to the same player even if the
        // field is cleared meanwhile. Example: a 13-byte buffer holding length 3, three bytes,
        // length 2, two bytes yields two payloads, with startPosition moving 0 → 7 → 13.
        final CydezaPlayer player = mediaPlayer;
        if (player == null) return;
        int startPosition = 0;
        do {
            // Each frame starts with a 4-byte length read by ByteUtils.readInt; stop when fewer
            // than 4 bytes remain, so a truncated header is never read.
            if (buffer.length - startPosition < 4) {
                break;
            }
            int length = ByteUtils.readInt(buffer, startPosition);
            // A negative length or a header that claims more bytes than remain stops the loop; the
            // leftover bytes are dropped, not carried into the next buffer.
            if (length < 0 || length > buffer.length - startPosition - 4) {
                break;
            }
            byte b[] = new byte[length];
            System.arraycopy(buffer, startPosition + 4, b, 0, length);
            player.receiveData(b, 0);
            startPosition += length + 4;//在原来起始位置加上数据长度和四位字节数长度
        } while (startPosition < buffer.length);
    }

    private void onVideoInfoResponse(Entity1116 entity1116) {
        // A nonzero code is shown as an error, using the mapped text or, failing that, the code
        // followed by the reply's message, for example 7 and "x" giving "7x".
        if (entity1116.getCode() != 0) {
            String errorString = FileUtils.getErrorMessage(activityContext, entity1116.getCode());
            if (errorString == null) {
                errorString = entity1116.getCode() + entity1116.message;
            }
            Message.obtain(messageHandler, 1302, errorString)
                    .sendToTarget();
            return;
        }
        adjustVideoSize(entity1116.video_width, entity1116.video_height);
        mediaPlayer = new CydezaPlayer();
        mediaPlayer.openP2p(null, playerCallback, surfaceHolder.getSurface());
        playerReady = true;
        // Asks the handler to flush anything queued while the request was pending.
        messageHandler.sendEmptyMessage(1364);
        Logger.debug("P2PVideoPlayActivity", "1116返回数据为：" + entity1116.code);
        if (currentSeconds > 0) {// 播放跳转
            // Example: 42 s becomes 42,000,000 µs, applied 2 s later if a player still exists.
            final long seekTimeUs = currentSeconds * 1000000L;
            Logger.debug("P2PVideoPlayActivity", "seekto:" + seekTimeUs);
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(seekTimeUs);
                    }
                }
            }, 2000);
        }
        paused = false;
        // Starts the 1-second progress loop, which then keeps rescheduling itself.
        messageHandler.sendEmptyMessage(1361);
    }

    /**
     * Bridge from the player: sendPlayerData forwards its outgoing bytes over the connection and
     * reports success only when sendBytes returns a positive count, so a missing connection (-1)
     * is an error.
     */
    private ICydezaPlayerCallback playerCallback = new ICydezaPlayerCallback() {

        @Override
        public SEND_RESULT sendPlayerData(byte[] data) {//发送数据
            long currentTimeMillis = System.currentTimeMillis();

            P2pConnection client = p2pClient;
            int len = client != null ? client.sendBytes(data) : -1;

            Logger.debug("P2PVideoPlayActivity",
                    "发送数据耗时：" + (System.currentTimeMillis() - currentTimeMillis)
                            + "---长度为：" + data.length);
            return len > 0 ? SEND_RESULT.SEND_RESULT_SUCCEED : SEND_RESULT.SEND_RESULT_ERROR;
        }

        @Override
        public void onPlayError() {/*播放错误*/
            // Routed through the handler so the error dialog is built on the handler's thread.
            Message.obtain(messageHandler, 1302,
                    getString(R.string.play_error)).sendToTarget();
        }

        @Override
        public void onPlayEnd() {
            /*播放结束*/
            Logger.error("P2PVideoPlayActivity", "播放结束");
            finish();
        }

        @Override
        public void onOpenPlayerResult(boolean bOK) {
            /*打开播放器结果*/
            messageHandler.sendEmptyMessage(1281);
        }
    };

    int unusedCounter = 0;
    /**
     * Empty buffers are ignored. Under the lock, data is queued while the player is not ready;
     * once it is, queued buffers are written before the new one, keeping arrival order.
     */
    private DataCallback dataCallback = new DataCallback() {
        @Override
        public void onData(byte[] data) {
            // 收到服务器返回的数据
            if (data == null || data.length == 0) {/*数据非法*/
                Logger.debug("P2PVideoPlayActivity", "接收到的长度为空");
                return;
            }
            if (!hasReceivedData) {
                hasReceivedData = true;
            }
            synchronized (pendingBuffers) {
                if (!playerReady || mediaPlayer == null) {
                    pendingBuffers.add(data);
                    return;
                }
                if (pendingBuffers.size() > 0) {
                    Logger.debug("P2PVideoPlayActivity",
                            "接收到的buf数组个数为：" + pendingBuffers.size());
                    for (byte[] buffer : pendingBuffers) {
                        writeDataToPlayer(buffer);
                    }
                    pendingBuffers.clear();
                }
                writeDataToPlayer(data);
            }
        }
    };
    /**
     * Shared queue and lock object, synchronized on by dataCallback, message 1364 and
     * releasePlayer.
     */
    private List<byte[]> pendingBuffers = new ArrayList<>();

    @Override
    public int getStatusBarResource() {
        return -1;
    }


}
