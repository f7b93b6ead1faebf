/*
 * Shows the switches a user sets right after setup: album backup, Wi-Fi-only backup and taking
 * part in the score program. The two backup flags are read and written per main SN through
 * PreferenceUtils. The score flag is fetched from the server with a Cloud138 request and changed
 * with a Cloud137 POST, and AppPreferences keeps the last value the server confirmed so the switch
 * can be put back when a change fails. Leaving by the enter button or by back stores a per-user,
 * per-device completion flag. It then either returns the intent's YunbangEntity to the caller or
 * opens HomeActivity.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.protocol.model.Cloud137Entity;
import com.cydeza.meicloud.protocol.model.Cloud138Entity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.service.MbkServiceManager;
import com.cydeza.meicloud.widget.switchbutton.SwitchButton;

import java.util.Map;

/**
 * 初始上传设置界面
 */
public class InitUploadSettingActivity extends BaseTitleAct implements View.OnClickListener, SwitchButton.OnCheckedChangeListener {

    private SwitchButton syncBackupSwitch;  //同步备份
    private SwitchButton wifiBackupSwitch;  //Wifi环境备份
    private SwitchButton takePartSwitch;    //参与积分
    /**
     * Only onCheckedChanged writes this hint: it is set when backup is turned on and blanked when
     * it is turned off. initData never sets it, so it keeps its layout text until the switch is
     * first toggled.
     */
    private TextView backupInfoText;
    private TextView wifiInfoText;
    private Context context = this;

