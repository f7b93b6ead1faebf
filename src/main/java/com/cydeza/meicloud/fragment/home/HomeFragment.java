/*
 * Home screen fragment that shows network status, a measured upload speed, counts of local photos,
 * videos and wx files not yet uploaded, the space that uploaded files could free, and a red dot
 * for new messages from user 10086. Worker threads (StatsThread, SpeedTestThread and executor
 * runnables) do the database, file and network work and post Messages to speedHandler, which alone
 * touches views. Speed results are cached in SessionManager.speedMap under speedKey, so a repeat
 * visit shows the stored value instead of testing again. onAttach must set homeActivity, and
 * onActivityCreated must bind views, before the handler or the receiver run; onVisible starts each
 * refresh.
 */
package com.cydeza.meicloud.fragment.home;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.CustomerTempActivity;
import com.cydeza.meicloud.activity.NoDeviceActivity;
import com.cydeza.meicloud.activity.TaskListActivity;
import com.cydeza.meicloud.activity.WXActivity;
import com.cydeza.meicloud.activity.group.CreateShareSpaceActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.activity.home.ReleaseActivity;
import com.cydeza.meicloud.activity.upload.UploadFileActivity;
import com.cydeza.meicloud.activity.upload.UploadPhotoActivity;
import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.NotifyBean;
import com.cydeza.meicloud.bean.SpeedBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.common.clientconnect.msgmgr.NotifyObserver;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.UploadedHisDBManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.IoUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.NetworkUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.protocol.model.Cloud626Entity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
  /**
   * Main-thread dispatcher for every UI update; the no-argument Handler binds to the looper of the
   * thread that builds the fragment. Messages are dropped once the inherited destroyed flag is
   * set, and any exception while updating views is only printed.
   */
  private Handler speedHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (destroyed) {
        return;
      }
      try {
        dispatchUiMessage(msg);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // what 1376 carries a section selector in arg1 and its value in obj; REFRESH_SPEED_TEST_ANIM,
    // REFRESH_SPEED and 1411 drive the speed test cycle.
    private void dispatchUiMessage(Message msg) {
      switch (msg.what) {
        case 1376:
          // arg1 selects which part of the view to update
          switch (msg.arg1) {
            case 0:
              FileUtils.setTextSafe(speedText, String.format("%s：%s", getString(R.string.upload_speed),
                  getString(R.string.speed_ing)));
              break;
            case 1:
              // Sent by networkReceiver 3 s after a connectivity change, so the status is redrawn
              // and the speed is looked up again for the new network.
              updateNetworkStatus();
              sendEmptyMessage(REFRESH_SPEED);
              break;
            case 2:
              // obj is an Integer count from StatsThread, or the Long 0 posted by loadCounts;
              // either way toString gives digits that animateText can parse.
              animateText(photoCountText, msg.obj.toString());
              break;
            case 3:
              animateText(videoCountText, msg.obj.toString());
              break;
            case 4:
              animateText(wxCountText, msg.obj.toString());
              break;
            case 5:
              updateCleanSize(msg);
              break;
            case 6:
              updateAlbumSize(msg);
              break;
            case 7:
              updateWxSize(msg);
              break;
            // Posted by loadLatestChat; a null chat means nothing to show, so the dot is hidden.
            case 8:
              ChatBean chatBean = (ChatBean) msg.obj;
              if (chatBean == null) {
                redDotView.setVisibility(View.GONE);
                return;
              }
              redDotView.setVisibility(chatBean.newest_count > 0 ? View.VISIBLE : View.GONE);
              break;
            default:
              break;
          }
          break;
        // Self-rescheduling dots animation: each tick removes pending copies, queues the next one
        // 1 s later and cycles refreshCount 1, 2, 3, 1, so the text ends in one to three dots. It
        // runs until 1411 or a cached speed in refreshSpeed removes it.
        case REFRESH_SPEED_TEST_ANIM:
          removeMessages(msg.what);
          sendEmptyMessageDelayed(msg.what, 1000);
          refreshCount++;
          if (refreshCount > 3) {
            refreshCount = 1;
          }
          StringBuffer builder = new StringBuffer();
          builder.append(getString(R.string.upload_speed)).append("：").append(getString(R.string.speed_ing));
          for (int i = 0; i < refreshCount; i++) {
            builder.append(".");
          }
          FileUtils.setTextSafe(speedText, builder.toString());
          break;
        case REFRESH_SPEED:
          removeMessages(msg.what);
          refreshSpeed();
          break;
        // Speed test result for the Entity3160 that SpeedTestThread gave this handler; a null obj
        // is ignored and leaves the test marked as pending.
        case 1411:
          Entity3160 result = (Entity3160) msg.obj;
          if (result == null) {
            return;
          }
          // Clearing speedEntity lets SpeedTestThread start a new test; while it is set, a new
          // thread only reschedules REFRESH_SPEED.
          speedEntity = null;
          removeMessages(REFRESH_SPEED_TEST_ANIM);
          //速度失败了,重试
          if (result.code == -9010) {
            FileUtils.setTextSafe(speedText, getString(R.string.device_offline_check_status));
            sendEmptyMessageDelayed(REFRESH_SPEED, 2 * 60 * 1000);
          } else {
            if (result.code == 0 && result.uploadsize != 0) {
              // The speed is bytes per whole second of elapsed time, at least one second as in
              // FastBackupActivity. For example, 104857600 bytes sent over 20 s gives 5242880,
              // shown as about 5 MB/S.
              long useTime = (System.currentTimeMillis() - result.startUploadTime) / 1000;
              long speed = (long) (result.uploadsize / Math.max(useTime, 1));
              String wifiName = DeviceUtils.getWifiSsid();
              SessionManager manager = SessionManager.getInstance();
              boolean isInnerNetwork = "netty".equals(manager.getConnectType(manager
                  .getMainSn()));
              // Built with the same inputs as refreshSpeed, so the next refreshSpeed on this
              // network finds this entry and skips the test.
              String key = speedKey(result.getDeviceSn(), manager.getUid(), wifiName,
                  isInnerNetwork);
              SpeedBean speedBean = new SpeedBean();
              speedBean.isInnerNetwork = isInnerNetwork;
              speedBean.speed = speed;
              speedBean.wifiName = wifiName;
              manager.speedMap.put(key, speedBean);
              showSpeed(speed);
            } else {
              FileUtils.setTextSafe(speedText, getString(R.string.speed_measure_error));
              sendEmptyMessageDelayed(REFRESH_SPEED, 6 * 1000);
            }
          }
          break;
      }
    }

    // obj is the running total of bytes in already-uploaded media and wx files; the clean button
    // is enabled only when that total is above zero.
    private void updateCleanSize(Message msg) {
      long bytes = (long) msg.obj;
      cleanButton.setEnabled(bytes > 0);
      // splitFileSize returns the number and the unit as two strings, which go into separate views.
      String[] strings = FileUtils.splitFileSize(bytes, 1, true);
      cleanSizeText.setText(strings[0]);
      cleanUnitText.setText(strings[1]);
    }

    // Releasable size of uploaded wx files, formatted with one digit after the point and prefixed
    // by the can_release label.
    private void updateWxSize(Message msg) {
      long bytes = (long) msg.obj;
      FileUtils.setTextSafe(wxSizeText, String.format("%s%s", getString(R.string.can_release), FileUtils.formatFileSizeDigits(bytes, 1)));
    }

    // Same as updateWxSize but for the uploaded photos and videos counted by countMedia.
    private void updateAlbumSize(Message msg) {
      long bytes = (long) msg.obj;
      FileUtils.setTextSafe(albumSizeText, String.format("%s%s", getString(R.string.can_release), FileUtils.formatFileSizeDigits(bytes, 1)));
    }
  };
  private View speedLayout;
  private TextView speedText;
  private TextView statusText;
  private TextView wifiText;
  private View noNetworkView;
  private RelativeLayout statusLayout;
  private TextView photoCountText;
  private TextView videoCountText;
  private TextView wxCountText;
  private TextView cleanSizeText;
  private TextView cleanUnitText;

  private TextView albumSizeText;
  private TextView wxSizeText;
  private Button cleanButton;
  private TextView titleText;
  private ImageView shellCloudView;
  private TextView nameText;
  /**
   * Holds the latest stats thread so startStatsThread can skip starting a second one while it
   * still runs.
   */
  private StatsThread statsThread;
  /**
   * Registered in onActivityCreated and unregistered in onDestroy. On a connectivity change it
   * redraws the status at once and posts arg1 1 after 3 s, when the new connection has had time to
   * settle, to redraw again and refresh the speed.
   */
  private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
        updateNetworkStatus();
        Message message = Message.obtain(speedHandler, 1376,
            1, 0);
        speedHandler.sendMessageDelayed(message, 3000);
      }
    }
  };
  private HomeActivity homeActivity;
  /**
   * Set by updateNetworkStatus: true when the main device's connect type is "netty".
   */
  private boolean isInnerNetwork;
  /**
   * Non-null from when SpeedTestThread queues a test until message 1411 arrives; it blocks a
   * second concurrent test.
   */
  private Entity3160 speedEntity;
  /**
   * Number of trailing dots in the testing text, kept in 1..3 by the animation case.
   */
  private int refreshCount;
  private SpeedTestThread speedThread;
  private View redDotView;
  /**
   * Reloads the latest chat only for NOTIFY_TYPE_NEW_MSG notifications; attached in
   * bindClickListeners and detached in onDestroy.
   */
  private Observer notifyObserver = new Observer() {
    @Override
    public void update(Object data) {
      NotifyBean bean = (NotifyBean) data;
      if (bean == null) {
        return;
      }
      if (bean.type == MbkConstants.NOTIFY_TYPE_NEW_MSG) {
        loadLatestChat();
      }
    }
  };

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The cast requires the host activity to be a HomeActivity; every other method uses this
    // reference as its Context.
    homeActivity = (HomeActivity) context;
  }

  /**
   * Cache key for a speed result, joined with "-". For example uid 42, device "A1", wifi "Home",
   * inner network and network type 4 give "42-A1-Home-true-4", so a change of device, wifi,
   * connect type or network type needs a new test.
   */
  private String speedKey(String deviceSn, long selfMeiid, String wifiName, boolean
      isInnerNetwork) {
    return selfMeiid + "-" + deviceSn + "-" + wifiName + "-" + isInnerNetwork + "-" + NetworkUtils
        .getNetworkType(homeActivity);
  }

  /**
   * Shows a cached speed if one exists for the current key, otherwise starts a SpeedTestThread. If
   * a test thread is still running, it checks again in 3 s, so the cached value is picked up once
   * message 1411 stores it.
   */
  private void refreshSpeed() {
    YunbangEntity yunbang = SessionManager.getInstance().getYunbang();
    if (yunbang == null) {
      return;
    }
    long selfMeiid = SessionManager.getInstance().getUid();
    speedText.setVisibility(View.VISIBLE);
    String wifiName = DeviceUtils.getWifiSsid();
    boolean isInnerNetwork = "netty".equals(SessionManager.getInstance().getConnectType(yunbang
        .mainsn));
    String key = speedKey(yunbang.mainsn, selfMeiid, wifiName, isInnerNetwork);
    // speedMap is shared in SessionManager, so results survive this fragment and are shared with
    // any other code that fills the same keys.
    SpeedBean speedBean = SessionManager.getInstance().speedMap.get(key);
    if (speedBean != null) {
      Logger.debug("HomeFragment", "已经存在速度值，直接显示速度");
      speedHandler.removeMessages(REFRESH_SPEED_TEST_ANIM);
      showSpeed(speedBean.speed);
      return;
    }

    if (speedThread != null && speedThread.running) {
      //速度测试在进行中
      speedHandler.sendEmptyMessageDelayed(REFRESH_SPEED, 3 * 1000);
    } else {
      speedThread = new SpeedTestThread();
      speedThread.start();
    }
  }

  /**
   * Speed is in bytes per second; formatFileSizeDigits picks the unit and "/S" is appended.
   */
  private void showSpeed(long speed) {
    FileUtils
        .setTextSafe(speedText, String.format("%s：%s", getString(R.string.upload_speed), FileUtils
            .formatFileSizeDigits(speed, 1) + "/S"));
  }

  /**
   * Shows or hides the status bar and speed row by the type from NetworkUtils; with no bound
   * device (no yunbang) the whole status area is hidden.
   */
  private void updateNetworkStatus() {
    YunbangEntity yunbang = SessionManager.getInstance().getYunbang();
    if (yunbang == null) {
      statusLayout.setVisibility(View.GONE);
      return;
    }
    statusLayout.setVisibility(View.VISIBLE);
    int networkType = NetworkUtils.getNetworkType(homeActivity);
    // 4: wifi, 0: no network, 1/2/other: 2G/3G/4G
    if (networkType == 4) {
      speedLayout.setVisibility(View.VISIBLE);
      noNetworkView.setVisibility(View.GONE);
      speedText.setVisibility(View.VISIBLE);

      String wifiName = DeviceUtils.getWifiSsid();
      if (wifiName != null) {
        // The two anchored patterns strip one leading and one trailing double quote from the SSID
        // before it is shown.
        wifiName = wifiName.replaceFirst("^\"", "");
        wifiName = wifiName.replaceFirst("\"$", "");
      }
      // The wifi text is filled in but kept hidden, as in the mobile-network branch.
      wifiText.setVisibility(View.GONE);
      FileUtils.setTextSafe(wifiText, String.format("%s：%s", getString(R.string.current_wifi), wifiName));
      if ("netty".equals(SessionManager.getInstance().getConnectType(yunbang.mainsn))) {
        statusText.setText(R.string.fast_backup_info_1);
        isInnerNetwork = true;
      } else {
        isInnerNetwork = false;
        statusText.setText(R.string.fast_backup_info_5);
      }
    } else if (networkType == 0) {
      speedLayout.setVisibility(View.GONE);
      noNetworkView.setVisibility(View.VISIBLE);
    } else {
      speedLayout.setVisibility(View.VISIBLE);
      noNetworkView.setVisibility(View.GONE);
      String text;
      switch (networkType) {
        case 1:
          text = "2G";
          break;
        case 2:
          text = "3G";
          break;
        default:
          text = "4G";
          break;
      }
      FileUtils.setTextSafe(statusText, String.format(getString(R.string.fast_backup_info_4), text));
      wifiText.setVisibility(View.GONE);
      speedText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Handler what codes for the speed animation tick and the speed lookup; both are cleared with
   * removeMessages before being queued again, so at most one of each waits at a time.
   */
  public static final int REFRESH_SPEED_TEST_ANIM = 1361;
  public static final int REFRESH_SPEED = 1330;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  private void registerNetworkReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    homeActivity.registerReceiver(networkReceiver, filter);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    bindViews();
    loadCounts();
    //init click
    bindClickListeners();
    registerNetworkReceiver();
  }

  private void bindViews() {
    ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R
        .id.title_view));
    speedLayout = rootView.findViewById(R.id.home_ll_speed);
    speedText = (TextView) rootView.findViewById(R.id.home_tv_speed);
    statusText = (TextView) rootView.findViewById(R.id.home_tv_status);
    wifiText = (TextView) rootView.findViewById(R.id.home_tv_wifi);
    noNetworkView = rootView.findViewById(R.id.home_ll_no_network);
    statusLayout = (RelativeLayout) rootView.findViewById(R.id.home_rl_status);
    photoCountText = (TextView) rootView.findViewById(R.id.home_tv_count_photo);
    videoCountText = (TextView) rootView.findViewById(R.id.home_tv_count_video);
    wxCountText = (TextView) rootView.findViewById(R.id.home_tv_count_wx);
    cleanSizeText = (TextView) rootView.findViewById(R.id.home_tv_clean_size);
    cleanUnitText = (TextView) rootView.findViewById(R.id.home_tv_clean_unit);
    albumSizeText = (TextView) rootView.findViewById(R.id.home_tv_album_size);
    wxSizeText = (TextView) rootView.findViewById(R.id.home_tv_wx_size);
    cleanButton = (Button) rootView.findViewById(R.id.home_btn_clean);
    titleText = (TextView) rootView.findViewById(R.id.home_tv_title);
    shellCloudView = (ImageView) rootView.findViewById(R.id.home_iv_shellcloud);
    nameText = (TextView) rootView.findViewById(R.id.home_tv_name);
    redDotView = rootView.findViewById(R.id.home_view_red_dot);
  }

  /**
   * Resets the six count and size displays to zero via the handler, and in the background fetches
   * user 10086's details from the server when none are stored yet.
   */
  private void loadCounts() {
    //load customer service info
    ExecutorPools.getPool2().execute(new Runnable() {
      @Override
      public void run() {
        UserDetailBean userBean = ChatDao.getUserDetail(SessionManager.getInstance()
            .getUid(), 10086L);
        if (userBean == null) {
          requestUserInfo();
        }
      }
    });
    // arg1 2 to 7 with obj 0L clear the photo, video and wx counts, the clean total and both
    // releasable sizes; case 5 also disables the clean button.
    Message.obtain(speedHandler, 1376, 2, 0, 0L)
        .sendToTarget();
    Message.obtain(speedHandler, 1376, 3, 0, 0L)
        .sendToTarget();
    Message.obtain(speedHandler, 1376, 4, 0, 0L)
        .sendToTarget();

    Message.obtain(speedHandler, 1376, 5, 0, 0L)
        .sendToTarget();
    Message.obtain(speedHandler, 1376, 6, 0, 0L)
        .sendToTarget();
    Message.obtain(speedHandler, 1376, 7, 0, 0L)
        .sendToTarget();
  }

  /**
   * Routes every tile click to onClick; attaching notifyObserver here pairs with the detach in
   * onDestroy.
   */
  private void bindClickListeners() {
    rootView.findViewById(R.id.home_ll_backup_album).setOnClickListener(this);
    rootView.findViewById(R.id.home_ll_backup_wx).setOnClickListener(this);
    rootView.findViewById(R.id.home_ll_backup_file).setOnClickListener(this);
    rootView.findViewById(R.id.home_ll_create_share).setOnClickListener(this);
    rootView.findViewById(R.id.home_ll_clean_album).setOnClickListener(this);
    rootView.findViewById(R.id.home_ll_clean_wx).setOnClickListener(this);
    //title
    rootView.findViewById(R.id.home_title_rl_customer).setOnClickListener(this);
    rootView.findViewById(R.id.home_rl_task).setOnClickListener(this);
    cleanButton.setOnClickListener(this);
    NotifyObserver.getInstance().attach(notifyObserver);
  }

  /**
   * Each backup or clean tile first counts the devices bound to the current user on a cached-pool
   * thread; with none it opens NoDeviceActivity titled after the tile, otherwise the target
   * screen. The task list opens at once without that check.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.home_btn_clean:
        ExecutorPools.getCachedPool().execute(new Runnable() {
          @Override
          public void run() {
            //未绑定云帮时，不可以进行备份
            long myMeiid = SessionManager.getInstance().getUid();
            int count = BindYunbangManager.getInstance().countByMasterMeiid(myMeiid);
            if (count <= 0) {
              Bundle bundle = new Bundle();
              bundle.putString("title", getString(R.string.release_space));
              ActivityUtils.startActivityWithBundle(homeActivity, NoDeviceActivity.class, bundle, false);
              return;
            }
            ActivityUtils.startActivity(homeActivity, ReleaseActivity.class, false);
          }
        });
        break;
      case R.id.home_title_rl_customer://客服
        ActivityUtils.startActivity(homeActivity, CustomerTempActivity.class, false);
        break;
      case R.id.home_rl_task:
        Bundle bundle = new Bundle();
        // -1 is passed as the UploadPrior extra to TaskListActivity.
        bundle.putInt("UploadPrior", -1);
        ActivityUtils.startActivityWithBundle(homeActivity, TaskListActivity.class,
            bundle, false);
        break;
      case R.id.home_ll_backup_album:
        ExecutorPools.getCachedPool().execute(new Runnable() {
          @Override
          public void run() {
            long myMeiid = SessionManager.getInstance().getUid();
            int count = BindYunbangManager.getInstance().countByMasterMeiid(myMeiid);
            if (count <= 0) {
              Bundle bundle = new Bundle();
              bundle.putString("title", getString(R.string.backup_album));
              ActivityUtils.startActivityWithBundle(homeActivity, NoDeviceActivity.class, bundle, false);
              return;
            }
            ActivityUtils.startActivity(homeActivity, UploadPhotoActivity.class, false);
          }
        });
        break;
      case R.id.home_ll_backup_wx:
        ExecutorPools.getCachedPool().execute(new Runnable() {
          @Override
          public void run() {
            //未绑定云帮时，不可以进行备份
            long myMeiid = SessionManager.getInstance().getUid();
            int count = BindYunbangManager.getInstance().countByMasterMeiid(myMeiid);
            if (count <= 0) {
              Bundle bundle = new Bundle();
              bundle.putString("title", getString(R.string.backup_wx));
              ActivityUtils.startActivityWithBundle(homeActivity, NoDeviceActivity.class, bundle, false);
              return;
            }

            Bundle bundle = new Bundle();
            // WXActivity gets the current device and isUploadMode true; the clean-wx tile instead
            // opens ReleaseActivity with ReleaseMode 2.
            bundle.putParcelable("YunbangEntity", SessionManager.getInstance().getYunbang());
            bundle.putBoolean("isUploadMode", true);
            ActivityUtils.startActivityWithBundle(homeActivity, WXActivity.class, bundle, false);
          }
        });
        break;
      case R.id.home_ll_backup_file:
        ExecutorPools.getCachedPool().execute(new Runnable() {
          @Override
          public void run() {
            long myMeiid = SessionManager.getInstance().getUid();
            int count = BindYunbangManager.getInstance().countByMasterMeiid(myMeiid);
            if (count <= 0) {
              Bundle bundle = new Bundle();
              bundle.putString("title", getString(R.string.upload_file));
              ActivityUtils.startActivityWithBundle(homeActivity, NoDeviceActivity.class, bundle, false);
              return;
            }
            Bundle bundle = new Bundle();
            // queryMediaType 0 is passed to UploadFileActivity.
            bundle.putInt("queryMediaType", 0);
            ActivityUtils.startActivityWithBundle(homeActivity, UploadFileActivity.class, bundle, false);
          }
        });
        break;
      case R.id.home_ll_create_share:
        ExecutorPools.getCachedPool().execute(new Runnable() {
          @Override
          public void run() {
            //未绑定云帮时，不可以进行备份
            long myMeiid = SessionManager.getInstance().getUid();
            int count = BindYunbangManager.getInstance().countByMasterMeiid(myMeiid);
            if (count <= 0) {
              Bundle bundle = new Bundle();
              bundle.putString("title", getString(R.string.create_share_space));
              ActivityUtils.startActivityWithBundle(homeActivity, NoDeviceActivity.class, bundle, false);
              return;
            }
            ActivityUtils.startActivity(homeActivity, CreateShareSpaceActivity.class, false);
          }
        });
        break;
      case R.id.home_ll_clean_album:
        ExecutorPools.getCachedPool().execute(new Runnable() {
          @Override
          public void run() {
            long myMeiid = SessionManager.getInstance().getUid();
            int count = BindYunbangManager.getInstance().countByMasterMeiid(myMeiid);
            if (count <= 0) {
              Bundle bundle = new Bundle();
              bundle.putString("title", getString(R.string.clear_local_photo_video));
              ActivityUtils.startActivityWithBundle(homeActivity, NoDeviceActivity.class, bundle, false);
              return;
            }
            Bundle bundle = new Bundle();
            //相册
            bundle.putInt("ReleaseMode", 1);
            ActivityUtils.startActivityWithBundle(homeActivity, ReleaseActivity.class,
                bundle, false);
          }
        });
        break;
      case R.id.home_ll_clean_wx:
        ExecutorPools.getCachedPool().execute(new Runnable() {
          @Override
          public void run() {
            long myMeiid = SessionManager.getInstance().getUid();
            int count = BindYunbangManager.getInstance().countByMasterMeiid(myMeiid);
            if (count <= 0) {
              Bundle bundle = new Bundle();
              bundle.putString("title", getString(R.string.clear_local_wx_file));
              ActivityUtils.startActivityWithBundle(homeActivity, NoDeviceActivity.class, bundle, false);
              return;
            }

            Bundle bundle = new Bundle();
            //微信文件
            bundle.putInt("ReleaseMode", 2);
            ActivityUtils.startActivityWithBundle(homeActivity, ReleaseActivity.class,
                bundle, false);
          }
        });
        break;
    }
  }

  @Override
  public void onDestroy() {
    // Undoes onActivityCreated and bindClickListeners: the receiver and the observer would
    // otherwise keep calling into this fragment after it is gone.
    super.onDestroy();
    if (networkReceiver != null) {
      homeActivity.unregisterReceiver(networkReceiver);
    }
    NotifyObserver.getInstance().detach(notifyObserver);
  }

  @Override
  public void initImmersionBar() {
    ImmersionBar.with(getActivity()).statusBarDarkFont(true, 0.2f)
        .statusBarColor(R.color.white).init();
  }

  @Override
  public void onVisible() {
    super.onVisible();
    updateNetworkStatus();
    startStatsThread();
    loadLatestChat();
    speedHandler.sendEmptyMessage(REFRESH_SPEED);
  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_home;
  }

  @Override
  public boolean isBackHandled() {
    return false;
  }

  private void startStatsThread() {
    if (statsThread != null && statsThread.running) {
      return;
    }
    statsThread = new StatsThread();
    statsThread.start();
  }

  /**
   * Counts media and wx files in one pass each and streams partial results to the handler after
   * every page. mediaTotalSize is per thread and shared by both passes, so the clean total is the
   * album bytes plus the wx bytes.
   */
  private class StatsThread extends Thread {
    /**
     * Set at the start of run and cleared in finally, so an exception does not leave
     * startStatsThread blocked.
     */
    public boolean running;
    private long mediaTotalSize;

    @Override
    public void run() {
      try {
        running = true;
        countMedia();
        countFileCache();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        running = false;
      }
    }

    /**
     * 统计照片、视频数量和大小
     */
    private void countMedia() {
      // Local paths of uploaded files; a media file whose path is in this list counts toward the
      // releasable album size, and the rest count as pending photos or videos.
      List<String> fileids = UploadedHisDBManager.getInstance().getLocalPaths(0, 0);
      int photoNum = 0;
      int videoNum = 0;
      int mediaNum = 200;
      int offset = 0;
      long albumSize = 0;
      // Pages of 200 until a page comes back null or empty; a short page does not stop the loop.
      // For example 450 files give pages of 200, 200 and 50, then an empty page ends it.
      while (mediaNum > 0) {
        List<FileInfo> files = ChatDao.queryMediaFiles(4, offset, 200);
        if (files != null && files.size() > 0) {
          for (int i = 0; i < files.size(); i++) {
            FileInfo fileInfo = files.get(i);
            long size = fileInfo.filesize;
            fileInfo.isCheck = true;
            if (fileids != null && fileids.contains(fileInfo.localpath)) {
              fileInfo.isSuccess = true;
              mediaTotalSize += fileInfo.filesize;
              albumSize += fileInfo.filesize;
            } else {
              // 1: photo, 3: video
              switch (fileInfo.mediatype) {
                case 1:
                  photoNum++;
                  break;
                case 3:
                  videoNum++;
                  break;
              }
            }
          }
          mediaNum = files.size();
          offset += mediaNum;
          // Posting after every page makes the counters climb in steps; animateText animates each
          // rise.
          Message.obtain(speedHandler, 1376, 2, 0, photoNum).sendToTarget();
          Message.obtain(speedHandler, 1376, 3, 0, videoNum).sendToTarget();
          Message.obtain(speedHandler, 1376, 6, 0, albumSize).sendToTarget();
          Message.obtain(speedHandler, 1376, 5, 0, mediaTotalSize).sendToTarget();
        } else {
          mediaNum = 0;
        }
      }
    }

    /**
     * 统计文件缓存数量和大小
     */
    private void countFileCache() {
      // Uploaded file ids for the current user and main device; wx files are matched by fileid
      // here, not by local path as in countMedia.
      SessionManager sessionManager = SessionManager.getInstance();
      List<String> fileids = ChatDao.queryUploadedFileIds(sessionManager
          .getUid(), sessionManager.getMainSn(), 0, 0);
      int wxNum = 0;
      int fileNum = 200;
      int offset = 0;
      long wxSize = 0;
      while (fileNum > 0) {
        // Pages of 500, ended the same way as countMedia by a null or empty page.
        List<FileInfo> files = ChatDao.queryWxFiles(0, offset, 500);
        if (files != null && files.size() > 0) {
          for (int i = 0; i < files.size(); i++) {
            FileInfo fileInfo = files.get(i);
            long size = fileInfo.filesize;
            fileInfo.isCheck = true;
            if (fileids != null && fileids.contains(fileInfo.fileid)) {
              fileInfo.isSuccess = true;
              mediaTotalSize += fileInfo.filesize;
              wxSize += fileInfo.filesize;
            } else {
              wxNum++;
            }
          }
          fileNum = files.size();
          offset += fileNum;
          Message.obtain(speedHandler, 1376, 4, 0, wxNum).sendToTarget();
          Message.obtain(speedHandler, 1376, 7, 0, wxSize).sendToTarget();
          // mediaTotalSize already holds the album bytes from countMedia, so this total covers
          // both kinds.
          Message.obtain(speedHandler, 1376, 5, 0, mediaTotalSize).sendToTarget();
        } else {
          fileNum = 0;
        }
      }
    }
  }

  /**
   * POSTs (Volley method 1) a query for user 10086 to the default server; getParams fills meiid
   * when the request is sent, so it uses the uid current at that moment.
   */
  protected void requestUserInfo() {
    com.android.volley.RequestQueue queue = MyVolley.getRequestQueue();
    Cloud626Entity entity = new Cloud626Entity();
    entity.addQueryUser(10086L);
    GsonRequest<Cloud626Entity> request = new GsonRequest<Cloud626Entity>(1, ServerUrl
        .defaultUrl, Cloud626Entity.class,
        userInfoListener(),
        FileUtils.getErrorListener(homeActivity, false), entity) {
      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        entity.meiid = SessionManager.getInstance().getUid();
        return entity.getParams();
      }
    };
    queue.add(request);
  }

  /**
   * Stores the returned user list and a FRIEND chat target built from the first user, on pool2 so
   * database writes stay off the main thread; a null or empty list is ignored.
   */
  private Response.Listener<Cloud626Entity> userInfoListener() {
    return new Response.Listener<Cloud626Entity>() {

      @Override
      public void onResponse(final Cloud626Entity entity) {
        if (entity.userlist == null) {
          return;
        }

        if (entity.userlist.size() == 0) {
          return;
        }

        ExecutorPools.getPool2().execute(new Runnable() {
          @Override
          public void run() {
            UserDetailBean bean = entity.userlist.get(0);
            if (bean == null) {
              return;
            }
            ChatDao.saveUsers(entity.userlist);
            ChatDao.saveChatTarget(ChatTargetType.FRIEND, entity.meiid, bean.meiid + "", bean.faceurl, "", System.currentTimeMillis());
          }
        });

      }
    };
  }

  /**
   * Looks up the latest chat with user 10086 in the background and posts it as arg1 8, which shows
   * or hides the red dot.
   */
  private void loadLatestChat() {
    ExecutorPools.getPool2().execute(new Runnable() {
      @Override
      public void run() {
        ChatBean chatBean = ChatDao.getLatestChat(homeActivity,
            SessionManager.getInstance().getUid(), ChatTargetType.FRIEND,
            10086 + "");
        Message.obtain(speedHandler, 1376,
            8, 0, chatBean).sendToTarget();
      }
    });
  }

  /**
   * One speed test: writes a test file, queues it as a speed-measure upload and leaves the result
   * to message 1411.
   */
  private class SpeedTestThread extends Thread {

    /**
     * True from construction, not from run, so a refreshSpeed call between start and run already
     * sees a test in progress.
     */
    public boolean running = true;

    @Override
    public void run() {
      super.run();
      try {
        speedHandler.sendEmptyMessage(REFRESH_SPEED_TEST_ANIM);
        String mainSn = SessionManager.getInstance().getMainSn();
        File tmpFile = createTestFile();
        // Without a test file or main device sn, or while an earlier test is pending, it retries
        // through REFRESH_SPEED in 3 s instead of queueing a second upload.
        if (tmpFile == null || TextUtils.isEmpty(mainSn) || speedEntity != null) {
          speedHandler.sendEmptyMessageDelayed(REFRESH_SPEED, 3 * 1000);
          return;
        }
        speedEntity = new Entity3160();
        // The handler lets the result come back as message 1411, which reads the Entity3160 and
        // clears speedEntity.
        speedEntity.setHandler(speedHandler);
        speedEntity.setDeviceSn(mainSn);
        speedEntity.upload_kind = 30;
        speedEntity.upload_prior = 30;
        speedEntity.fileid = FileUtils.generateUuid();
        speedEntity.is4GTransmit = true;
        speedEntity.deviceid = DeviceUtils.getDeviceId();
        speedEntity.md5 = "md5";
        speedEntity.system_model = "system_model";
        speedEntity.localpath = tmpFile.getAbsolutePath();
        speedEntity.filesize = tmpFile.length();
        speedEntity.filename = tmpFile.getName();
        speedEntity.yunbang_sn = mainSn;
        speedEntity.mediaType = FileTypes.getFileType(speedEntity.getLocalPath());
        UploadManager.getInstance().addSpeedMeasure(speedEntity);
        Logger.debug("HomeFragment", "添加一个测速：" + mainSn);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        running = false;
      }
    }

    /**
     * Reuses the cached test file when it is already over 100 MiB; otherwise writes zero-filled 1
     * MiB blocks from the start of the file. The loop writes while total is at most 100 MiB, so it
     * writes 101 blocks, 105906176 bytes, which passes the reuse check next time. "rwd" makes each
     * write reach storage before it returns.
     */
    private File createTestFile() {
      File file = FileUtils2.getCacheFile(homeActivity, "test", "test.file");
      if (file.exists() && file.length() > 100 * 1024 * 1024) {
        return file;
      }
      RandomAccessFile randomAccessFile = null;
      try {
        //向文件写数据
        byte[] bytes = new byte[1 * 1024 * 1024];
        randomAccessFile = new RandomAccessFile(file, "rwd");
        long total = 0;
        int length = bytes.length;
        while (length > 0 && total <= 100 * 1024 * 1024) {
          randomAccessFile.write(bytes);
          length = bytes.length;
          total += length;
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        IoUtils.closeQuietly(randomAccessFile);
      }

      // On a write failure the partly written file is still returned, and the upload uses whatever
      // length it has.
      return file;
    }
  }

  /**
   * Counts a number up from the view's current value to the new one. It sets the text directly
   * when hidden, when the value does not rise, or when either text is not an integer. The duration
   * is the difference in ms: 40 to 290 takes 250 ms.
   */
  private void animateText(final TextView tv, String newText) {
    try {
      // The running animator is kept in the view's tag, so a newer value cancels the older
      // animation instead of the two fighting over the text.
      ValueAnimator valueAnimator = (ValueAnimator) tv.getTag(R.id.animator);
      if (valueAnimator != null) {
        valueAnimator.cancel();
      }
      if (!this.visible) { //不可见，直接设置text
        FileUtils.setTextSafe(tv, newText);
        return;
      }
      int oldValue = Integer.valueOf(tv.getText().toString());
      int newValue = Integer.valueOf(newText);
      if (newValue <= oldValue) { //不满足递增，直接设置text
        FileUtils.setTextSafe(tv, newText);
        return;
      }
      valueAnimator = ValueAnimator.ofInt(oldValue, newValue);
      valueAnimator.setDuration(newValue - oldValue);
      valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
          int value = (int) valueAnimator.getAnimatedValue();
          FileUtils.setTextIntSafe(tv, value);
        }
      });
      valueAnimator.start();
      tv.setTag(R.id.animator, valueAnimator);
    } catch (NumberFormatException exception) {
      exception.printStackTrace();
      FileUtils.setTextSafe(tv, newText);
    }
  }
}
