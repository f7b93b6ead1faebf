/*
 * Runs the app's main screen and keeps the device session alive around it. It hosts a pager of
 * fragments switched by a bottom radio group and an animated add-file menu that opens the upload
 * screens. A main-thread Handler acts as a scheduler: message 0 repeats the device login every 10
 * seconds until a successful reply, message 1349 re-queries the bound-device list every 30
 * minutes, and messages 1367, 1368 and 1376 bring results from worker threads back to the UI. A
 * broadcast receiver and a notify observer feed network, screen and badge events into that same
 * handler and view state, and both are released in onDestroy.
 */
package com.cydeza.meicloud.activity.home;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.upload.UploadFileActivity;
import com.cydeza.meicloud.activity.upload.UploadPhotoActivity;
import com.cydeza.meicloud.adapter.AddFileAdapter;
import com.cydeza.meicloud.adapter.HomePagerAdapter;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseAct;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.AddFileItemBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.NoticeBean;
import com.cydeza.meicloud.bean.NotifyBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.LocalFileDbManager;
import com.cydeza.meicloud.db.UploadedHisDBManager;
import com.cydeza.meicloud.db.UploadedListDb;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.DownloadManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.NotifyObserver;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.ProtocolManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.dialog.InfoDialog2;
import com.cydeza.meicloud.dialog.NoticeDialog;
import com.cydeza.meicloud.entity.LocalFile;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.imgload.ImageLoader;
import com.cydeza.meicloud.log.image.MediaUtils;
import com.cydeza.meicloud.task.InitThread;
import com.cydeza.meicloud.task.MediaScanTask;
import com.cydeza.meicloud.task.JoinGroupThread;
import com.cydeza.meicloud.task.WsConnectThread;
import com.cydeza.meicloud.task.WsMessageThread;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.CloudUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.protocol.bmodel.Entity1106;
import com.cydeza.meicloud.protocol.bmodel.Entity3101;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.meicloud.protocol.model.Cloud202Entity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.views.HomeRadioGroupView;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.popup.GroupDialog;
import com.cydeza.meicloud.widget.service.MbkServiceManager;
import com.cydeza.meicloud.widget.viewpager.BounceBackViewPager;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseTitleAct implements View.OnClickListener, AdapterView.OnItemClickListener,
        HomeRadioGroupView.OnCheckedChangeListener {

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always gives a gap over 2000 ms and shows the toast.
     */
    private long lastBackPressTime;

    /**
     * 首页fragment显示
     */
    private BounceBackViewPager homeViewPager;
    /**
     * Created in initData and used to map radio ids to pages and pages to fragments.
     */
    private HomePagerAdapter pagerAdapter;
    private HomeRadioGroupView radioGroup;
    /**
     * Created at the end of onCreate, then destroyed and set to null in onDestroy.
     */
    private MbkServiceManager serviceManager;

    /**
     * Static, so it is reachable without an instance, and it is reassigned whenever the layout is
     * inflated in initView.
     */
    public static RelativeLayout buttonBar;

    /**
     * All cases below run on the main thread, so worker code posts here before touching views or
     * showing dialogs.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // isRunning becomes false in onDestroy, and after that every queued or delayed message
            // is dropped here rather than removed one by one.
            if (!isRunning) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    // 发送登录云帮请求
                    removeMessages(0);
                    sendLoginRequest();
                    handler.sendEmptyMessageDelayed(0, 10 * 1000);
                }
                break;
                case 1:
                    MbkServiceManager.resSetUDP();
                    break;
                case 1349:
                    // 定时重新查询云帮列表
                    removeMessages(msg.what);
                    sendEmptyMessageDelayed(1349, 30 * 60 * 1000);
                    requestCloud103();
                    break;
                case 1367:
                    NoticeBean noticeBean1 = (NoticeBean) msg.obj;
                    if (noticeBean1 == null) return;
                    // Notices of any other notice_type are received but show nothing.
                    if (noticeBean1.notice_type == 0) {// 对话框显示
                        new NoticeDialog(context, noticeBean1).show();
                    }
                    break;
                case 1368:
                    String messages = (String) msg.obj;
                    if (TextUtils.isEmpty(messages)) return;
                    new InfoDialog2(context, false).showMessage(messages);
                    break;
                case 1376:
                    // arg1 selects which bottom tab gets its dot, and obj carries the boxed flag.
                    // The values come from initData's unread checks: 0 is chats, 1 is friend
                    // applications and 2 is changed groups.
                    switch (msg.arg1) {
                        case 0:// 消息
                            Boolean newMsg = (Boolean) msg.obj;
                            if (newMsg == null) return;
                            break;
                        case 1:// 联系人
                            Boolean newApply = (Boolean) msg.obj;
                            if (newApply == null) return;
                            radioGroup.setDotVisibleById(R.id.home_radio_view_c_friend, newApply);
                            break;
                        case 2:// 共享空间(group)
                            Boolean newNotify = (Boolean) msg.obj;
                            if (newNotify == null) return;
                            radioGroup.setDotVisibleById(R.id.home_radio_view_share_space, newNotify);
                            break;
                    }
                    break;
            }
        }
    };
    /**
     * Kept as an Activity reference so the anonymous handler, listeners and runnables can pass it
     * where a Context is needed.
     */
    private Activity context = this;
    private boolean isRunning = true;
    /**
     * Set true in onCreate and false in onDestroy, so it tracks whether this activity exists
     * rather than whether it is resumed.
     */
    public static boolean isForeground;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("HomeActivity", "oncreate");
        // Published before initView so that static readers see this instance from creation on.
        activityInstance = this;
        isForeground = true;
        // Order matters: initView looks up the pager and radio group, initData then attaches the
        // adapter to the pager, and bindListeners attaches listeners to those same views. Swapping
        // them would dereference null fields.
        initView();
        initData();
        bindListeners();
        registerNetworkReceiver();
        // Tags crash reports with the user id and the connected device serial so that reports can
        // be matched to a session.
        CrashReport.putUserData(context, "meiid", SessionManager.getInstance().getUid() + "");
        CrashReport.putUserData(context, "connectSn", SessionManager.getInstance().getMainSn());
        serviceManager = new MbkServiceManager(this);
    }

    private View manualUploadView;

    @Override
    public void initView() {
        this.setContentView(R.layout.activity_home);
        // The manual-upload overlay whose visibility decides, in onBackPressed, whether Back only
        // closes the menu.
        manualUploadView = findViewById(R.id.include_manual_upload);
        buttonBar = findViewById(R.id.home_buttonbar);
        homeViewPager = findViewById(R.id.home_viewpager);
        radioGroup = findViewById(R.id.home_radiogroup);
        initAddFileItems();
    }

    /**
     * The item order fixes the positions that onItemClick switches on: 0 is photos and videos, 1
     * is audio and 2 is all files.
     */
    private void initAddFileItems() {
        List<AddFileItemBean> items = new ArrayList<>();
        //手机照片（视频）
        AddFileItemBean item1 = createAddFileItem(R.drawable.addphoto_icon, getString(R.string.photo_and_video));
        items.add(item1);
        //音频
        AddFileItemBean item2 = createAddFileItem(R.drawable.addaudio_icon, getString(R.string.audio));
        items.add(item2);
        //所有
        AddFileItemBean item3 = createAddFileItem(R.drawable.addall_icon, getString(R.string.all));
        items.add(item3);
        GridView gridView = findViewById(R.id.include_add_gridview);
        gridView.setAdapter(new AddFileAdapter(context, items));
    }

    private AddFileItemBean createAddFileItem(int resId, String name) {
        AddFileItemBean item1 = new AddFileItemBean();
        item1.resId = resId;
        item1.name = name;
        return item1;
    }

    private void bindListeners() {
        findViewById(R.id.include_add_iv_cancel).setOnClickListener(this);
        GridView gridView = findViewById(R.id.include_add_gridview);
        gridView.setOnItemClickListener(this);
        //索引声明
        radioGroup.setOnCheckedChangeListener(this);
        //对应索引viewpager切换
        homeViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                radioGroup.setCheckedPosition(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // The observer is attached here and detached in onDestroy.
        NotifyObserver.getInstance().attach(notifyObserver);
    }

    @Override
    public void initData() {
        SessionManager.getInstance().setContext(context);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        // A limit of 5 keeps up to five pages on each side of the current one alive, so fragments
        // are not rebuilt when the tabs switch.
        homeViewPager.setOffscreenPageLimit(5);
        homeViewPager.setAdapter(pagerAdapter);
        homeViewPager.setScrollable(false);

        // Touching the singletons here creates them on the main thread before the background task
        // below starts using them.
        ImageLoader.getInstance();
        UploadManager.getInstance();
        MeiApp.getActivityStack().push(context);
        // ProtocolManager在数据库加载完成后初始化
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                // Cache size argument: 300 * 1024 * 1024 = 314,572,800 bytes, i.e. 300 MiB.
                ImageLoader.getInstance().init(R.color.m_eff3f6, 300 * 1024 * 1024);
                // Posts message 0, which starts the 10-second login retry loop from the main
                // thread.
                sendRefreshMessage();
                checkLocalFiles();
                UploadManager.getInstance().refreshUploadList();
                DownloadManager.getInstance().refreshDownloadList();

                ProtocolManager.getInstance();
                // Schedules the first periodic device-list re-query 30 minutes from now. Each
                // later one is chained by the 1349 case itself.
                handler.sendEmptyMessageDelayed(1349, 30 * 60 * 1000);

                // Queries albums only once per session. A share list that is already filled is
                // kept.
                if(SessionManager.getInstance().getShareList().size() == 0){
                    SessionManager.getInstance().setShareList(MediaUtils.queryAlbums(context));
                }

                long uid = SessionManager.getInstance().getUid();
                boolean hasUnreadMsg = ChatDao.hasUnreadChats(uid);
                // Message.obtain boxes the boolean into obj, and arg1 picks the tab for the 1376
                // case.
                Message.obtain(handler, 1376, 0, 0, hasUnreadMsg).sendToTarget();
                boolean hasNewApply = ChatDao.countUnreadNewFriends(uid) > 0;
                Message.obtain(handler, 1376, 1, 0, hasNewApply).sendToTarget();
                boolean hasNewNotify = ChatDao.hasNewChangeGroup(uid);
                Message.obtain(handler, 1376, 2, 0, hasNewNotify).sendToTarget();

            }
        });
        FileUtils.refreshNetwork();
        // The device list and notices are requested at once on the main thread. Volley delivers
        // their listeners back on the main thread.
        requestCloud103();
        requestCloud202();
        new InitThread(context).start();
        new MediaScanTask(context, SessionManager.getInstance().getUid()).start();

        WsMessageThread.getInstance();
        // Drops any existing websocket connection, so that the connection thread starts over for
        // this session.
        WsConnectThread.getInstance().disconnect();
    }

    /**
     * Repeats the session part of initData, without the periodic timer or the badge checks, so the
     * login loop, transfer lists and shared album list are rebuilt for the given device. It also
     * resets UDP and refreshes network state. The yunbang argument itself is not read.
     */
    public void onYunbangLoaded(YunbangEntity yunbang) {
        SessionManager.getInstance().setContext(context);
        sendRefreshMessage();
        UploadManager.getInstance().refreshUploadList();
        DownloadManager.getInstance().refreshDownloadList();
        ProtocolManager.getInstance();

        if (SessionManager.getInstance().getShareList().size() == 0) {
            SessionManager.getInstance().setShareList(MediaUtils.queryAlbums(context));
        }
        MbkServiceManager.resSetUDP();
        FileUtils.refreshNetwork();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
        switch (parent.getId()) {
            case R.id.include_add_gridview:
                // postion matches the order of the items built in initAddFileItems.
                switch (postion) {
                    case 0:
                        //照片
                        ActivityUtils.startActivity(context, UploadPhotoActivity.class, false);
                        break;
                    case 1:
                        //音频
                        Bundle bundleMedia = new Bundle();
                        // queryMediaType 2 is passed for audio and 0 for all files. The photo item
                        // opens a different screen and sends no bundle.
                        bundleMedia.putInt("queryMediaType", 2);
                        ActivityUtils.startActivity(context, UploadFileActivity.class, bundleMedia, false);
                        break;
                    case 2:
                        //所有
                        Bundle bundleAll = new Bundle();
                        bundleAll.putInt("queryMediaType", 0);
                        ActivityUtils.startActivity(context, UploadFileActivity.class, bundleAll, false);
                        break;
                }
                // Runs after any grid click, including positions with no case, so the menu always
                // closes.
                hideAddFileAnimation();
                break;

            default:
                break;
        }
    }

    /**
     * 显示添加文件菜单
     */
    public void showAddFileAnimation() {
        TextView titleView = findViewById(R.id.include_add_tv_title);
        String yunbangName = SessionManager.getInstance().getYunbangName();
        // The menu title names the current device through the add_activity_upload_cloudbar format
        // string.
        titleView.setText(String.format(getString(R.string.add_activity_upload_cloudbar), yunbangName));
        manualUploadView.setVisibility(View.VISIBLE);
        GridView gridview = findViewById(R.id.include_add_gridview);
        // Only items that are laid out have a child view, and getChildAt returns null otherwise,
        // so those positions are skipped.
        for (int i = 0; i < gridview.getCount(); i++) {
            View view = gridview.getChildAt(i);
            if (view != null) {
                // clearAnimation removes the fill-after scale animation left by
                // hideAddFileAnimation. Without it the item would keep being drawn at scale 0 even
                // while the animators grow it.
                view.clearAnimation();
                view.setScaleX(0);
                view.setScaleY(0);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(300);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(
                        view, "ScaleX", 0.0f, 1.0f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(
                        view, "ScaleY", 0.0f, 1.0f);
                set.playTogether(scaleX, scaleY);
                set.setTarget(view);
                long startOffset = 0;
                // Staggers the 300 ms pop-in: item 0 starts at once, item 1 after 50 ms and item 2
                // after 100 ms, so the last one is fully shown at 400 ms.
                switch (i) {
                    case 1:
                        startOffset = 50;
                        break;
                    case 2:
                        startOffset = 100;
                        break;
                    case 3:
                        startOffset = 150;
                        break;
                    default:
                        break;
                }
                set.setStartDelay(startOffset);
                set.start();
            }
        }

    }

    /**
     * 关闭添加文件选择菜单
     */
    private void hideAddFileAnimation() {
        GridView gridview = findViewById(R.id.include_add_gridview);
        for (int i = 0; i < gridview.getCount(); i++) {
            View view = gridview.getChildAt(i);
            ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(300);
            long startOffset = 0;
            // The stagger is the reverse of the one on show: item 2 starts shrinking at 50 ms,
            // item 1 at 100 ms and item 0 at 150 ms. Item 0 therefore ends last, at 150 + 300 =
            // 450 ms.
            switch (i) {
                case 0:
                    startOffset = 150;
                    break;
                case 1:
                    startOffset = 100;
                    break;
                case 2:
                    startOffset = 50;
                    break;
                default:
                    break;
            }
            // Only the item that finishes last hides the overlay. Hiding it earlier would cut off
            // the other items' shrink animations.
            if (i == 0) {
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        manualUploadView.setVisibility(View.GONE);
                    }
                });
            }
            // Keeps each item at scale 0 after its animation ends, so nothing reappears before the
            // overlay is gone.
            animation.setFillAfter(true);
            animation.setStartOffset(startOffset);
            view.startAnimation(animation);
        }

    }

    private void sendRefreshMessage() {
        // Sends message 0 now. Because that case removes pending 0 messages first, calling this
        // while a retry is queued does not double the loop.
        Message.obtain(handler, 0).sendToTarget();
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.network.prompt");
        filter.addAction(MbkConstants.ACTION_LOGIN_DEVICE);
        filter.addAction("com.cydeza.push");
        filter.addAction(MbkConstants.ACTION_LOCK_SCREEN);
        filter.addAction(MbkConstants.ACTION_RELEASE_SCREEN);
        filter.addAction(MbkConstants.ACTION_SKIP_FOLDER);
        filter.addAction(MbkConstants.ACTION_SEARCH_SKIP_FOLDER);
        filter.addAction(MbkConstants.ACTION_SEND_LOGIN_103_PROTOCOL);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Not exported, so app-defined actions reach it only from this app's own broadcasts, while
        // system actions such as SCREEN_OFF still arrive. onDestroy unregisters it.
        ContextCompat.registerReceiver(this, networkReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 处理网络变化、锁屏、登录设备等广播
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the network, lock, release, skip-folder, 103 and login-device actions and
            // SCREEN_OFF are registered, and the "com.cydeza.push" action has no branch here, so
            // it does nothing.
            if (action.equals("com.network.prompt")) {// 网络状态变化
                // When netType is 0, the received intent is re-sent as a login-state broadcast and
                // UDP and protocol state are reset at once. For any other value the UDP reset runs
                // 5 seconds later through message 1. Upload and download managers are told in both
                // cases.
                if (MbkServiceManager.netType == 0) {
                    intent.setAction("com.login.state");
                    sendBroadcast(intent);
                    SessionManager.getInstance().clearUdpEntities();
                    MbkServiceManager.resSetUDP();
                    ProtocolManager.getInstance().netChanged();
                } else {
                    handler.sendEmptyMessageDelayed(1, 5 * 1000);
                }
                UploadManager.getInstance().netChanged();
                DownloadManager.getInstance().netChanged();
            } else if (MbkConstants.ACTION_LOCK_SCREEN.equals(action)) {
                lockScreen();
            } else if (MbkConstants.ACTION_RELEASE_SCREEN.equals(action)) {
                releaseScreen();
            } else if (MbkConstants.ACTION_SKIP_FOLDER.equals(action) || MbkConstants.ACTION_SEARCH_SKIP_FOLDER.equals(action)) {
                // 不处理
            } else if (MbkConstants.ACTION_SEND_LOGIN_103_PROTOCOL.equals(action)) {
                // Re-queries the device list after 1 second. This goes through the 1349 case, so
                // the 30-minute cycle restarts from that point.
                handler.sendEmptyMessageDelayed(1349, 1 * 1000);
            } else if (MbkConstants.ACTION_LOGIN_DEVICE.equals(action)) {
                Intent intent2 = new Intent("com.login.state");
                sendBroadcast(intent2);
                // Starts the login loop immediately. It keeps repeating every 10 seconds until a
                // successful 1106 reply.
                handler.sendEmptyMessage(0);
            }else if(Intent.ACTION_SCREEN_OFF.equals(action)){
                // A flag only: the websocket thread is asked to reconnect on its own schedule, and
                // nothing is sent from here.
                WsConnectThread.getInstance().setForceReconnect(true);
            }
        }
    };

    /**
     * 登录结果
     */
    @Override
    public void responseSuccess(IEntity entity) {
        // The request dialog is hidden for every reply before dispatching on the subfunction code.
        // Only 1106 (login) and 3101 (HDMI) are handled.
        hideNetReqDialog();
        switch (entity.getSubfunction()) {
            case 1106:
                handleLoginResponse((Entity1106) entity);
                break;
            case 3101:
                handleHdmiResponse((Entity3101) entity);
                break;
            default:
                break;
        }
    }

    /**
     * 处理登录云帮结果
     */
    private void handleLoginResponse(Entity1106 response) {
        // The login-state broadcast goes out before the code is checked, so listeners hear about
        // failed replies too.
        Intent intent2 = new Intent("com.login.state");
        sendBroadcast(intent2);
        // On failure message 0 is left queued, so the handler retries the login 10 seconds after
        // the last attempt.
        if (response.getCode() != 0) {
            Logger.error("HomeActivity", "登录云帮失败：" + response.getCode());
            return;
        }
        // Only a successful login stops the retry loop. After that, transfers are resumed and the
        // HDMI state is fetched.
        handler.removeMessages(0);
        FileUtils.refreshNetwork();
        UploadManager.getInstance().triggerUpload();
        DownloadManager.getInstance().triggerDownload();
        // 获取HDMI信号源
        sendHdmiStateRequest();
    }

    /**
     * 处理HDMI
     */
    private void handleHdmiResponse(Entity3101 response) {
        if (response.getCode() != 0) {
            return;
        }
        // Stores hdmi_state in the session's count field. Replies with a non-zero code leave the
        // previous value in place.
        SessionManager.getInstance().count = response.hdmi_state;
    }

    @Override
    public void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        // A login timeout only broadcasts the state, since the pending message 0 already retries.
        // An HDMI timeout is resent at once, and this repeats for as long as timeouts keep coming.
        switch (entity.getSubfunction()) {
            case 1106:
                Intent intent2 = new Intent("com.login.state");
                sendBroadcast(intent2);
                break;
            case 3101:
                sendHdmiStateRequest();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseAct.isActive = true;
        MbkServiceManager.resSetUDP();
        String tag = SessionManager.getInstance().tag;
        // The tag is consumed once: the pager moves to page 1, the tag is cleared so that a later
        // resume does not rejoin, and the join runs off the main thread with handler passed along.
        if (tag != null) //启动应用后跳转群页面
        {
            homeViewPager.setCurrentItem(1);
            SessionManager.getInstance().tag = null;
            new JoinGroupThread(this, tag, handler).start();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("HomeActivity", "onNewIntent");
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isForeground = false;
        // Turning isRunning off makes the handler ignore any delayed 1349, 1 or 0 message still
        // queued. Only message 0 is also removed explicitly.
        isRunning = false;
        // Calling releaseScreen twice is harmless: the first call sets wakeLock to null, so the
        // second one does nothing.
        releaseScreen();
        BaseAct.isActive = false;
        SessionManager.getInstance().setUdpEntity(null);
        handler.removeMessages(0);
        unregisterReceiver(networkReceiver);
        NotifyObserver.getInstance().detach(notifyObserver);
        serviceManager.onDestroy();
        serviceManager = null;
        releaseScreen();
    }

    private PowerManager.WakeLock wakeLock;

    /**
     * Creates one partial wake lock and reuses it. A lock broadcast acquires it only when it is not
     * already held, while releaseScreen calls release once and drops the reference.
     */
    private void lockScreen(){
        if(wakeLock == null){
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"mytag:meicloud");
        }
        Logger.debug("HomeActivity","lockScreen");
        if(!wakeLock.isHeld()){
            wakeLock.acquire();
        }
    }

    /**
     * Nulling the field means the next lock broadcast builds a fresh wake lock in lockScreen.
     */
    private void releaseScreen(){
        if(wakeLock != null){
            Logger.debug("HomeActivity","releaseScreen");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Static reference to the latest created instance, set in onCreate.
     */
    public static Activity activityInstance;

    /**
     * fragment可以接收此事件
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the fragment on the current page, if any, before checking
        // resultCode 1288, which switches to page 1.
        if (currentPageFragment() != null) {
            currentPageFragment().onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == 1288) {
            homeViewPager.setCurrentItem(1);
        }
    }

    /**
     * Returns whatever the adapter holds for the current index, which can be null, so callers
     * check it first.
     */
    private BaseFragment currentPageFragment() {
        return pagerAdapter.getFragment(homeViewPager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        Logger.debug("HomeActivity", "onBackPressed");
        // 判断是否在手动上传页
        if (manualUploadView.getVisibility() == View.VISIBLE) {
            Logger.debug("HomeActivity", "隐藏手动上传页面");
            hideAddFileAnimation();
            return;
        }

        if (currentPageFragment() != null) {
            Logger.debug("HomeActivity", "交给下一级fragment");
            if (currentPageFragment().isBackHandled()) {
                return;
            }
        }
        // 退回到桌面
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Logger.debug("HomeActivity", "弹出吐司");
            showToast(getResources().getString(R.string.home_activity1));
            lastBackPressTime = System.currentTimeMillis();
        } else {
            Logger.debug("HomeActivity", "返回到桌面");
            //返回到桌面
            Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
            mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mHomeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(mHomeIntent);
        }

    }

    /**
     * 发送登录请求
     */
    public void sendLoginRequest() {
        // Every attempt first broadcasts the login state and then sends the 1106 entity for the
        // current main device serial. The reply or timeout comes back through responseSuccess or
        // responseTimeout under subfunction 1106.
        Intent intent2 = new Intent("com.login.state");
        sendBroadcast(intent2);
        Entity1106 entity = CloudUtils.buildEntity1106(mHandler,
                SessionManager.getInstance().getMainSn());
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * 发送查询HDMI信号源请求
     */
    public void sendHdmiStateRequest() {
        Entity3101 entity = new Entity3101();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.setHandler(mHandler);
        entity.setResType(1025);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * 查询云帮列表
     */
    protected void requestCloud103() {
        // Every field is set inside getParams rather than here, so the credentials come from the
        // session's user detail at the moment Volley builds the request body.
        RequestQueue mQueue = MyVolley.getRequestQueue();
        Cloud103Entity entity = new Cloud103Entity();
        GsonRequest<Cloud103Entity> request = new GsonRequest<Cloud103Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud103Entity.class, createCloud103Listener(),
                createCloud103ErrorListener(), entity) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                UserDetailBean userDetail = SessionManager.getInstance().getUserDetail();
                entity.setUserid(userDetail.userid);
                entity.setUsername(userDetail.username);
                entity.setPassword(userDetail.password);
                entity.setCurrpassword(userDetail.display_password);
                entity.setMeiid(userDetail.meiid);
                entity.setMobile(userDetail.mobile);
                entity.setEmail(userDetail.email);
                entity.setAccounttype(userDetail.accounttype);
                return entity.getParams();
            }

        };
        mQueue.add(request);
    }

    private Response.Listener<Cloud103Entity> createCloud103Listener() {
        return new Response.Listener<Cloud103Entity>() {
            @Override
            public void onResponse(Cloud103Entity response) {
                // Only code 0 is acted on: the session key is stored (requestCloud202 sends it)
                // and the device statuses are saved. Codes 997, 998 and all other codes change
                // nothing.
                switch (response.getCode()) {
                    case 0:
                        SessionManager.getInstance().setSessionKey(response.getSessionkey());
                        bindDevices(response);
                        break;
                    case 997:
                    case 998:
                        break;
                    default:
                        response.getCode();
                        break;
                }
            }
        };
    }

    private void bindDevices(final Cloud103Entity response) {
        // The database updates run on a new thread, one updateStatus per bound device keyed by
        // user id and main serial. A null or empty bind list does nothing.
        new Thread() {

            @Override
            public void run() {
                List<YunbangEntity> list = response.getBindlist();
                if (list == null || list.size() == 0) return;
                long uid = SessionManager.getInstance().getUid();
                for (YunbangEntity yunbang : list) {
                    BindYunbangManager.getInstance().updateStatus(uid, yunbang.mainsn, yunbang.yunbangstatus);
                }
            }
        }.start();

    }

    private Response.ErrorListener createCloud103ErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed query posts 1349 with no delay, so it is retried at once and the
                // 30-minute timer restarts from the retry.
                handler.sendEmptyMessage(1349);
            }
        };

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.include_add_iv_cancel:
                hideAddFileAnimation();
                break;
            default:
                break;
        }

    }

    /**
     * 检查本地文件相关表是否有无效记录
     */
    protected void checkLocalFiles() {
        // Runs on the pool thread started in initData. Each step drops database rows whose local
        // file is gone.
        cleanMissingLocalFiles();
        cleanMissingUploads();
        cleanMissingDownloads();
    }

    private void cleanMissingDownloads() {
        List<FileInfo> list = ChatDao.listFiles(0, 0);
        if (list == null || list.size() == 0) return;
        List<String> paths = null;
        for (int i = 0; i < list.size(); i++) {
            File file = new File(list.get(i).localpath);
            // Hidden files are treated like missing ones here and in cleanMissingUploads.
            // cleanMissingLocalFiles checks only existence.
            if (!file.exists() || file.isHidden()) {
                // The path list is created only when a first stale row is found, and nothing is
                // deleted when no row is stale.
                if (paths == null) {
                    paths = new ArrayList<>();
                }
                paths.add(list.get(i).localpath);
            }
        }
        if (paths == null || paths.size() <= 0) return;
        ChatDao.deleteFilesByLocalPaths(paths);
    }

    private void cleanMissingUploads() {
        List<FileInfo> list = ChatDao.queryLocalFilesByType(-1);
        if (list == null || list.size() == 0) return;
        List<String> paths = null;
        for (int i = 0; i < list.size(); i++) {
            File file = new File(list.get(i).localpath);
            if (!file.exists() || file.isHidden()) {
                if (paths == null) {
                    paths = new ArrayList<>();
                }
                paths.add(list.get(i).localpath);
            }
        }
        if (paths == null || paths.size() <= 0) return;
        ChatDao.deleteFilesByLocalPaths(paths);
    }

    private void cleanMissingLocalFiles() {
        List<LocalFile> list = LocalFileDbManager.getInstance().getAllLocalFiles();
        if (list == null || list.size() == 0) return;
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            File file = new File(list.get(i).local_path);
            if (!file.exists()) {
                paths.add(list.get(i).local_path);
            }
        }
        // The same missing paths are removed from three stores: the local file table, the upload
        // history and the uploaded list.
        if (paths.size() > 0) {
            LocalFileDbManager.getInstance().deleteByLocalPaths(paths);
            UploadedHisDBManager.getInstance().removeByLocalPaths(paths);
            UploadedListDb.getInstance().deleteByLocalPaths(paths);
        }
    }

    /**
     * 底部索引事件处理
     */
    @Override
    public void onCheckedChanged(HomeRadioGroupView group, int checkedId) {
        if (pagerAdapter != null) {
            // A result of -1 means the checked id has no page, and the pager then stays where it
            // is. false switches the page without a smooth scroll.
            int position = pagerAdapter.getPagerPosition(checkedId);
            if (position != -1) {
                homeViewPager.setCurrentItem(position, false);
            }
        }
    }

    /**
     * 查询公告
     */
    protected void requestCloud202() {
        RequestQueue mQueue = MyVolley.getRequestQueue();
        Cloud202Entity entity = new Cloud202Entity();
        GsonRequest<Cloud202Entity> request = new GsonRequest<Cloud202Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud202Entity.class, createCloud202Listener(),
                createCloud202ErrorListener(), entity) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sends the session key held at the time the params are built. On the first launch
                // this may be before the 103 reply has stored a new one.
                entity.meiid = SessionManager.getInstance().getUid();
                entity.sessionkey = SessionManager.getInstance().getSessionKey();
                return entity.getParams();
            }

        };
        mQueue.add(request);
    }

    private Response.Listener<Cloud202Entity> createCloud202Listener() {
        return new Response.Listener<Cloud202Entity>() {
            @Override
            public void onResponse(final Cloud202Entity entity) {
                // The notice check queries the database, so it moves to the pool thread. Each
                // notice that is not stopped is posted as 1367 back to the main thread.
                if (entity == null || context == null) return;
                if(entity.notice_list==null)return;
                ExecutorPools.getPool2().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception ends the loop, so notices after the failing one are not
                        // posted.
                        try {
                            for (NoticeBean noticeBean : entity.notice_list) {
                                if(ChatDao.isNoticeStopped(context,noticeBean.notice_id))continue;
                                Message.obtain(handler, 1367, noticeBean).sendToTarget();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    private Response.ErrorListener createCloud202ErrorListener() {
        return new Response.ErrorListener() {

            // Notice query errors are ignored, with no retry, unlike the device-list query.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

    }

    public void showGroupDialog(View.OnClickListener listener,GroupBean groupBean) {
        // The dialog gets this activity, the radio group view, the caller's click listener and the
        // group data.
        new GroupDialog(HomeActivity.this, radioGroup, listener,groupBean).show();
    }

    /**
     * 通知变化时更新底部红点
     */
    private Observer notifyObserver = new Observer() {
        @Override
        public void update(Object arg) {
            // Each type maps to one dot and is set to shown or hidden. Both the
            // HIDE_GROUP_SPACE_DOT and HIDE_SHARE_SPACE_DOT types hide the share-space dot, and
            // null or unlisted types change nothing.
            NotifyBean bean = (NotifyBean) arg;
            if(bean==null)return;
            switch (bean.type){
                case MbkConstants.NOTIFY_TYPE_SHOW_FRIEND_DOT:
                    radioGroup.setDotVisibleById(R.id.home_radio_view_c_friend, true);
                    break;
                case MbkConstants.NOTIFY_TYPE_HIDE_FRIEND_DOT:
                    radioGroup.setDotVisibleById(R.id.home_radio_view_c_friend, false);
                    break;
                case MbkConstants.NOTIFY_TYPE_HIDE_GROUP_SPACE_DOT:
                    radioGroup.setDotVisibleById(R.id.home_radio_view_share_space, false);
                    break;
                case MbkConstants.NOTIFY_TYPE_SHOW_SHARE_SPACE_DOT:
                    radioGroup.setDotVisibleById(R.id.home_radio_view_share_space, true);
                    break;
                case MbkConstants.NOTIFY_TYPE_HIDE_SHARE_SPACE_DOT:
                    radioGroup.setDotVisibleById(R.id.home_radio_view_share_space, false);
                    break;
            }
        }
    };


}