    private YunbangEntity yunbangEntity;
    /**
     * Kept as a field so the success listener can cache the exact score_flag that was sent, rather
     * than reading the switch, which the user may have moved since.
     */
    private Cloud137Entity scoreRequestEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entity is read first because saveAndExit depends on it. initView must run before
        // initData, which calls setChecked and setText on the views it finds.
        readYunbangEntity();
        initView();
        initData();
        // Listeners are attached last so the setChecked calls in initData do not reach
        // onCheckedChanged. Otherwise the screen would clear uploads, trigger uploads or send a
        // score request just by opening.
        bindListeners();
    }

    private void readYunbangEntity() {
        // Null when the caller passed no entity; saveAndExit uses that to choose between returning
        // a result and starting HomeActivity.
        yunbangEntity = getIntent().getParcelableExtra("YunbangEntity");
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_init_upload_setting);
        initStatusBarDarkFont();
        syncBackupSwitch = findViewById(R.id.init_upload_setting_sbtn_syncbackup);
        wifiBackupSwitch = findViewById(R.id.init_upload_setting_sbtn_wifibackup);
        takePartSwitch = findViewById(R.id.init_upload_setting_sbtn_take_part);
        wifiInfoText = findViewById(R.id.init_upload_setting_tv_wifi_info);
        backupInfoText = findViewById(R.id.init_upload_setting_tv_backup_info);
    }

    @Override
    public void initData() {
        String sn = SessionManager.getInstance().getMainSn();

        //同步备份
        boolean isOpen = PreferenceUtils.isAlbumBackupOpened(sn);
        syncBackupSwitch.setChecked(isOpen);

        //Wifi环境备份
        boolean justWifiBackup = PreferenceUtils.isJustWifiBackup(sn);
        wifiBackupSwitch.setChecked(justWifiBackup);

        // With Wi-Fi-only on, the close hint is shown, and with it off, the open hint;
        // onCheckedChanged picks from the same pair, so the text stays consistent after toggling.
        int stringRes;
        if (justWifiBackup) {
            stringRes = R.string.wifi_network_backup_close_info;
        } else {
            stringRes = R.string.wifi_network_backup_open_info;
        }
        wifiInfoText.setText(stringRes);

        // The reply comes back asynchronously. Until it arrives the score switch keeps its layout
        // default, and no progress dialog is shown for this load.
        loadScoreFlag();
    }

    private void bindListeners() {
        syncBackupSwitch.setOnCheckedChangeListener(this);
        wifiBackupSwitch.setOnCheckedChangeListener(this);
        takePartSwitch.setOnCheckedChangeListener(this);
        findViewById(R.id.init_upload_setting_btn_entershellcloud).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.init_upload_setting_btn_entershellcloud) {
            saveAndExit();
        }
    }

    private void saveAndExit() {
        SessionManager sessionManager = SessionManager.getInstance();
        //保存初始化上传成功的标记
        long userid = sessionManager.getUid();
        String yunbangsn = sessionManager.getMainSn();
        // The uid and SN are joined with no separator: uid 42 and SN "AB1" give
        // "key_is_init_upload_setting_success_prefix42AB1".
        String key = "key_is_init_upload_setting_success_prefix" + userid + yunbangsn;
        AppPreferences.getInstance(this).putBoolean(key, true);

        if (yunbangEntity != null) {
            Intent intent = new Intent();
            intent.putExtra("YunbangEntity", yunbangEntity);
            // The caller gets the same entity back with result code 1286, so it can carry on with
            // that device.
            setResult(1286, intent);
            finish();
        } else {
            ActivityUtils.startActivity(this, HomeActivity.class, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back always saves the completion flag and leaves the same way
        // the enter button does.
        saveAndExit();
    }

    //开关监听事件
    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        Logger.debug("InitUploadSettingActivity", "isChecked:" + isChecked);
        if (view == syncBackupSwitch) {
            PreferenceUtils.setAlbumBackupOpened(SessionManager.getInstance().getMainSn(), isChecked);
            if (isChecked) {
                backupInfoText.setText(R.string.init_upload_setting_sync_backup_info);
            } else {
                // Turning backup off also drops the auto-upload jobs already queued, not just
                // future ones.
                UploadManager.getInstance().clearAllAutoUpload();
                backupInfoText.setText("");
            }
            FileUtils.notifyTransferUpdated();

        } else if (view == wifiBackupSwitch) {
            //Wifi环境备份
            int stringRes;
            if (isChecked) {
                stringRes = R.string.wifi_network_backup_close_info;
            } else {
                stringRes = R.string.wifi_network_backup_open_info;
            }
            wifiInfoText.setText(stringRes);
            PreferenceUtils.setJustWifiBackup(SessionManager.getInstance().getMainSn(), isChecked);
            // Turning Wi-Fi-only on triggers an upload whatever netType holds. Turning it off only
            // refreshes transfer state when netType is neither 0 nor 4.
            if (isChecked) {
                if (MbkServiceManager.netType == 4) {
                    UploadManager.getInstance().triggerUpload();
                } else {
                    UploadManager.getInstance().triggerUpload();
                }
            } else {
                if (MbkServiceManager.netType != 0 && MbkServiceManager.netType != 4) {
                    FileUtils.notifyTransferUpdated();
                }
            }
        } else if (view == takePartSwitch) {
            //参与积分
            requestScoreFlagUpdate(takePartSwitch.isChecked());
        }
    }

    /**
     * 参与积分请求
     */
    private void requestScoreFlagUpdate(boolean isOpen) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        // A new entity is built for each toggle and replaces the field the success listener reads.
        scoreRequestEntity = new Cloud137Entity();
        GsonRequest<Cloud137Entity> request = new GsonRequest<Cloud137Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud137Entity.class, createScoreListener(), createScoreErrorListener(), scoreRequestEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The fields are filled inside getParams, so they take the session values from
                // when Volley builds the request body, not from when the request is queued.
                scoreRequestEntity.meiid = SessionManager.getInstance().getUid();
                scoreRequestEntity.yunbangsn = SessionManager.getInstance().getMainSn();
                scoreRequestEntity.sessionkey = SessionManager.getInstance().getSessionKey();
                // isOpen is captured from the call: a checked switch sends 1 and an unchecked one
                // sends 0.
                scoreRequestEntity.score_flag = isOpen ? 1 : 0;
                Map<String, String> map = scoreRequestEntity.getParams();
                return map;
            }
        };
        // The dialog opened here is closed by the success listener (for a non-null reply) or by
        // the error listener.
        showNetReqDialog();
        requestQueue.add(request);
    }

    private Response.Listener<Cloud137Entity> createScoreListener() {
        return new Response.Listener<Cloud137Entity>() {
            @Override
            public void onResponse(Cloud137Entity response) {
                handleScoreResponse(response);
            }

            public void handleScoreResponse(Cloud137Entity response) {
                if (response == null) {
                    ToastUtil.showResId(context, R.string.unkonwn_error);
                    return;
                }
                hideNetReqDialog();
                // Code 0 means the server accepted the change. Only then is the new flag cached,
                // so the cache always holds the last confirmed value.
                if (response.code == 0) {
                    AppPreferences.getInstance(context).setScoreFlag(scoreRequestEntity.score_flag);
                } else {
                    // On a non-zero code, the cached flag (1 means taking part) is used to undo
                    // the user's toggle.
                    boolean scoreFlag = AppPreferences.getInstance(context).getScoreFlag() == 1;
                    // setChecked with false restores the switch without firing
                    // onCheckedChanged, which would send another request.
                    takePartSwitch.setChecked(scoreFlag, false);
                    ToastUtil.showText(context, FileUtils.getErrorMessage(context, response.code));
                }
            }
        };
    }

    private Response.ErrorListener createScoreErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideNetReqDialog();
                // Network failures roll the switch back the same way a rejected code does, using
                // the last confirmed flag.
                int scoreFlag = AppPreferences.getInstance(context).getScoreFlag();
                Logger.debug("InitUploadSettingActivity", "scoreFlag:" + scoreFlag);
                takePartSwitch.setChecked(scoreFlag == 1, false);
                // A NoConnectionError shows login_tip1; any other Volley error shows login_tip2.
                if (error instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
            }
        };
    }


    /**
     * 加载是否参与积分标记
     */
    private void loadScoreFlag() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        // Final so the anonymous request's getParams can fill it; this load sends no score_flag,
        // only the session identity.
        final Cloud138Entity entity = new Cloud138Entity();
        GsonRequest<Cloud138Entity> request = new GsonRequest<Cloud138Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud138Entity.class,
                createLoadListener(), createLoadErrorListener(), entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                entity.meiid = SessionManager.getInstance().getUid();
                entity.yunbangsn = SessionManager.getInstance().getMainSn();
                entity.sessionkey = SessionManager.getInstance().getSessionKey();
                Map<String, String> map = entity.getParams();
                return map;
            }
        };
        requestQueue.add(request);
    }

    private Response.Listener<Cloud138Entity> createLoadListener() {
        return new Response.Listener<Cloud138Entity>() {
            @Override
            public void onResponse(Cloud138Entity response) {
                handleLoadResponse(response);
            }

            public void handleLoadResponse(Cloud138Entity response) {
                Logger.debug("InitUploadSettingActivity", "responseSuccess138");
                if (response == null) {
                    ToastUtil.showResId(context, R.string.unkonwn_error);
                    return;
                }
                // A non-zero code is ignored here, so the switch and cache keep their previous
                // state. The false argument again keeps this update from sending a Cloud137
                // request.
                if (response.code == 0) {
                    takePartSwitch.setChecked(response.score_flag == 1, false);
                    AppPreferences.getInstance(context).setScoreFlag(response.score_flag);
                }
            }
        };
    }

    private Response.ErrorListener createLoadErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
                } else {
                    showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
                }
            }
        };
    }

    @Override
    public int getStatusBarResource() {
        return R.color.transparent;
    }
}
