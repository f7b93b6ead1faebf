/*
 * Shows the bound cloud device, the current network and a measured upload speed for fast backup.
 * Measurement is driven by messages on a main-thread handler. START_SPEED_MEASURE first checks a
 * speed cache in SessionManager.speedMap, keyed by user, device main serial, WiFi SSID and connect
 * mode. On a cache miss, it writes a large test file on a new thread and queues an Entity3160
 * speed-measure upload that is given this handler. A SPEED_MEASURE_RESULT message then computes an
 * average speed, caches it and shows it. Connectivity broadcasts refresh the status text and, 3 s
 * later, restart measurement. onResume redirects to the no-device page when no device is bound.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.cydeza.meicloud.activity.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.NoDeviceActivity;
import com.cydeza.meicloud.activity.WXActivity;
import com.cydeza.meicloud.activity.upload.UploadPhotoActivity;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.SpeedBean;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.IoUtils;
import com.cydeza.meicloud.util.NetworkUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.protocol.model.YunbangEntity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 快速备份
 */
public class FastBackupActivity extends BaseTitleAct implements View.OnClickListener {
    /**
     * Message codes for the handler below. They are only compared with one another, so the only
     * requirement is that they stay distinct.
     */
    private static final int START_SPEED_MEASURE = 1330;
    private static final int REFRESH_UPLOAD_SPEED = 1361;
    private static final int NETWORK_CONNECTIVITY_CHANGE = 1376;
    private static final int SPEED_MEASURE_RESULT = 1411;

