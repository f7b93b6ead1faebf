/*
 * Settings screen for the wifi-only backup switch, the score-reporting switch, the upgrade check,
 * the about screen and sign-out. onCreate runs initView, initData and initListeners in that order,
 * and every onResume pulls the score flag from the server with fetchScoreFlag. Turning the score
 * switch on opens the agreement dialog, whose buttons are routed to onClick. Consent sends flag 1
 * through updateScoreFlag, and the reply is written to AppPreferences before the switch is redrawn
 * from that cache. The upgrade request is sent silently on open and again, with a progress dialog,
 * when the user taps the update row.
 */
package com.cydeza.meicloud.activity.setting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.personalcenter.AboutActivity;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.IntegralAgreementDialog;
import com.cydeza.meicloud.protocol.model.Cloud118Entity;
import com.cydeza.meicloud.protocol.model.Cloud137Entity;
import com.cydeza.meicloud.protocol.model.Cloud138Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.AppUpdateManager;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.NetworkUtils;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.switchbutton.SwitchButton;

import java.util.Map;

public class SettingActivity extends BaseTitleAct implements View.OnClickListener, AppUpdateManager.UpdateCallback, AppUpdateManager.SkipListener, SwitchButton.OnCheckedChangeListener {


    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }

    /**
     * 开启或者关闭wifi下备份按钮
     */
    private SwitchButton wifiBackupSwitch;
    /**
     * APP升级管理类
     */
    private AppUpdateManager upgradeManager;
    /**
     * 是否有新版本
     */
    private ImageView newVersionIcon;
    /**
     * 更新信息
     */
    private TextView updateVersionInfo;
    /**
     * 备份wifi信息
     */
    private TextView wifiInfo;
    /**
     * 积分上报
     */
    private SwitchButton takePartSwitch;

    /**
     * Request body of the latest score-flag update, kept as a field so the success listener can
     * store the same score_flag value that was sent; each updateScoreFlag call replaces it.
     */
    private Cloud137Entity scoreEntity;
    /**
     * Created on first use in showAgreementDialog and reused afterwards; it is null until then,
     * which is why the consent and disagree paths check it before dismissing.
     */
    private IntegralAgreementDialog agreementDialog;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Alias for the activity, used inside anonymous listeners where this would mean the listener
     * object.
     */
    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must come first because initData writes into the views it looks up; listeners
        // are attached last, so the setChecked call in initData does not reach onCheckedChanged.
        initView();
        initData();
        initListeners();
        initExtra();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_setting);
        //状态栏
        initStatusBar();
        wifiBackupSwitch = (SwitchButton) findViewById(R.id.setting_sbtn_wifibackup);
        newVersionIcon = (ImageView) findViewById(R.id.setting_iv_newversion);
        updateVersionInfo = (TextView) findViewById(R.id.setting_tv_update_versioninfo);
        wifiInfo = (TextView) findViewById(R.id.setting_tv_wifi_info);
        takePartSwitch = (SwitchButton) findViewById(R.id.setting_sbtn_take_part);

    }

    @Override
    public void initData() {
        upgradeManager = new AppUpdateManager(context);
        String sn = SessionManager.getInstance().getMainSn();
        // The wifi-only preference is stored per main device serial number, so each bound device
        // keeps its own setting.
        boolean justWifiBackup = PreferenceUtils.isJustWifiBackup(sn);
        wifiBackupSwitch.setChecked(justWifiBackup);
        wifiInfo.setText(justWifiBackup ? R.string.wifi_network_backup_close_info : R.string.wifi_network_backup_open_info);
        // The score switch first shows the locally cached flag, and fetchScoreFlag in onResume
        // then overwrites it with the server value.
        refreshTakePartSwitch();
        checkUpgrade();

        // Users who are not the master of the device get neither the phone backup row nor the
        // score-reporting row.
        if (!FileUtils.isCurrentUserMaster()) {
            hideBackupViews();
        }
    }

    /**
     * Resets the score switch from the locally cached flag, where only the value 1 counts as on;
     * used to undo a declined toggle and to show the outcome of an update reply.
     */
    private void refreshTakePartSwitch() {
        int scoreFlag = AppPreferences.getInstance(context).getScoreFlag();
        //积分上报状态
        takePartSwitch.setChecked(scoreFlag == 1, false);
    }

    private void hideBackupViews() {
        findViewById(R.id.setting_rl_phonebackup).setVisibility(View.GONE);
        findViewById(R.id.setting_rl_take_part).setVisibility(View.GONE);
    }

    private void initListeners() {
        findViewById(R.id.setting_iv_back).setOnClickListener(this);
        findViewById(R.id.setting_rl_phonebackup).setOnClickListener(this);
        findViewById(R.id.setting_rl_update).setOnClickListener(this);
        findViewById(R.id.setting_rl_about).setOnClickListener(this);
        findViewById(R.id.setting_rl_signout).setOnClickListener(this);
        findViewById(R.id.setting_rl_take_part).setOnClickListener(this);
        wifiBackupSwitch.setOnCheckedChangeListener(this);
        takePartSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Handles both the settings rows and the buttons of the agreement dialog, which is built
        // with this activity as its argument, so the dialog's view ids appear in the same switch.
        switch (v.getId()) {
            case R.id.setting_iv_back:
                finish();
                break;
            case R.id.setting_rl_phonebackup:
                ActivityUtils.startActivity(this, AlbumBackupActivity.class, false);
                break;
            case R.id.setting_rl_update:
                requestUpgrade();
                break;
            case R.id.setting_rl_about:
                ActivityUtils.startActivity(this, AboutActivity.class, false);
                break;
            case R.id.setting_rl_signout:
                showSignoutDialog();
                break;
            case R.id.dialog_integral_agreement_tv_agreement://条款
                // Opens the full terms screen for a result under requestCode 1; the user's answer
                // comes back through onActivityResult.
                ActivityUtils.startActivityForResult(this, IntegralAgreementActivity.class, requestCode, false);
                break;
            case R.id.dialog_integral_agreement_btn_consent://同意
                onAgreementConsented();
                break;
            case R.id.dialog_integral_agreement_btn_disagree://不同意
                onAgreementDisagreed();
                break;
            default:
                break;
        }
    }

    /**
     * Declining never contacts the server: the dialog closes and the switch falls back to the
     * cached flag, which undoes the user's toggle.
     */
    private void onAgreementDisagreed() {
        if (agreementDialog != null) {
            agreementDialog.dismiss();
        }
        refreshTakePartSwitch();
    }

    /**
     * The switch stays on while flag 1 is sent; the reply listener then stores or discards the new
     * flag and redraws the switch.
     */
    private void onAgreementConsented() {
        if (agreementDialog != null) {
            agreementDialog.dismiss();
        }
        updateScoreFlag(true);
    }

    private int requestCode = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the terms screen are handled, and a missing result intent leaves the
        // dialog and the switch as they are.
        if (requestCode == this.requestCode) {
            if (data == null) return;
            // An absent is_consent extra reads as false and is treated the same as an explicit
            // refusal.
            boolean consentAgreement = data.getBooleanExtra("is_consent", false);
            if (consentAgreement) {
                onAgreementConsented();
            } else {
                onAgreementDisagreed();
            }
        }
    }

    /**
     * 退出账号
     */
    @SuppressLint("InflateParams")
    private void showSignoutDialog() {
        // The layout is inflated without a parent, so the layout params are set by hand; the
        // dialog has no title and is not closed by touches outside it.
        LayoutInflater inflater = LayoutInflater.from(context);
        final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.dialog_signout, null);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        //noinspection ConstantConditions
        container.findViewById(R.id.signout_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //noinspection ConstantConditions
        container.findViewById(R.id.signout_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logout runs 500 ms after the dialog is dismissed, posted on a Handler created on
                // the click thread.
                dialog.dismiss();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.logout(SettingActivity.this);
                    }
                }, 500);
            }
        });
    }

    /**
     * Silent version check made when the screen opens. Volley calls getParams when it builds the
     * POST body; any exception while reading the package info is swallowed, so the entity can go
     * out without version fields.
     */
    private void checkUpgrade() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud118Entity entity = new Cloud118Entity();
        GsonRequest<Cloud118Entity> request = new GsonRequest<Cloud118Entity>(Request.Method.POST, ServerUrl.upgradeUrl, Cloud118Entity.class, upgradeCheckListener(), upgradeCheckErrorListener(), entity) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                try {
                    entity.setPcode("ncc");
                    //noinspection ConstantConditions
                    entity.setInnerversion(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                    entity.setDisplayversion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    entity.setYunbangsn("");
                } catch (Exception e) {
                }
                return entity.getParams();
            }
        };
        requestQueue.add(request);
    }

    private Response.Listener<Cloud118Entity> upgradeCheckListener() {
        return new Response.Listener<Cloud118Entity>() {

            @Override
            public void onResponse(Cloud118Entity response) {
                handleResponse(response);
            }

            protected void handleResponse(Cloud118Entity response) {
                int localversion = FileUtils.getVersionCode();
                // Only a strictly higher server version shows the new-version icon. For example,
                // server 42 against local 41 shows the icon, while 41 against 41 hides it and
                // shows the about_activity3 text.
                if (response.getInnerversion() > localversion) {
                    newVersionIcon.setVisibility(View.VISIBLE);
                    updateVersionInfo.setVisibility(View.GONE);
                } else {
                    updateVersionInfo.setText(R.string.about_activity3);
                    updateVersionInfo.setVisibility(View.VISIBLE);
                    newVersionIcon.setVisibility(View.GONE);
                }
            }
        };
    }

    private Response.ErrorListener upgradeCheckErrorListener() {
        return new Response.ErrorListener() {
            // Failures of the silent check are ignored, so both views keep their layout defaults.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    /**
     * User-triggered check. It sends the same request as checkUpgrade behind a progress dialog and
     * hands the reply to AppUpdateManager, which reports back through onNoUpdate, onInstall and
     * onSkip below.
     */
    private void requestUpgrade() {
        showNetReqDialog();
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud118Entity entity = new Cloud118Entity();
        GsonRequest<Cloud118Entity> request = new GsonRequest<Cloud118Entity>(Request.Method.POST, ServerUrl.upgradeUrl, Cloud118Entity.class, upgradeResponseListener(), upgradeErrorListener(), entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                try {
                    entity.setPcode("ncc");
                    //noinspection ConstantConditions
                    entity.setInnerversion(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                    entity.setDisplayversion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    entity.setYunbangsn("");
                } catch (Exception ignored) {
                }
                return entity.getParams();
            }
        };
        requestQueue.add(request);
    }

    private Response.Listener<Cloud118Entity> upgradeResponseListener() {
        return new Response.Listener<Cloud118Entity>() {

            @Override
            public void onResponse(Cloud118Entity response) {
                handleResponse(response);
            }

            protected void handleResponse(Cloud118Entity response) {
                hideNetReqDialog();
                upgradeManager.checkUpdate(response, true, SettingActivity.this, SettingActivity.this);
            }
        };
    }

    private Response.ErrorListener upgradeErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The toast is shown before the progress dialog is hidden; the update row stays
                // usable for a retry.
                showToast(getResources().getString(R.string.obtain_error));
                hideNetReqDialog();
            }
        };
    }

    /**
     * Sends the chosen flag (1 or 0) with the user id, main device serial and session key; the
     * progress dialog opens before the request is queued.
     */
    private void updateScoreFlag(final boolean scoreFlag) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        scoreEntity = new Cloud137Entity();
        GsonRequest<Cloud137Entity> request = new GsonRequest<Cloud137Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud137Entity.class, scoreUpdateListener(), scoreUpdateErrorListener(), scoreEntity) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                scoreEntity.meiid = SessionManager.getInstance().getUid();
                scoreEntity.yunbangsn = SessionManager.getInstance().getMainSn();
                scoreEntity.sessionkey = SessionManager.getInstance().getSessionKey();
                scoreEntity.score_flag = scoreFlag ? 1 : 0;
                return scoreEntity.getParams();
            }
        };

        showNetReqDialog();
        requestQueue.add(request);
    }

    private Response.Listener<Cloud137Entity> scoreUpdateListener() {
        return new Response.Listener<Cloud137Entity>() {

            @Override
            public void onResponse(Cloud137Entity response) {
                handleResponse(response);
            }

            protected void handleResponse(Cloud137Entity response) {
                // A null body shows the unknown-error toast and returns at once.
                if (response == null) {
                    ToastUtil.showResId(context, R.string.unkonwn_error);
                    return;
                }

                hideNetReqDialog();
                // Only code 0 makes the sent flag the cached value; the redraw runs either way, so
                // a rejected request puts the switch back. For example, the user turns it on, the
                // server answers code 3, the cache still holds 0 and the switch turns off.
                if (response.code == 0) {
                    AppPreferences.getInstance(context).setScoreFlag(scoreEntity.score_flag);
                }
                refreshTakePartSwitch();
            }
        };
    }

    private Response.ErrorListener scoreUpdateErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed update also restores the switch from the cache. NoConnectionError gets
                // the login_tip1 message and every other error gets login_tip2.
                hideNetReqDialog();
                int scoreFlag = AppPreferences.getInstance(context).getScoreFlag();
                Logger.debug("DeviceManagerActivity", "scoreFlag:" + scoreFlag);
                takePartSwitch.setChecked(scoreFlag == 1, false);
                if (error instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    /**
     * Reads the server's copy of the score flag; it runs on every onResume, so the switch follows
     * changes made elsewhere.
     */
    private void fetchScoreFlag() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        final Cloud138Entity entity = new Cloud138Entity();
        GsonRequest<Cloud138Entity> request = new GsonRequest<Cloud138Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud138Entity.class, scoreFetchListener(), scoreFetchErrorListener(), entity) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                entity.meiid = SessionManager.getInstance().getUid();
                entity.yunbangsn = SessionManager.getInstance().getMainSn();
                entity.sessionkey = SessionManager.getInstance().getSessionKey();
                return entity.getParams();
            }
        };

        requestQueue.add(request);
    }

    private Response.Listener<Cloud138Entity> scoreFetchListener() {
        return new Response.Listener<Cloud138Entity>() {

            @Override
            public void onResponse(Cloud138Entity response) {
                handleResponse(response);
            }

            protected void handleResponse(Cloud138Entity response) {
                Logger.debug("DeviceManagerActivity", "responseSuccess138");
                if (response == null) {
                    ToastUtil.showResId(context, R.string.unkonwn_error);
                    return;
                }
                // A non-zero code leaves both the switch and the cache untouched.
                if (response.code != 0)
                    return;
                // The switch and the cache are set together so that a later refreshTakePartSwitch
                // shows the same state.
                takePartSwitch.setChecked(response.score_flag == 1, false);
                AppPreferences.getInstance(context).setScoreFlag(response.score_flag);
            }
        };
    }

    private Response.ErrorListener scoreFetchErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only produce a toast; the switch keeps whatever it showed before.
                if (error instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        fetchScoreFlag();
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        // For the wifi switch, the preference and its hint text are updated at once, but the
        // upload queue is adjusted only while not on wifi. Turning it on stops the upload and
        // triggers it again; turning it off starts uploading over any network and notifies the
        // transfer state.
        if (view == wifiBackupSwitch) {
            PreferenceUtils.setJustWifiBackup(SessionManager.getInstance().getMainSn(), isChecked);
            wifiInfo.setText(isChecked ? R.string.wifi_network_backup_close_info : R.string.wifi_network_backup_open_info);

            if (!NetworkUtils.isWifiConnected(context)) {//只有不在wifi条件下才处理
                if (isChecked) {
                    UploadManager.getInstance().stopUpload();
                    UploadManager.getInstance().triggerUpload();
                } else {
                    UploadManager.getInstance().allNetworkUpload(-1);
                    FileUtils.notifyTransferUpdated();
                }
            }
        } else if (view == takePartSwitch) {
            // Turning the switch on is only a request: the server hears nothing until the
            // agreement is accepted. Turning it off sends 0 straight away.
            if (takePartSwitch.isChecked()) {//用户选择积分上报
                showAgreementDialog();
            } else {
                updateScoreFlag(false);
            }
        }
    }

    private void showAgreementDialog() {
        if (agreementDialog == null) {
            agreementDialog = new IntegralAgreementDialog(context, this);
        }
        agreementDialog.show();
    }

    @Override
    public void onNoUpdate() {
        // Called by AppUpdateManager when the reply holds no newer version; shows the
        // about_activity2 text as a toast.
        showToast(getResources().getString(R.string.about_activity2));
    }

    @Override
    public void onInstall() {
        // Called by AppUpdateManager when installing; the settings screen closes through the base
        // class's defaultFinish.
        SettingActivity.this.defaultFinish();
    }

    private void initExtra() {
    }

    @Override
    public void onSkip() {
    }

}
