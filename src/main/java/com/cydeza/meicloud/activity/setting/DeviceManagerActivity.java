/*
 * Manages one bound device, identified by the mainsn of the YunbangEntity passed in the launching
 * intent. A settings list is built on a single-thread executor and handed to uiHandler, which
 * swaps it into the ItemAdapter on the main thread. Device actions (storage listing, disk unmount,
 * device info, restart, factory restore, unbind) are sent as entities through ClientConnectFactory
 * with mHandler attached, and their replies return through responseSuccess or responseTimeout.
 * Password checks and score settings go out as Volley POSTs to ServerUrl.defaultUrl. Fields such
 * as mEntity3001, mEntity3101, the space totals and progressDialog carry state from a request to
 * its reply, and progressDialog.mode tells reply handlers and LoginStateReceiver which action is
 * pending.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.activity.integral.IntegralActivity;
import com.cydeza.meicloud.activity.splash.SplashActivity;
import com.cydeza.meicloud.adapter.ItemAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.DiskBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.AlbumDao;
import com.cydeza.meicloud.db.AlbumFileDao;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.DeviceCache;
import com.cydeza.meicloud.db.FavoriteDao;
import com.cydeza.meicloud.db.UploadListDBManager;
import com.cydeza.meicloud.db.UploadedHisDBManager;
import com.cydeza.meicloud.db.UploadedListDb;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.dialog.IntegralAgreementDialog;
import com.cydeza.meicloud.dialog.PasswordDialog;
import com.cydeza.meicloud.dialog.UnbindInfoDialog;
import com.cydeza.meicloud.dialog.UnmountMultiDiskDialog;
import com.cydeza.meicloud.dialog.WaitDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Base1101Entity;
import com.cydeza.meicloud.protocol.bmodel.Entity3001;
import com.cydeza.meicloud.protocol.bmodel.Entity3101;
import com.cydeza.meicloud.protocol.bmodel.Entity3102;
import com.cydeza.meicloud.protocol.bmodel.Entity3103;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.meicloud.protocol.model.Cloud137Entity;
import com.cydeza.meicloud.protocol.model.Cloud138Entity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.NetworkUtils;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.ValidateUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceManagerActivity extends BaseTitleAct implements View.OnClickListener, SwitchButton.OnCheckedChangeListener {

    /**
     * Same object as the activity, kept so anonymous listeners and dialogs can pass it without
     * qualifying this.
     */
    private Context context = this;
    private ListView listView;
    private ConfirmDialog confirmDialog;
    private PasswordDialog passwordDialog;
    private ItemAdapter adapter;
    /**
     * List currently shown by the adapter; null until the first refreshItems result reaches
     * uiHandler, which replaces it wholesale each time.
     */
    private List<ItemBean> data;
    private BroadcastReceiver loginReceiver;
    private static final String TAG = "DeviceManagerActivity";
    private String userId;
    /**
     * Request code for IntegralAgreementActivity; onActivityResult compares against this value to
     * pick out the agreement result.
     */
    private int requestCode = 1;
    private IntegralAgreementDialog integralAgreementDialog;
    /**
     * Device this screen manages; read from the intent, then replaced on each refreshItems run by
     * the database row for the same mainsn and current uid.
     */
    private YunbangEntity yunbangEntity;
    /**
     * Single-thread executor, so refreshItems runs and the preference writes queued by
     * cloud138Listener execute one after another in submission order.
     */
    private LazyExecutor taskRunner;
    /**
     * Wait dialog for a pending unmount (mode 8), restart (mode 9) or factory restore (mode 10);
     * reply handlers dismiss it only when its mode matches their action.
     */
    private WaitDialog progressDialog;
    private ArrayList<DiskBean> disklist;
    /**
     * Last successful device-info reply; its fields are forwarded to DeviceInfoActivity when
     * present.
     */
    private Entity3101 mEntity3101;
    /**
     * Last successful storage-list reply; its filelist drives the unmount choice and is trimmed
     * locally after each successful unmount.
     */
    private Entity3001 mEntity3001;
    /**
     * Set when the user tapped unmount before any storage list arrived, so the next successful
     * list reply opens the unmount choice; onResume clears it.
     */
    private boolean is_need_show_unmount;
    /**
     * Path of the only disk when exactly one is listed, held until the user confirms the type 8
     * dialog.
     */
    private String selected_diskpath;
    /**
     * Sums over all disks from the last device-info reply with a non-empty disk list; usedSpace is
     * total minus usable.
     */
    private long totalSpace;
    private long usableSpace;
    private long usedSpace;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentEntity();
        // Every request builder and refreshItems dereferences yunbangEntity.mainsn, so the screen
        // closes before any setup when the extra is missing or its mainsn is empty.
        if (yunbangEntity == null || TextUtils.isEmpty(yunbangEntity.mainsn)) {
            this.finish();
            return;
        }
        // initView must come first because initData binds the adapter to listView, and
        // bindListeners needs the adapter created in initData.
        initView();
        initData();
        bindListeners();
        registerLoginReceiver();
    }

    private void readIntentEntity() {
        yunbangEntity = getIntent().getParcelableExtra("YunbangEntity");
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_device_manager);
        initStatusBarDarkFont();
        FileUtils.setTextSafe((TextView) findViewById(R.id.tv_title), getString(R.string.cloud_device_manager));
        listView = (ListView) findViewById(R.id.device_manager_listview);
    }

    @Override
    public void initData() {
        taskRunner = ExecutorPools.getSinglePool();
        userId = SessionManager.getInstance().getUserId();
        // The adapter starts with data still null; the real list arrives later through uiHandler
        // after refreshItems.
        adapter = new ItemAdapter(context, data, this);
        listView.setAdapter(adapter);
        // Asks the server for this device's score switch state once per creation; a successful
        // reply updates preferences and rebuilds the list.
        fetchScoreStatus(yunbangEntity.mainsn);
    }

    private void registerLoginReceiver() {
        // Registered here and unregistered in onDestroy, so it reacts to com.login.state for the
        // whole lifetime of the activity, not only while resumed.
        loginReceiver = new LoginStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.login.state");
        registerReceiver(loginReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending request to show the unmount choice from an earlier visit is dropped; storage
        // list and device info are fetched again without a wait dialog and the list is rebuilt
        // from stored state.
        is_need_show_unmount = false;
        requestStorageList(false);
        requestDeviceInfo();
        refreshItems();
    }

    private void refreshItems() {
        // Built off the main thread because it reads the database and preferences; the result goes
        // to uiHandler so only the main thread touches the adapter.
        taskRunner.execute(new Runnable() {
            @Override
            public void run() {
                long currentUid = SessionManager.getInstance().getUid();
                // Reloads the stored row so the device name shown reflects the database, not only
                // the intent copy.
                yunbangEntity = BindYunbangManager.getInstance().queryBySn(currentUid, yunbangEntity.mainsn);
                // A local list, shadowing the field, so the list on screen is never mutated while
                // the new one is being built.
                List<ItemBean> data = new ArrayList<>();
                //设备管理
                data.add(ItemBean.getOccupiedItemBean());

                ItemBean bean = ItemBean.getNormalItemBean(R.id.name, getString(R.string.cloud_device_name), yunbangEntity.yunbangname);
                data.add(bean);
                bean = ItemBean.getNormalItemBean(R.id.info, getString(R.string.cloud_device_info), null);
                data.add(bean);
                // Shows used/total from the fields filled by onDeviceInfoResponse; before any disk
                // info arrives getStorageSpaceText gives null.
                bean = ItemBean.getNormalItemBean(R.id.space, getString(R.string.storage_space), getStorageSpaceText());
                data.add(bean);
                data.add(ItemBean.getOccupiedItemBean());

                //自动备份设置
                bean = ItemBean.getNormalItemBean(R.id.backup, getString(R.string.auto_backup_setting), null);
                data.add(bean);
                boolean isJustWifiBackup = PreferenceUtils.isJustWifiBackup(yunbangEntity.mainsn);
                bean = ItemBean.getToggleItemBean(R.id.just_wifi_backup, getString(R.string.wifi_environment_backup), isJustWifiBackup);
                data.add(bean);
                // The text under the Wi-Fi toggle follows its state: the close info when on, the
                // open info when off; drawn at size 12 with a 15 dp value converted to pixels.
                bean = ItemBean.getTextItemBean(R.id.just_wifi_backup_info,
                        isJustWifiBackup ? getString(R.string.wifi_network_backup_close_info) :
                                getString(R.string.wifi_network_backup_open_info),
                        12, R.color.c757575, DensityUtils.dpToPx(15.0F));
                data.add(bean);
                data.add(ItemBean.getOccupiedItemBean());

                // A stored flag of 1 shows the toggle on plus the entry to the score screen.
                // Otherwise the toggle appears, switched off, only when the stored
                // can-score-switch value is 1, so a device with neither value gets no score rows
                // at all.
                boolean open = PreferenceUtils.getHasBeenOpenIntegral(yunbangEntity.mainsn) == 1;
                if (open) {
                    //参与贝壳积分
                    bean = ItemBean.getToggleItemBean(R.id.integral_setting, getString(R.string.participation_shell_integral), open);
                    data.add(bean);
                    bean = ItemBean.getNormalItemBean(R.id.integral, getString(R.string.my_shell_integral), null);
                    data.add(bean);
                } else {
                    if (PreferenceUtils.getCanScoreSwitch(yunbangEntity.mainsn) == 1) {  //如果可以设置开关的>则显示
                        bean = ItemBean.getToggleItemBean(R.id.integral_setting,
                                getString(R.string.participation_shell_integral), open);
                        data.add(bean);
                    }
                }
                data.add(ItemBean.getOccupiedItemBean());

                bean = ItemBean.getNormalItemBean(R.id.unmount_disk, getString(R.string.security_popup_disk), null);
                data.add(bean);
                bean = ItemBean.getNormalItemBean(R.id.restart, getString(R.string.restart_device), null);
                data.add(bean);
                bean = ItemBean.getNormalItemBean(R.id.restore_leave_factory_setting, getString(R.string.restore_leave_factory_setting), null);
                data.add(bean);
                bean = ItemBean.getBtnItemBean(R.id.relieve_bind, getString(R.string.binding_exitbind),
                        -1, DensityUtils.dpToPx(49.0F),
                        R.drawable.selector_white_bkg, 15, R.color.c_222222);
                data.add(bean);

                // 1281 is the only what value uiHandler handles; the finished list travels as
                // msg.obj.
                Message message = Message.obtain(uiHandler, 1281, data);
                message.sendToTarget();
                Logger.debug("DeviceManagerActivity", "刷新完成");
            }
        });

    }

    /**
     * Posts a Cloud138Entity with uid, device serial and session key; getParams is overridden so
     * Volley sends the entity's own parameter map as the form body.
     */
    private void fetchScoreStatus(String yunbangsn) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud138Entity entity = new Cloud138Entity();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.yunbangsn = yunbangsn;
        entity.sessionkey = SessionManager.getInstance().getSessionKey();
        Request request = new GsonRequest<Cloud138Entity>(Request.Method.POST, ServerUrl.defaultUrl,
                Cloud138Entity.class, cloud138Listener(),
                FileUtils.getErrorListener(context, false), entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return entity.getParams();
            }
        };
        requestQueue.add(request);
    }

    private Response.Listener<Cloud138Entity> cloud138Listener() {
        return new Response.Listener<Cloud138Entity>() {
            @Override
            public void onResponse(final Cloud138Entity response) {
                // Only code 0 is acted on; other codes and network errors leave the stored flags
                // and the list unchanged.
                if (response.code == 0) {
                    // The preference writes run on taskRunner, and the refreshItems they trigger
                    // is queued behind them on the same single thread, so the rebuild reads the
                    // new values.
                    taskRunner.execute(new Runnable() {
                        @Override
                        public void run() {
                            PreferenceUtils.setHasBeenOpenIntegral(yunbangEntity.mainsn, response.score_flag);
                            PreferenceUtils.setCanScoreSwitch(yunbangEntity.mainsn, response.can_score_switch);
                            refreshItems();
                        }
                    });
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null only when onCreate returned early, in which case it was never
        // registered.
        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver);
        }
    }

    private void bindListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        adapter.setSbtnCheckedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.item_btn_rl_root:
                // List rows carry their item id as a tag under R.id.id; an id of 0 marks a row
                // with no action.
                int id = (int) v.getTag(R.id.id);
                if (id == 0) {
                    return;
                }
                handleItemClick(id);
                break;
            case R.id.dialog_input_password_tv_confirm:
                if (passwordDialog == null) {
                    return;
                }
                String password = passwordDialog.getPassword();
                // Accepts 6 to 32 characters inclusive; for example a 5-character password shows
                // the tip and sends nothing.
                if (TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 32) {
                    showToast(getResources().getString(R.string.register_tip6));
                    return;
                }
                verifyPassword(password);
                break;
            case R.id.dialog_unbind_info_tv_confirm:
                // After the unbind notice, accounts of type 2 or 3 skip the prompt and are
                // verified with the stored display password; other types get the password dialog
                // in mode 2.
                UserDetailBean detailBean = SessionManager.getInstance().getUserDetail();
                int mode = ValidateUtil.getAccountType(detailBean.userid);
                passwordDialog = new PasswordDialog(context, this, 2);
                if (mode == 2 || mode == 3) {
                    // The dialog is created but not shown on this path; setPassword right after
                    // still runs before Volley can deliver the reply on the main thread, so
                    // cloud103Listener reads this password from the dialog for the unbind call.
                    verifyPassword(detailBean.display_password);
                    passwordDialog.setPassword(detailBean.display_password);
                    break;
                } else {
                    passwordDialog.show();
                    return;
                }
            case R.id.dialog_integral_agreement_tv_agreement:
                ActivityUtils.startActivityForResult(DeviceManagerActivity.this,
                        IntegralAgreementActivity.class, requestCode, false);
                break;
            case R.id.dialog_integral_agreement_btn_disagree:
                onAgreePolicyDisagree();
                break;
            case R.id.dialog_integral_agreement_btn_consent:
                onAgreePolicyConsent();
                break;
            case R.id.dialog_confirm_tv_confirm:
                if (confirmDialog == null) {
                    return;
                }
                // The ConfirmDialog type selects the action: 8 unmounts selected_diskpath, 9
                // restarts with command 1 and the session password, 10 restores with command 3 and
                // an empty password. Each shows a WaitDialog whose mode matches the type so the
                // reply handler can close it.
                switch (confirmDialog.getType()) {
                    case 8:   //单个磁盘的卸载
                        progressDialog = new WaitDialog(context, getString(R.string.disk_unmounting));
                        progressDialog.mode = 8;
                        progressDialog.show();
                        requestUnmount(false, false, selected_diskpath);
                        break;
                    case 9: //重启
                        progressDialog = new WaitDialog(context, getString(R.string.restart_cloudbar_ing));
                        progressDialog.mode = 9;
                        progressDialog.show();
                        sendControlCommand(1, SessionManager.getInstance().getPassword());
                        break;
                    case 10: //恢复出厂设置
                        progressDialog = new WaitDialog(context, getString(R.string.restore_cloudbar_ing));
                        progressDialog.mode = 10;
                        progressDialog.show();
                        sendControlCommand(3, "");
                        break;
                }
                break;
            case R.id.dialog_unmount_multi_disk_rl_unmountall:  //卸载所有磁盘
                // Unmount all sends select_all true with no path; the successful reply empties the
                // whole cached list.
                progressDialog = new WaitDialog(context, getString(R.string.disk_unmounting));
                progressDialog.mode = 8;
                progressDialog.show();
                requestUnmount(true, false, null);
                break;
            case R.id.include_unmount_option_rl_root:
                // Each option in the multi-disk dialog carries its FileInfo as the view tag; only
                // that disk's path is sent.
                FileInfo fileInfo = (FileInfo) v.getTag();
                progressDialog = new WaitDialog(context, getString(R.string.disk_unmounting));
                progressDialog.mode = 8;
                progressDialog.show();
                requestUnmount(false, false, fileInfo.filepath);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the agreement screen's result is handled; a null intent, as when the user backs
        // out, leaves the dialog and toggle as they are.
        if (requestCode == this.requestCode) {
            if (data == null) {
                return;
            }
            // A missing is_consent extra counts as disagreement.
            boolean is_consent = data.getBooleanExtra("is_consent", false);
            if (is_consent) {
                onAgreePolicyConsent();
            } else {
                onAgreePolicyDisagree();
            }
        }
    }

    private void handleItemClick(int id) {
        switch (id) {
            case R.id.name:  //设备名称
                Bundle bundle = new Bundle();
                bundle.putInt("mode", 0);
                bundle.putParcelable("YunbangEntity", yunbangEntity);
                ActivityUtils.startActivity(DeviceManagerActivity.this,
                        AlterNameActivity.class, bundle, false);
                break;
            case R.id.info: //设备信息
                bundle = new Bundle();
                // Device details are forwarded only once a device-info reply has arrived;
                // otherwise DeviceInfoActivity receives just the YunbangEntity.
                if (mEntity3101 != null) {
                    bundle.putString("device_name", mEntity3101.device_name);
                    bundle.putString("mainsn", mEntity3101.mainsn);
                    bundle.putString("model", mEntity3101.model);
                    bundle.putString("version_name", mEntity3101.version_name);
                    bundle.putString("lan_ip", mEntity3101.lan_ip);
                }
                bundle.putParcelable("YunbangEntity", yunbangEntity);
                ActivityUtils.startActivity(DeviceManagerActivity.this,
                        DeviceInfoActivity.class, bundle, false);
                break;
            case R.id.space:
                bundle = new Bundle();
                // disklist stays null until onDeviceInfoResponse has stored an ArrayList.
                bundle.putParcelableArrayList("disklist", disklist);
                bundle.putBoolean("isSupportAlterName", false);
                bundle.putParcelable("YunbangEntity", yunbangEntity);
                ActivityUtils.startActivity(DeviceManagerActivity.this,
                        StorageSpaceActivity.class, bundle, false);
                break;
            case R.id.backup:  //自动备份
                bundle = new Bundle();
                bundle.putParcelable("YunbangEntity", yunbangEntity);
                ActivityUtils.startActivity(DeviceManagerActivity.this,
                        AutoBackupActivity.class, bundle, false);
                break;
            case R.id.integral:
                ActivityUtils.startActivity(DeviceManagerActivity.this, IntegralActivity.class, false);
                break;
            case R.id.restore_leave_factory_setting:
                // Factory restore from the list goes through password dialog mode 1;
                // cloud103Listener sends command 3 only after the server accepts the password.
                passwordDialog = new PasswordDialog(context, this, 1);
                passwordDialog.show();
                break;
            case R.id.restart: //重启
                confirmDialog = new ConfirmDialog(context, 9, this);
                confirmDialog.show();
                break;
            case R.id.relieve_bind: //解除绑定
                new UnbindInfoDialog(context, this).show();
                break;
            case R.id.unmount_disk://卸载磁盘
                // With no storage list cached yet, the flag is set and a list request with the
                // wait dialog is sent; onStorageListResponse then opens the choice. If that reply
                // carries an error code, the flag stays set until onResume.
                if (mEntity3001 == null) {
                    is_need_show_unmount = true;
                    showNetReqDialog();
                    requestStorageList(true);
                    return;
                }
                showUnmountChoice();
                break;
        }

    }

    /**
     * Checks the account password with the server; the fields are filled inside getParams, which
     * Volley calls when it builds the body, with the password encoded by PasswordEncoder and the
     * account type derived from userId.
     */
    private void verifyPassword(String password) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud103Entity entity = new Cloud103Entity();
        Request request = new GsonRequest<Cloud103Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud103Entity.class, cloud103Listener(),
                cloud103ErrorListener(), entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                entity.setUserid(userId);
                entity.setPassword(PasswordEncoder.encode(password));
                int accountType = ValidateUtil.getAccountType(userId);
                entity.setAccounttype(accountType);
                return entity.getParams();
            }
        };
        requestQueue.add(request);
    }

    private Response.Listener<Cloud103Entity> cloud103Listener() {
        return new Response.Listener<Cloud103Entity>() {
            @Override
            public void onResponse(Cloud103Entity response) {
                // Acts only while a passwordDialog exists, since its mode picks the follow-up
                // action and its text supplies the password.
                if (passwordDialog == null) {
                    return;
                }
                // 3001 marks a rejected password: the error text is set on the dialog, which stays
                // open for another try.
                if (response.getCode() == 3001) {
                    if (passwordDialog != null) {
                        passwordDialog.setErrorText(getString(R.string.passerror));
                    }
                    ToastUtil.showResId(context, R.string.passerror);
                    return;
                }
                // Any other non-zero code shows code--message and leaves the dialog open.
                if (response.getCode() != 0) {
                    ToastUtil.showText(context, response.getCode() + "--" + response.getMessage());
                    return;
                }

                passwordDialog.dismiss();
                // The reply's session key replaces the stored one before the follow-up request is
                // sent.
                SessionManager.getInstance().setSessionKey(response.getSessionkey());
                switch (passwordDialog.mode) {
                    case 1:
                        // Mode 1 is factory restore: command 3 is sent with the encoded password.
                        sendControlCommand(3, PasswordEncoder.encode(passwordDialog.getPassword()));
                        break;
                    case 2:
                        if (passwordDialog == null) {
                            return;
                        }
                        // Mode 2 is unbind; the raw password is passed because sendUnbindRequest
                        // encodes it itself.
                        sendUnbindRequest(passwordDialog.getPassword());
                        break;
                }
            }
        };
    }

    /**
     * Sends the unbind entity for this device with the encoded password; the show-dialog flag
     * makes responseSuccess or responseTimeout hide the wait dialog opened here.
     */
    public void sendUnbindRequest(String password) {
        showNetReqDialog();
        Base1101Entity entity = new Base1101Entity();
        entity.setShowNetReqDialog(true);
        entity.setMeiid(SessionManager.getInstance().getUid());
        entity.setPassword(PasswordEncoder.encode(password));
        entity.setHandler(mHandler);
        entity.setDeviceSn(yunbangEntity.mainsn);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    private Response.ErrorListener cloud103ErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure of the password check shows a fixed message; the password
                // dialog stays as it was.
                showToast(getResources().getString(R.string.binding_activity2));
            }
        };
    }

    /**
     * Chooses the unmount flow by disk count: none gives a toast, one asks to confirm that disk
     * through ConfirmDialog type 8, more than one opens UnmountMultiDiskDialog with the whole
     * list.
     */
    private void showUnmountChoice() {
        int originNum = mEntity3001.filelist == null ? 0 : mEntity3001.filelist.size();
        if (originNum == 0) {
            ToastUtil.showResId(context, R.string.current_not_disk);
            return;
        }

        if (originNum == 1) {
            selected_diskpath = mEntity3001.filelist.get(0).filepath;
            confirmDialog = new ConfirmDialog(context, 8, this);
            confirmDialog.show();
        } else {
            new UnmountMultiDiskDialog(context, this, mEntity3001.filelist).show();
        }
    }


    @Override
    public void responseSuccess(IEntity entity) {
        // The wait dialog is hidden only for entities that asked for it, such as storage lists
        // requested from the unmount row and unbind requests.
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        // Dispatch is by entity class; replies of any other class are ignored after the dialog
        // check.
        if (entity instanceof Entity3001) {
            onStorageListResponse((Entity3001) entity);// 3001回复
        } else if (entity instanceof Entity3101) {
            onDeviceInfoResponse((Entity3101) entity); //3101回复
        } else if (entity instanceof Entity3102) {
            onUnmountResponse((Entity3102) entity);//3102回复
        } else if (entity instanceof Entity3103) {
            onControlResponse((Entity3103) entity); // 3103回复
        } else if (entity instanceof Base1101Entity) {//解绑
            onUnbindResponse((Base1101Entity) entity);
        }
    }

    @Override
    protected void responseTimeout(IEntity entity) {
        super.responseTimeout(entity);
        if (entity.isShowNetReqDialog()) {
            hideNetReqDialog();
        }
        // Entities reporting status 8 are handled by subfunction: 3001 is resent, 3102 is taken as
        // a successful unmount, and anything else shows a timeout tip. Entities without that
        // status are always resent.
        if (entity.containStatus(8)) {
            int subFun = entity.getSubfunction();
            switch (subFun) {
                case 3001:
                    DownloadHelper.resendEntity(entity);
                    break;
                case 3102:
                    Entity3102 e = (Entity3102) entity;
                    // Forcing code 0 routes a timed-out unmount through the success path, so the
                    // wait dialog closes, the cached list is trimmed and the storage list is
                    // fetched again.
                    e.code = 0;
                    onUnmountResponse(e);
                    break;
                default:
                    DownloadHelper.showTimeoutTip(context, entity);
                    break;
            }
        } else {
            DownloadHelper.resendEntity(entity);
        }
    }


    private void onUnbindResponse(Base1101Entity entity) {
        // A non-zero code shows the mapped error and keeps all local state.
        if (entity.getCode() != 0) {
            ToastUtil.showText(context, FileUtils.getErrorMessage(context, entity.getCode()));
            return;
        }
        showToast(getResources().getString(R.string.binding_activity3));
        onUnbindSuccess();
    }

    /**
     * Removes what is stored for this account and device, stops uploads, then starts the splash
     * screen and finishes HomeActivity.
     */
    private void onUnbindSuccess() {
        // uid and mainsn are read into locals first because clearSession below wipes the session
        // they come from.
        String mainsn = SessionManager.getInstance().getMainSn();
        long uid = SessionManager.getInstance().getUid();
        //清除自动上传
        AppPreferences.getInstance(context).
                remove("key_is_init_upload_setting_success_prefix" + uid + mainsn);
        //清除自动备份设置
        ChatDao.deleteConfig(uid, MbkConstants.getKeyJustWifiBackup(yunbangEntity.mainsn));
        ChatDao.deleteConfig(uid, MbkConstants.getKeyOpenedAlbumBackup(yunbangEntity.mainsn));
        SessionManager.getInstance().setUdpEntity(null);
        // The device row is deleted before queryFirstSn so the new default is chosen among the
        // remaining devices.
        BindYunbangManager.getInstance().deleteByMeiidAndSn(uid, mainsn);
        //更新默认绑定的云棒
        PreferenceUtils.setDefaultEnterSpaceDevice(uid,
                BindYunbangManager.getInstance().queryFirstSn(uid));
        FavoriteDao.getInstance().deleteAllForUser();
        AlbumDao.getInstance().deleteAllAlbums();
        AlbumFileDao.getInstance().deleteAllAlbumFiles();
        DeviceCache.getInstance().deleteByYunbangSn(yunbangEntity.mainsn);
        UploadListDBManager.getInstance().clearCurrentUser();
        UploadedHisDBManager.getInstance().clearCurrentUser();
        // Reads uid and main serial from the session again, so this call must stay before
        // clearSession.
        UploadedListDb.getInstance().deleteByMeiidAndSn(
                SessionManager.getInstance().getUid(), SessionManager.getInstance().getMainSn());
        SessionManager.getInstance().clearSession();
        SessionManager.getInstance().setDeviceOffline(mainsn);

        //停止上传
        UploadManager.getInstance().clearAllUpload(-1);
        //跳转到登录页面
        ActivityUtils.startActivity(DeviceManagerActivity.this, SplashActivity.class, true);
        finishActivity(HomeActivity.class);
    }

    /**
     * Handles replies to restart (command 1) and factory restore (command 3).
     */
    private void onControlResponse(Entity3103 entity) {
        if (entity.getCode() != 0) {
            String result = FileUtils.getErrorMessage(context, entity.getCode());
            // When no message is mapped for the code, code-message from the reply is shown
            // instead.
            if (result == null) {
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(context, result);
            }
            // Only a restart or restore wait dialog is closed on error; an unmount dialog is left
            // alone.
            if (progressDialog != null) {
                switch (progressDialog.mode) {
                    case 9:
                    case 10:
                        progressDialog.dismiss();
                        break;

                }
            }
            return;
        }
        switch (entity.operate_cmd) {
            case 1:
                // After a successful restart the device is marked offline and ACTION_LOGIN_DEVICE
                // is broadcast 5000 ms later. The wait dialog stays open; LoginStateReceiver
                // closes it once com.login.state arrives while the device is online.
                SessionManager.getInstance().setDeviceOffline(SessionManager.getInstance().getMainSn());
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(new Intent(MbkConstants.ACTION_LOGIN_DEVICE));
                    }
                }, 5000);
                break;
            case 3:
                // A successful restore is handled like an unbind: local data for the device is
                // cleared and the app returns to the splash screen.
                showToast(getResources().getString(R.string.restore_cloudbar_success));
                onUnbindSuccess();
                break;
        }
    }

    private void onUnmountResponse(Entity3102 entity) {
        // Only an unmount wait dialog (mode 8) is closed here, on both success and failure.
        if (progressDialog != null) {
            if (progressDialog.mode == 8) {
                progressDialog.dismiss();
            }
        }
        if (entity.getCode() != 0) {
            String result = FileUtils.getErrorMessage(context, entity.getCode());
            if (result == null) {
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            } else {
                ToastUtil.showText(context, result);
            }
            return;
        }
        // A reply for a mount request ends here without a toast or list change.
        if (entity.is_mount) {
            return;
        }
        ToastUtil.showResId(context, R.string.disk_unmount_success);
        // The cached list is emptied or trimmed at once so another tap on the unmount row works
        // from the new state, then a fresh list is requested. For example with paths A and B
        // cached and storage_path B, only A remains.
        if (entity.select_all) {
            if (mEntity3001 != null) {
                mEntity3001.filelist = null;
            }
        } else {
            if (mEntity3001 != null && mEntity3001.filelist != null) {
                Iterator<FileInfo> iterator = mEntity3001.filelist.iterator();
                FileInfo bean;
                while (iterator.hasNext()) {
                    bean = iterator.next();
                    // Paths are compared with equals; entries with a null path are never removed.
                    if (bean.filepath != null && bean.filepath.equals(entity.storage_path)) {
                        iterator.remove();
                    }
                }
            }
        }

        requestStorageList(false);
    }

    private void onStorageListResponse(Entity3001 entity) {
        // A failed reply keeps the previous cached list.
        if (entity.getCode() != 0) {
            return;
        }
        mEntity3001 = entity;
        // The flag is cleared before showing so a later list refresh does not reopen the choice.
        if (is_need_show_unmount) {
            is_need_show_unmount = false;
            showUnmountChoice();
        }
    }

    private void onDeviceInfoResponse(Entity3101 entity) {
        if (entity.getCode() != 0) {
            return;
        }
        mEntity3101 = entity;
        // With no disks the totals keep their last values and the list is not rebuilt.
        if (entity.disklist == null || entity.disklist.size() == 0) {
            return;
        }

        // Totals are recomputed from zero on each reply. For example disks with 100 and 200 total
        // and 40 and 60 usable give totalSpace 300, usableSpace 100 and usedSpace 200.
        totalSpace = 0;
        usableSpace = 0;
        for (DiskBean bean : entity.disklist) {
            totalSpace = totalSpace + bean.totalSpace;
            usableSpace = usableSpace + bean.usableSpace;
        }
        usedSpace = totalSpace - usableSpace;
        // Only an ArrayList is kept, because handleItemClick passes it with
        // putParcelableArrayList; other list types leave the previous disklist.
        if (entity.disklist instanceof ArrayList) {
            disklist = (ArrayList<DiskBean>) entity.disklist;
        }
        refreshItems();
    }

    /**
     * Returns null while totalSpace is 0, so the space row gets no value text until disk info
     * arrives.
     */
    private String getStorageSpaceText() {
        if (totalSpace == 0) {
            return null;
        } else {
            // This is shown as used/total, each size formatted by FileUtils.formatFileSizeDigits with
            // argument 1.
            return String.format("%s/%s",
                    FileUtils.formatFileSizeDigits(usedSpace, 1),
                    FileUtils.formatFileSizeDigits(totalSpace, 1));
        }
    }


    /**
     * Every call builds the same storage query for this device; only isNeedShowBar differs, and it
     * decides whether the reply or timeout hides the wait dialog.
     */
    public void requestStorageList(boolean isNeedShowBar) {
        Entity3001 entity = new Entity3001();
        entity.setShowNetReqDialog(isNeedShowBar);
        entity.meiid = SessionManager.getInstance().getUid();
        entity.offset = 0;
        entity.querynums = 10;
        entity.folder_path = "0";
        entity.order_kind = 3;                  //排序方式
        entity.setHandler(mHandler);
        entity.setDeviceSn(yunbangEntity.mainsn);
        entity.setResType(1032);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * Sends one unmount request, or a mount request when is_mount is true; onUnmountResponse reads
     * select_all, is_mount and storage_path from the entity it receives to update the cached list.
     */
    public void requestUnmount(boolean select_all, boolean is_mount, String storage_path) {
        Entity3102 entity3102 = new Entity3102();
        entity3102.meiid = SessionManager.getInstance().getUid();
        entity3102.setHandler(mHandler);
        entity3102.setDeviceSn(yunbangEntity.mainsn);
        entity3102.setResType(1032);
        entity3102.select_all = select_all;
        entity3102.is_mount = is_mount;
        entity3102.storage_path = storage_path;
        ClientConnectFactory.getInstance().sendEntity(entity3102);
    }

    /**
     * Asks for device details and disk sizes; the reply fills mEntity3101 and the space totals.
     */
    public void requestDeviceInfo() {
        Entity3101 entity = new Entity3101();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.setDeviceSn(yunbangEntity.mainsn);
        entity.setHandler(mHandler);
        entity.setResType(1025);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * Sends a device control command, 1 for restart and 3 for factory restore as chosen in onClick
     * and cloud103Listener; the reply goes to onControlResponse.
     */
    public void sendControlCommand(int operate_cmd, String password) {
        Entity3103 entity = new Entity3103();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.setDeviceSn(yunbangEntity.mainsn);
        entity.operate_cmd = operate_cmd;
        entity.password = password;
        entity.setHandler(mHandler);
        entity.setResType(1025);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * Created during construction on the main thread, so its messages run there and the adapter is
     * only swapped on that thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // isRunning comes from the base class; messages arriving after the screen stops
            // running are dropped.
            if (!isRunning) {
                return;
            }
            switch (msg.what) {
                case 1281:
                    data = (List<ItemBean>) msg.obj;
                    adapter.notifyDataSetChanged(data);
                    break;
            }
        }
    };

    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        // Toggles carry their item id under R.id.id like list rows; 0 means no action.
        int id = (int) view.getTag(R.id.id);
        if (id == 0) {
            return;
        }
        switch (id) {
            case R.id.integral_setting:
                // Switching on only opens the agreement dialog, and the score flag is sent after
                // consent. Switching off sends score_flag 0 at once.
                if (isChecked) {
                    showAgreementDialog();
                } else {
                    requestScoreAgreement(false);
                }
                break;
            case R.id.just_wifi_backup:
                // Upload changes apply right away only when the network is not Wi-Fi. The
                // preference is saved either way.
                if (!NetworkUtils.isWifiConnected(context)) {
                    // On a non-Wi-Fi network, turning the option on stops and re-triggers the
                    // upload queue, while turning it off lets uploads run on any network and
                    // notifies transfer listeners.
                    if (isChecked) {
                        UploadManager.getInstance().stopUpload();
                        UploadManager.getInstance().triggerUpload();
                    } else {
                        UploadManager.getInstance().allNetworkUpload(-1);
                        FileUtils.notifyTransferUpdated();
                    }
                }
                // Saved per device serial, then the list is rebuilt so the info text below the
                // toggle changes with it.
                PreferenceUtils.setJustWifiBackup(yunbangEntity.mainsn, isChecked);
                refreshItems();
                break;
        }
    }

    private void showAgreementDialog() {
        // Created once and reused for later toggles.
        if (integralAgreementDialog == null) {
            integralAgreementDialog = new IntegralAgreementDialog(context, this);
        }
        integralAgreementDialog.show();
    }

    private void onAgreePolicyDisagree() {
        if (integralAgreementDialog != null) {
            integralAgreementDialog.dismiss();
        }
        // Rebuilding from the stored flag puts the toggle back to its saved position, since
        // nothing was sent.
        reloadAfterDecline();
    }

    private void reloadAfterDecline() {
        refreshItems();
    }

    private void onAgreePolicyConsent() {
        if (integralAgreementDialog != null) {
            integralAgreementDialog.dismiss();
        }
        // Consent sends score_flag 1 to the server.
        requestScoreAgreement(true);
    }

    /**
     * 参与积分
     */
    private void requestScoreAgreement(final boolean scoreFlag) {
        // Posts the chosen score flag for the session's main device; on a network error the list
        // is rebuilt so the toggle returns to the stored state.
        showNetReqDialog();
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud137Entity entity = new Cloud137Entity();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.yunbangsn = SessionManager.getInstance().getMainSn();
        entity.sessionkey = SessionManager.getInstance().getSessionKey();
        entity.score_flag = scoreFlag ? 1 : 0;
        Request request = new GsonRequest<Cloud137Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud137Entity.class, cloud137Listener(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideNetReqDialog();
                        FileUtils.showVolleyError(context, error);
                        refreshItems();
                    }
                }, entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return entity.getParams();
            }
        };
        requestQueue.add(request);
    }

    private Response.Listener<Cloud137Entity> cloud137Listener() {
        return new Response.Listener<Cloud137Entity>() {
            @Override
            public void onResponse(final Cloud137Entity response) {
                hideNetReqDialog();
                // Only code 0 stores the flag returned by the server; with another code the dialog
                // is hidden and the toggle keeps the position the user set until the next rebuild.
                if (response.code == 0) {//成功
                    Logger.debug(TAG, "137返回成功 ");
                    // The write runs on ExecutorPools.getPool2 rather than taskRunner; the rebuild
                    // that refreshItems queues still runs on taskRunner.
                    ExecutorPools.getPool2().execute(new Runnable() {
                        @Override
                        public void run() {
                            PreferenceUtils.setHasBeenOpenIntegral(yunbangEntity.mainsn, response.score_flag);
                            refreshItems();
                        }
                    });
                }
            }
        };
    }

    /**
     * Listens for com.login.state; when the current device is online it fetches storage and device
     * info again and closes a pending restart or restore wait dialog with a success toast.
     */
    private class LoginStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.login.state")) {
                if (!SessionManager.getInstance().isCurrentDeviceOnline()) {
                    return;
                }
                requestStorageList(false);
                //获取磁盘信息
                requestDeviceInfo();
                // progressDialog is reset to null after closing so a later broadcast does not
                // toast again; an unmount dialog (mode 8) is left as is.
                if (progressDialog == null) {
                    return;
                }
                switch (progressDialog.mode) {
                    case 9:
                        ToastUtil.showResId(DeviceManagerActivity.this.context, R.string.restart_cloudbar_success);
                        progressDialog.dismiss();
                        progressDialog = null;
                        break;
                    case 10:
                        ToastUtil.showResId(DeviceManagerActivity.this.context, R.string.restore_cloudbar_success);
                        progressDialog.dismiss();
                        progressDialog = null;
                        break;
                }
            }
        }
    }
}