    private TextView statusView;
    private TextView deviceView;
    private TextView wifiView;
    private TextView speedView;
    /**
     * Number of dots shown in the "measuring" text. The refresh message cycles it through 1, 2, 3,
     * 1, and so on.
     */
    private int dotCount;
    /**
     * Set in initData; onResume reads it when it redirects to the no-device page.
     */
    private String title;
    private ThreadPoolExecutor executor;
    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindClickListeners();
        // The receiver is registered last, after the views exist, because its callback writes to
        // those views straight away.
        registerNetworkReceiver();
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Has to stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(networkReceiver, filter);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_fast_backup);
        initStatusBarDarkFont();

        statusView = (TextView) findViewById(R.id.fast_backup_tv_status);
        deviceView = (TextView) findViewById(R.id.fast_backup_tv_device);
        wifiView = (TextView) findViewById(R.id.fast_backup_tv_wifi);
        speedView = (TextView) findViewById(R.id.fast_backup_tv_speed);
    }

    @Override
    public void initData() {
        //创建线程池
        executor = ExecutorPools.createBoundedPool();
        title = getString(R.string.fast_backup);
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(titleView, title);
        // The first measurement is posted rather than called directly, so it runs on the main
        // thread after onCreate returns. It also passes through the removeMessages de-duplication
        // in the handler.
        handler.sendEmptyMessage(START_SPEED_MEASURE);

    }

    /**
     * 启动测速
     */
    private void startSpeedMeasure() {
        final YunbangEntity yunbang = SessionManager.getInstance().getYunbang();
        long uid = SessionManager.getInstance().getUid();
        // Type 4 is the branch that updateNetworkStatus labels as WiFi. Only on WiFi, with a known
        // SSID and a bound device, is the cache consulted.
        if (NetworkUtils.getNetworkType(this) == 4) {
            speedView.setVisibility(View.VISIBLE);
            final String ssid = DeviceUtils.getWifiSsid();
            if (ssid != null) {
                // The cache is only consulted when a device is bound. Without one, measurement
                // falls through to the thread below.
                if (yunbang != null) {
                    // Speeds are cached separately for the netty connect type and for other types,
                    // because the mode is part of the key.
                    final boolean onlineMode = "netty".equals(SessionManager.getInstance().getConnectType(yunbang.mainsn));
                    // For example, uid 42, mainsn SN1, SSID "home" and netty give the key
                    // 42-SN1-"home"-true. The SSID is used raw here and in the result handler, so
                    // the two keys match.
                    String key = buildSpeedKey(yunbang, uid, ssid, onlineMode);
                    SpeedBean speedBean = SessionManager.getInstance().speedMap.get(key);
                    if (speedBean != null) {
                        // A cache hit shows the stored speed and returns without starting the
                        // thread or the dot animation.
                        showSpeed(speedBean.speed);
                        return;
                    }
                }
            }
        }
        //启动4g测速
        new Thread() {

            @Override
            public void run() {
                super.run();
                // Starts the dot animation straight away. It re-posts itself every second until a
                // result arrives or the activity stops running.
                handler.sendEmptyMessage(REFRESH_UPLOAD_SPEED);
                String deviceSn = SessionManager.getInstance().getMainSn();
                final File file = createTestFile();
                // If there is no test file or no main serial, no upload is queued, and a fresh
                // measurement is scheduled 3 s later instead.
                if (file != null && !TextUtils.isEmpty(deviceSn)) {
                    Entity3160 entity = new Entity3160();
                    entity.setHandler(handler);
                    entity.setDeviceSn(deviceSn);
                    entity.upload_kind = 30;
                    // A fresh id for each run, so every measurement is a separate upload.
                    entity.fileid = FileUtils.generateUuid();

                    entity.is4GTransmit = true;
                    entity.deviceid = DeviceUtils.getDeviceId();
                    entity.md5 = "md5";
                    entity.system_model = "system_model";
                    // The path, size and name all come from the test file, so the upload sends the
                    // whole file built below.
                    entity.localpath = file.getAbsolutePath();
                    entity.filesize = file.length();
                    entity.filename = file.getName();
                    entity.yunbang_sn = deviceSn;
                    // The media type is derived from the local path through FileTypes.
                    entity.mediaType = FileTypes.getFileType(entity.getLocalPath());
                    UploadManager.getInstance().addSpeedMeasure(entity);
                } else {
                    handler.sendEmptyMessageDelayed(START_SPEED_MEASURE, 3000);
                }
            }

            /**
             * 创建用于测速的临时文件
             */
            private File createTestFile() {
                // Kept under the cache directory as test/test.file, so later runs can reuse it.
                final File file = FileUtils2.getCacheFile(context, "test", "test.file");
                // Reused only if it is larger than 100 MiB (104,857,600 bytes); otherwise it is
                // rewritten from offset 0.
                if (file.exists() && file.length() > 100 * 1024 * 1024) {
                    return file;
                }
                RandomAccessFile raf = null;
                try {
                    // Mode "rwd" writes every change to the file content synchronously to storage,
                    // which makes building the file slow but leaves it complete on disk.
                    raf = new RandomAccessFile(file, "rwd");
                    long length = 0;
                    byte[] bytes = new byte[1024 * 1024];
                    // Writes zeroed 1 MiB blocks while length is at most 100 MiB. That means 101
                    // writes: length is still 100 MiB before the last write and reaches 101 MiB
                    // after it, so the file passes the size test above on later runs.
                    while (bytes.length > 0 && length <= 100 * 1024 * 1024) {
                        raf.write(bytes);
                        length = length + bytes.length;
                    }
                    // The same file object is returned on success and after an exception, so the
                    // caller's null check never rejects it.
                    return file;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(raf);
                }
                return file;
            }
        }.start();

    }

    /**
     * Joins the four parts with hyphens. Lookup and store both build the key here, so changing the
     * format invalidates every cached speed.
     */
    private String buildSpeedKey(YunbangEntity yunbang, long uid, String ssid, boolean onlineMode) {
        return uid + "-" + yunbang.mainsn + "-" + ssid + "-" + onlineMode;
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.fast_backup_btn_upload_album).setOnClickListener(this);
        findViewById(R.id.fast_backup_btn_upload_wx).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        YunbangEntity yunbang = SessionManager.getInstance().getYunbang();
        // Checked on every resume, so unbinding a device elsewhere sends the user to the no-device
        // page when they come back.
        if (yunbang == null) {
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            ActivityUtils.startActivity(this, NoDeviceActivity.class, true);
            return;
        }
        // Formats as "label：device name" with a full-width colon, the same pattern the other
        // status lines use.
        String str = String.format("%s：%s", getString(R.string.cloud_device), yunbang.yunbangname);
        FileUtils.setTextSafe(deviceView, str);

        updateNetworkStatus(yunbang);
        refreshDeviceInfo();
    }

    private void refreshDeviceInfo() {
    }

    /**
     * Type 4 shows the SSID and a status chosen by connect mode. Type 0 shows "no network" and
     * hides the WiFi and speed rows. Any other type is treated as mobile data, with 1 shown as 2G,
     * 2 as 3G and every other value as 4G.
     */
    private void updateNetworkStatus(YunbangEntity yunbang) {
        if (yunbang == null) {
            return;
        }
        int networkType = NetworkUtils.getNetworkType(this);
        if (networkType == 4) {
            //WiFi 内网 外网
            speedView.setVisibility(View.VISIBLE);
            String str;
            String ssid = DeviceUtils.getWifiSsid();
            if (ssid != null) {
                // Strips one leading and one trailing double quote, so "home" in quotes is
                // displayed as home. This affects the display only; the cache key keeps the raw
                // SSID.
                ssid = ssid.replaceFirst("^\"", "");
                ssid = ssid.replaceFirst("\"$", "");
            }
            wifiView.setVisibility(View.VISIBLE);
            str = String.format("%s：%s", getString(R.string.current_wifi), ssid);
            FileUtils.setTextSafe(wifiView, str);

            String connectType = SessionManager.getInstance().getConnectType(yunbang.mainsn);
            // A connect type of "netty" selects one status string; every other value, including
            // null, selects the other.
            if ("netty".equals(connectType)) {
                statusView.setText(R.string.fast_backup_info_1);
            } else {
                statusView.setText(R.string.fast_backup_info_5);
            }
        } else if (networkType == 0) {
            //无网络
            FileUtils.setTextSafe(statusView, getString(R.string.no_network));
            wifiView.setVisibility(View.GONE);
            speedView.setVisibility(View.GONE);
        } else {
            //数据网络
            String ssid;
            switch (networkType) {
                case 1:
                    ssid = "2G";
                    break;
                case 2:
                    ssid = "3G";
                    break;
                default:
                    ssid = "4G";
                    break;
            }
            // fast_backup_info_4 is a format string that receives the 2G, 3G or 4G label.
            FileUtils.setTextSafe(statusView, String.format(getString(R.string.fast_backup_info_4), ssid));
            wifiView.setVisibility(View.GONE);
            speedView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back://返回
                finish();
                break;
            case R.id.fast_backup_btn_upload_wx://微信文件
                Bundle bundle = new Bundle();
                // Passes the current device and an upload-mode flag so that the WeChat file screen
                // opens for uploading.
                bundle.putParcelable("YunbangEntity", SessionManager.getInstance().getYunbang());
                bundle.putBoolean("isUploadMode", true);
                ActivityUtils.startActivity(this, WXActivity.class, bundle, false);
                break;
            case R.id.fast_backup_btn_upload_album://上传相册
                ActivityUtils.startActivity(this, UploadPhotoActivity.class, false);
                break;
        }
    }

    private void showSpeed(long speed) {
        // Formats with one decimal digit and appends "/S", so 5,242,880 bytes per second is shown
        // as a size in the style of FileUtils followed by /S.
        String s = FileUtils.formatFileSizeDigits(speed, 1) + "/S";
        s = String.format("%s：%s", getString(R.string.upload_speed), s);
        FileUtils.setTextSafe(speedView, s);
    }

    /**
     * Created while the activity is constructed, on the main thread, so every message, including
     * results for the speed upload, is handled there and may touch views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Once isRunning is false, every message is dropped. That includes the
            // self-rescheduling refresh and retry messages, so their loops end.
            if (!isRunning) {
                return;
            }
            switch (msg.what) {
                case REFRESH_UPLOAD_SPEED:
                    // 刷新测速中的提示
                    removeMessages(REFRESH_UPLOAD_SPEED);
                    sendEmptyMessageDelayed(REFRESH_UPLOAD_SPEED, 1000);
                    dotCount++;
                    if (dotCount > 3) {
                        dotCount = 1;
                    }
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(getString(R.string.upload_speed));
                    buffer.append("：");
                    buffer.append(getString(R.string.speed_ing));
                    for (int i = 0; i < dotCount; i++) {
                        buffer.append(".");
                    }
                    FileUtils.setTextSafe(speedView, buffer.toString());
                    break;
                case START_SPEED_MEASURE:
                    // Collapses any queued retries, for example from several network changes, into
                    // this single measurement.
                    removeMessages(msg.what);
                    startSpeedMeasure();
                    break;
                case SPEED_MEASURE_RESULT:
                    Entity3160 result = (Entity3160) msg.obj;
                    if (result == null) return;
                    // A result, good or bad, stops the dot animation.
                    removeMessages(REFRESH_UPLOAD_SPEED);
                    // -9010 means the device is offline. The text says so, and a new measurement
                    // is scheduled 3 s later.
                    if (result.code == -9010) {//设备没有在线
                        FileUtils.setTextSafe(speedView, getString(R.string.device_offline_check_status));
                        sendEmptyMessageDelayed(START_SPEED_MEASURE, 3000);
                    } else if (result.code == -998 || result.uploadsize == 0) {
                        FileUtils.setTextSafe(speedView, getString(R.string.speed_measure_error));
                        sendEmptyMessageDelayed(START_SPEED_MEASURE, 3000);
                    } else {
                        //这次测速计算的平均速度
                        final long timeSec = (System.currentTimeMillis() - result.startUploadTime) / 1000;
                        // Math.max keeps the divisor at least 1 for uploads shorter than a second.
                        // For example, 52,428,800 bytes over 10 s gives 5,242,880 bytes per
                        // second.
                        long speedAvg = result.uploadsize / Math.max(timeSec, 1);
                        //缓存
                        final String ssid = DeviceUtils.getWifiSsid();
                        SessionManager manager = SessionManager.getInstance();
                        String connectType = SessionManager.getInstance().getConnectType(manager.getMainSn());
                        final boolean onlineMode = "netty".equals(connectType);
                        // Built from the same four parts as the lookup in startSpeedMeasure, so a
                        // later visit on the same WiFi and connect mode shows this value without
                        // measuring again.
                        String key = buildSpeedKey(manager.getYunbang(), manager.getUid(), ssid, onlineMode);
                        SpeedBean speedBean = new SpeedBean();
                        speedBean.isInnerNetwork = onlineMode;
                        speedBean.speed = speedAvg;
                        speedBean.wifiName = ssid;
                        manager.speedMap.put(key, speedBean);
                        showSpeed(speedAvg);
                    }
                    break;
                case NETWORK_CONNECTIVITY_CHANGE:
                    // arg1 selects the action. The receiver in this class always sends 1, which
                    // refreshes the status and measures again; 0 only shows the "measuring" text.
                    int type = msg.arg1;
                    switch (type) {
                        case 0:
                            FileUtils.setTextSafe(speedView, String.format("%s：%s",
                                    getString(R.string.upload_speed), getString(R.string.speed_ing)));
                            break;
                        case 1:
                            YunbangEntity cloudDeviceEntity = SessionManager.getInstance().getYunbang();
                            updateNetworkStatus(cloudDeviceEntity);
                            sendEmptyMessage(START_SPEED_MEASURE);
                            break;

                    }
                    break;
            }
        }
    };
    //android 收到网络改变的广播
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                YunbangEntity cloudDeviceEntity = SessionManager.getInstance().getYunbang();
                updateNetworkStatus(cloudDeviceEntity);
                // The status text updates immediately, but the message that restarts measurement
                // is delayed by 3 s. Each broadcast queues its own delayed message.
                Message obtain = Message.obtain(handler, NETWORK_CONNECTIVITY_CHANGE, 1, 0);
                handler.sendMessageDelayed(obtain, 3000);
            }
        }
    };

}
