/*
 * Plays a video full screen with tap-to-hide controls and a seek bar. It uses one of two players:
 * a PLMediaPlayer with live-streaming options for http paths carrying the video media-type query,
 * and the platform MediaPlayer for any other path. onCreate builds the views and picks the player.
 * The first surfaceCreated call loads the path on a worker thread and starts ProgressUpdater,
 * which has progressHandler refresh the seek bar and time labels once a second. Lifecycle
 * callbacks pause, resume and release whichever player exists. The player listeners size the
 * surface to the video and react to buffering, completion and errors.
 */
package com.cydeza.meicloud.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;

import java.io.IOException;

/**
 *Activity: 视频播放
 */
@SuppressWarnings("deprecation")
public class VideoPlayActivity extends BaseTitleAct implements View.OnClickListener {
    /**
     * Created only in initData's non-streaming branch. At most one of this and plMediaPlayer is
     * non-null, and each player-touching method tests this one first.
     */
    private MediaPlayer mediaPlayer;             // 媒体播放器
    /**
     * Created only by prepareLivePlayer, using avOptions, when the path matches the streaming test
     * in initData.
     */
    private PLMediaPlayer plMediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView backButton;               // 返回键
    private SeekBar seekBar;                    // 进度条
    private TextView showTimeText;              // 已播放到的时间
    private TextView allTimeText;               // 视频总时间
    private ImageView playButton;               // 播放暂停键
    private RelativeLayout titleBar;            // 标题栏
    private RelativeLayout playBar;             // 播放栏
    private RelativeLayout bottomBar;           // 底部栏
    private ProgressUpdater progressUpdater;    // 进度更新
    private String videoPath;   // 播放地址
    /**
     * While true, ProgressUpdater reschedules itself one second after each run.
     */
    private boolean updating = true;            // 进度是否更新
    private boolean controlsHidden = false;     // 控件是否隐藏
    /**
     * Holds the user's last play/pause choice, which onPause leaves alone. It starts true, so
     * onResume restarts playback after any pause not made with the play button.
     */
    private boolean playing = true;// 判断是否在播放
    private boolean videoLoaded = false;// 视频是否已加载
    private View loadingView;// 加载界面
    /**
     * Filled in initData before prepareLivePlayer hands it to the PLMediaPlayer constructor.
     */
    private AVOptions avOptions;// av解码配置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplay);
        initStatusBar();                // 初始化沉浸式技术
        // initView must run before initData, because initData may call prepareLivePlayer, which
        // reads surfaceView.
        initView();                     // 初始化控件设置
        initData();                     // 初始化数据
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause pauses the player unconditionally; this undoes that only when the user had not
        // paused by hand.
        if (mediaPlayer != null && playing) {
            playButton.setImageResource(R.drawable.video_pause_new);
            mediaPlayer.start();
        } else if (plMediaPlayer != null && playing) {
            playButton.setImageResource(R.drawable.video_pause_new);
            plMediaPlayer.start();
        }
    }

    @Override
    public void initData() {
        // Requires a non-null "path" extra; the contains calls below would throw on null.
        videoPath = getIntent().getStringExtra("path");
        loadingView = findViewById(R.id.LoadingView);
        // Both substrings must appear: an http path with the video media-type query goes to
        // PLMediaPlayer, while a local file path such as one ending in .mp4 goes to MediaPlayer.
        if (videoPath.contains("http") && videoPath.contains("/?mediaType=video")) {
            loadingView.setVisibility(View.VISIBLE);

            avOptions = new AVOptions();
            // The three integer options configure the streaming player, and they only take effect
            // because prepareLivePlayer reads avOptions after this.
            avOptions.setInteger("get-av-frame-timeout", 10 * 1000);
            avOptions.setInteger("live-streaming", 1);
            avOptions.setInteger("mediacodec", 0);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested with no listener in this branch only; onDestroy abandons it only
            // when plMediaPlayer is set, which keeps the request and release paired.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Starts preparing at once, before the surface exists; loadVideo later resets the same
            // player and prepares it again with the surface's holder.
            prepareLivePlayer();
        } else {
            // Only constructed here; its data source, display and listeners are set later in
            // loadVideo.
            mediaPlayer = new android.media.MediaPlayer();
        }
        // Must exist before loadVideo, which starts it and whose completion listener removes it
        // from the handler.
        progressUpdater = new ProgressUpdater();
    }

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

        backButton.setOnClickListener(this);                             // 返回键
        playButton.setOnClickListener(this);                             // 播放暂停键

        // Cached so that loadVideo can pass it to setDisplay from its worker thread.
        surfaceHolder = surfaceView.getHolder();
        // A tap on the video toggles the three control bars (see onClick).
        surfaceView.setOnClickListener(this);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // No player call is made here; the next surfaceCreated rebinds the display.
                Logger.warn("VideoPlayActivity", "surfaceDestroyed");
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.warn("VideoPlayActivity", "surfaceCreated");
                // This runs every time a surface is created, including after the activity comes
                // back to the foreground. The first call loads the path and starts the progress
                // loop; later calls only rebind the display to the new surface.
                if (videoLoaded) {
                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(holder);
                    } else if (plMediaPlayer != null) {
                        plMediaPlayer.setDisplay(holder);
                    }
                    return;
                }
                videoLoaded = true;
                loadVideo(videoPath);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });

        // 进度条拖动处理
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Maps the thumb to a time in milliseconds, for example progress 50 of max 100 on a
            // 200000 ms video seeks to 100000. A playing video is restarted after the seek; a
            // paused one stays paused.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    int length = mediaPlayer.getDuration();
                    // 判断是否在播放
                    if (mediaPlayer.isPlaying()) {
                        // 计算拖动到的时间
                        int startTime = (seekBar.getProgress() * length / VideoPlayActivity.this.seekBar.getMax());
                        // 跳到该时间
                        mediaPlayer.seekTo(startTime);
                        // 开始播放
                        mediaPlayer.start();
                    } else {
                        // 计算拖动到的时间
                        int startTime = (seekBar.getProgress() * length / VideoPlayActivity.this.seekBar.getMax());
                        // 跳到该时间
                        mediaPlayer.seekTo(startTime);
                    }
                } else if (plMediaPlayer != null) {
                    // The same mapping in long arithmetic, because PLMediaPlayer reports a long
                    // duration; the result is cast to int for seekTo.
                    long length = plMediaPlayer.getDuration();
                    // 判断是否在播放
                    if (plMediaPlayer.isPlaying()) {
                        // 计算拖动到的时间
                        long startTime = (seekBar.getProgress() * length / VideoPlayActivity.this.seekBar.getMax());
                        // 跳到该时间
                        plMediaPlayer.seekTo((int) startTime);
                        // 开始播放
                        plMediaPlayer.start();
                    } else {
                        // 计算拖动到的时间
                        long startTime = (seekBar.getProgress() * length / VideoPlayActivity.this.seekBar.getMax());
                        // 跳到该时间
                        plMediaPlayer.seekTo((int) startTime);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // 改变原播放时间的显示
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires both for user drags and for progressHandler's setProgress calls, so the
                // elapsed-time label follows either one. With no player it shows 0.
                int startTime = 0;
                if (mediaPlayer != null) {
                    startTime = (VideoPlayActivity.this.seekBar.getProgress() * mediaPlayer.getDuration()
                            / VideoPlayActivity.this.seekBar.getMax());
                } else if (plMediaPlayer != null) {
                    startTime = (int) (VideoPlayActivity.this.seekBar.getProgress() * plMediaPlayer.getDuration()
                            / VideoPlayActivity.this.seekBar.getMax());
                }
                // formatDuration is given whole seconds, hence the division of milliseconds by 1000.
                showTimeText.setText(FileUtils.formatDuration(startTime / 1000));
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Refits the surface after rotation, using the same fit-and-center rule as the prepared
        // listeners. For example, a 1920x1080 video (ratio about 1.78) on a 1080x1920 portrait
        // screen (ratio 0.5625) is wider, so it gets width 1080 and height 1080 / 1.78 = 607. On a
        // 1920x1080 landscape screen the ratios are equal, so the else branch gives 1920x1080.
        super.onConfigurationChanged(newConfig);
        try {
            float videoWidth = 0;
            float videoheight = 0;
            if (mediaPlayer != null) {
                videoWidth = mediaPlayer.getVideoWidth();
                videoheight = mediaPlayer.getVideoHeight();
            } else if (plMediaPlayer != null) {
                videoWidth = plMediaPlayer.getVideoWidth();
                videoheight = plMediaPlayer.getVideoHeight();
            }
            // Before a size is known both values are 0, so 0f/0f is NaN. The comparison is then
            // false, and the else branch sets the width to (int) NaN, which is 0.
            float videoRatio = videoWidth / videoheight;// 视频比例
            int calculatedScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
            int calculatedScreenHeight = getWindowManager().getDefaultDisplay().getHeight();

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            if (videoRatio > (float) calculatedScreenWidth / (float) calculatedScreenHeight) {
                layoutParams.width = calculatedScreenWidth;
                layoutParams.height = (int) (calculatedScreenWidth / videoRatio);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                layoutParams.width = (int) (calculatedScreenHeight * videoRatio);
                layoutParams.height = calculatedScreenHeight;
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            surfaceView.setLayoutParams(layoutParams);
        } catch (Exception e) {
        }
    }

    // 加载视频
    private void loadVideo(final String path) {
        // Preparation runs off the main thread, so the blocking MediaPlayer.prepare does not stall
        // the UI.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        // setDataSource is only valid on a player in its idle state.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.setDisplay(surfaceHolder);
                        mediaPlayer.setScreenOnWhilePlaying(true);
                        mediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(android.media.MediaPlayer mp) {
                                // Playback starts only here, after the surface is fitted to the
                                // video's aspect ratio as in onConfigurationChanged.
                                float videoWidth = mediaPlayer.getVideoWidth();
                                float videoheight = mediaPlayer.getVideoHeight();
                                float videoRatio = videoWidth / videoheight;// 视频比例
                                int calculatedScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
                                int calculatedScreenHeight = getWindowManager().getDefaultDisplay().getHeight();

                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                                if (videoRatio > (float) calculatedScreenWidth / (float) calculatedScreenHeight) {
                                    layoutParams.width = calculatedScreenWidth;
                                    layoutParams.height = (int) (calculatedScreenWidth / videoRatio);
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                } else {
                                    layoutParams.width = (int) (calculatedScreenHeight * videoRatio);
                                    layoutParams.height = calculatedScreenHeight;
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                }

                                surfaceView.setLayoutParams(layoutParams);

                                mediaPlayer.start();
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(android.media.MediaPlayer mp) {
                                // Stops the once-a-second refresh before the activity closes.
                                progressHandler.removeCallbacks(progressUpdater);
                                finish();
                            }
                        });
                        // Blocks this worker thread until the source is ready, after which the
                        // prepared listener fits the surface and starts playback.
                        mediaPlayer.prepare();

                    } else if (plMediaPlayer != null) {
                        // Re-prepares the player that prepareLivePlayer already set up, now with
                        // the created surface's holder; preparedListener starts it once ready.
                        plMediaPlayer.reset();
                        plMediaPlayer.setDataSource(path);
                        plMediaPlayer.setDisplay(surfaceHolder);
                        plMediaPlayer.setScreenOnWhilePlaying(true);
                        plMediaPlayer.setOnPreparedListener(preparedListener);
                        plMediaPlayer.setOnCompletionListener(completionListener);
                        plMediaPlayer.prepareAsync();
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        // The first progress tick runs on this plain thread. progressHandler was built on the main
        // thread, so its messages and the rescheduled runs are handled there.
        new Thread(progressUpdater).start();
    }

    /**
     * Each run asks progressHandler for one refresh, then queues itself again one second later for
     * as long as updating stays true.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            // The empty message only triggers a refresh; handleMessage ignores its contents.
            progressHandler.sendMessage(Message.obtain());
            if (updating) {
                progressHandler.postDelayed(progressUpdater, 1000);
            }
        }
    }

    @Override
    public int getStatusBarResource() {
        return -1;
    }

    // 处理进度更新
    @SuppressLint("HandlerLeak")
    Handler progressHandler = new Handler() {
        // Refreshes the seek bar and labels from the active player, skipping while the bar is
        // pressed so that a drag is not overwritten, and also while no player is playing. For
        // example, position 30000 of 120000 ms with max 100 gives progress 25 and labels for 30 s
        // and 120 s. The zero-duration check avoids dividing by zero.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (seekBar.isPressed()) {
                return;
            }

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                int max = seekBar.getMax();
                if (duration == 0) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setProgress(position * max / duration);
                }
                showTimeText.setText(FileUtils.formatDuration(position / 1000));
                allTimeText.setText(FileUtils.formatDuration(duration / 1000));
            } else if (plMediaPlayer != null && plMediaPlayer.isPlaying()) {
                long position = plMediaPlayer.getCurrentPosition();
                long duration = plMediaPlayer.getDuration();
                int max = seekBar.getMax();
                if (duration == 0) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setProgress((int) (position * max / duration));
                }
                showTimeText.setText(FileUtils.formatDuration(position / 1000));
                allTimeText.setText(FileUtils.formatDuration(duration / 1000));
            }
        }
    };

    // 点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.videoplay_back:       // 返回键
                finish();
                break;
            case R.id.videoplay_play:       // 播放暂停键
                // Each branch flips playback, records the choice in playing for onResume and swaps
                // the button icon to match.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playing = false;
                        playButton.setImageResource(R.drawable.video_play_new);
                    } else {
                        mediaPlayer.start();
                        playing = true;
                        playButton.setImageResource(R.drawable.video_pause_new);
                    }
                } else if (plMediaPlayer != null) {
                    if (plMediaPlayer.isPlaying()) {
                        plMediaPlayer.pause();
                        playing = false;
                        playButton.setImageResource(R.drawable.video_play_new);
                    } else {
                        plMediaPlayer.start();
                        playing = true;
                        playButton.setImageResource(R.drawable.video_pause_new);
                    }
                }
                break;
            case R.id.videoplay_surfaceview:       // 显示视频的画布
                // Hides or shows the title, play and bottom bars together, and controlsHidden
                // records the current state.
                if (controlsHidden == false) {
                    titleBar.setVisibility(View.GONE);
                    playBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                    controlsHidden = true;
                } else {
                    titleBar.setVisibility(View.VISIBLE);
                    playBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    controlsHidden = false;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses without touching playing, so onResume can tell a system pause from a user pause.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        if (plMediaPlayer != null) {
            plMediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases whichever player exists and nulls it, so later callbacks that check for null
        // skip it. It also removes any queued progress refresh.
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (plMediaPlayer != null) {
            plMediaPlayer.stop();
            plMediaPlayer.release();
            plMediaPlayer = null;
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(null);
        }
        progressHandler.removeCallbacks(progressUpdater);
    }

    private void prepareLivePlayer() {
        // A second call only rebinds the display. The first call builds the player from avOptions,
        // registers the five listeners, holds a partial wake lock while playing and starts
        // asynchronous preparation. Setup exceptions are only printed, which can leave the player
        // created but unprepared.
        if (plMediaPlayer != null) {
            plMediaPlayer.setDisplay(surfaceView.getHolder());
            return;
        }

        try {
            plMediaPlayer = new PLMediaPlayer(avOptions);
            plMediaPlayer.setOnPreparedListener(preparedListener);
            plMediaPlayer.setOnCompletionListener(completionListener);
            plMediaPlayer.setOnErrorListener(errorListener);
            plMediaPlayer.setOnInfoListener(infoListener);
            plMediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            plMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            plMediaPlayer.setDataSource(this.videoPath);
            plMediaPlayer.setDisplay(surfaceView.getHolder());
            plMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the size from the activity's player field rather than the callback argument, then
     * applies the same fit-and-center rule as onConfigurationChanged before starting playback.
     */
    private PLMediaPlayer.OnPreparedListener preparedListener = new PLMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(PLMediaPlayer plMediaPlayer) {
            float videoWidth = VideoPlayActivity.this.plMediaPlayer.getVideoWidth();
            float videoheight = VideoPlayActivity.this.plMediaPlayer.getVideoHeight();
            float videoRatio = videoWidth / videoheight;// 视频比例
            int calculatedScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
            int calculatedScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            if (videoRatio > (float) calculatedScreenWidth / (float) calculatedScreenHeight) {
                layoutParams.width = calculatedScreenWidth;
                layoutParams.height = (int) (calculatedScreenWidth / videoRatio);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                layoutParams.width = (int) (calculatedScreenHeight * videoRatio);
                layoutParams.height = calculatedScreenHeight;
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }

            surfaceView.setLayoutParams(layoutParams);
            VideoPlayActivity.this.plMediaPlayer.start();
        }
    };
    /**
     * Shows loadingView while buffering and hides it once buffering ends or rendering begins;
     * other info codes are ignored.
     */
    private PLMediaPlayer.OnInfoListener infoListener = new PLMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
            switch (what) {
                case 701:   // 开始缓冲
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                case 702:   // 缓冲结束
                case 3:     // 开始渲染画面
                    loadingView.setVisibility(View.GONE);
                    break;
            }
            return true;
        }
    };
    private PLMediaPlayer.OnBufferingUpdateListener bufferingListener = new PLMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(PLMediaPlayer ptr, int percentage) {

        }
    };
    /**
     * Shows a toast and closes the activity; the queued progress refresh is removed later in
     * onDestroy.
     */
    private PLMediaPlayer.OnCompletionListener completionListener = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer arg0) {
            showToast(getResources().getString(R.string.casting_video_activity2));
            finish();
        }
    };
    /**
     * Turns each listed error code into a matching toast, and any other code into the
     * unsupported-format toast. Returning true marks the error as handled; the activity stays
     * open.
     */
    private PLMediaPlayer.OnErrorListener errorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer plMediaPlayer, int i) {
            switch (i) {
                case -825242872:
                    showToast(getResources().getString(R.string.unauthorized_error));
                    break;  // 鉴权失败
                case -2:
                    showToast(getResources().getString(R.string.invalid_url));
                    break;  // URL 错误，文件地址非法
                case -875574520:
                    showToast(getResources().getString(R.string.not_found_resouse));
                    break;  // 404 资源不存在
                case -111:
                    showToast(getResources().getString(R.string.connection_refused));
                    break;
                case -110:
                    showToast(getResources().getString(R.string.connection_timeout));
                    break;
                case -541478725:
                    showToast(getResources().getString(R.string.empty_playlist));
                    break;
                case -11:
                    showToast(getResources().getString(R.string.stream_disconnected));
                    break;
                case -5:
                    showToast(getResources().getString(R.string.network_error));
                    break;
                case -2001:
                    showToast(getResources().getString(R.string.prepare_timeout));
                    break;
                case -2002:
                    showToast(getResources().getString(R.string.read_frame_timeout));
                    break;
                default:
                    showToast(getResources().getString(R.string.not_support_format));
                    break;  //不支持格式
            }
            return true;
        }
    };
}
