/*
 * Runs the app's launch screen: it drops a duplicate launcher start, jumps straight to the home
 * screen when that is already in front, and otherwise asks for the required permissions. Once they
 * are granted, a background thread loads the saved user and prepares the databases. It then hands
 * control back to the main thread through a handler, which resets the session and asks the server
 * about upgrades. When no upgrade blocks the way, the update callbacks or an upgrade-check error
 * lead to goNext, which either logs in with the stored credentials or opens the login screen. The
 * steps run in this order: permissions, database thread, handler, initData, upgrade check, login.
 */
package com.cydeza.meicloud.activity.splash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.db.UploadedListDb;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.common.clientconnect.UdpEntity;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.constant.StoragePaths;
import com.cydeza.meicloud.dialog.InfoDialog3;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.AppUpdateManager;
import com.cydeza.meicloud.util.CloudUtils;
import com.cydeza.meicloud.util.DatabaseUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.meicloud.protocol.model.Cloud118Entity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.service.MbkServiceManager;

import java.util.Map;

/**
 * The update callbacks drive what happens after the upgrade check: skipping or having no update
 * continues to goNext, while installing finishes this screen without logging in.
 */
public class SplashActivity extends BaseTitleAct implements AppUpdateManager.UpdateCallback, AppUpdateManager.SkipListener {
    private Context context = this;
    private AppUpdateManager upgradeHelper;
    /**
     * Built on the database thread in startDbInit and read on the main thread by goNext and the
     * login listeners; it stays null when no user detail is stored.
     */
    private Cloud103Entity loginEntity;
    private String[] permissions;
    private InfoDialog3 permissionDialog;
    /**
     * Flips on each click of the permission dialog, so clicks alternate between asking for the
     * permissions again and opening the app settings.
     */
    private boolean settingsRequested;


    @SuppressLint("HandlerLeak")
    private Handler dbInitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.debug("SplashActivity", "数据库初始化完成");
            initClient();
            initData();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("SplashActivity", "onCreate");
        boolean flag = false;
        // When the task already has another activity at its root and this start came from the
        // launcher's main entry, finishing brings back the existing task instead of starting the
        // app over.
        if (! isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    flag = true;
                }
            }
            if (flag) {
                finish();
                return;
            }
        }

        // If the home screen is already in front, permissions and database setup are skipped
        // entirely.
        if (HomeActivity.isForeground) {
            processEnterShareSpace();
            ActivityUtils.startActivity(this, HomeActivity.class, true);
            return;
        }

        permissions = getResources().getStringArray(R.array.must_permissions_list);
        setContentView(R.layout.activity_splash);
        ImmersionBar.with(this).init();
        // With every permission already granted, this calls handlePermissionResult at once and
        // starts the database thread before initView runs.
        requestMustPermissions(permissions, 5);
        Logger.debug("SplashActivity", "initView():");
        initView();
    }


    private void initClient() {
        SessionManager.getInstance().resetContext(MeiApp.appContext);
    }


    public void startDbInit() {
        new Thread() {
            @Override
            public void run() {
                // Reads the latest stored user first, so goNext later knows whether an automatic
                // login is possible.
                loginEntity = buildLoginEntity();
                long l = System.currentTimeMillis();
                UploadedListDb.getInstance();
                // The old database handle is taken before initDatabases runs, and it is the copy
                // source and target for the history sync below.
                SQLiteDatabase db = DatabaseManager.getOldDatabase();
                DatabaseManager.initDatabases();
                AppPreferences appPreferences = AppPreferences.getInstance(context);
                // The flag defaults to true, so the first launch copies uploaded history both
                // ways, from the old database into the upload-list database and back. It then
                // stores false so later launches skip the copy, even when the upload-list database
                // was null.
                boolean isSyncUploadedList = appPreferences.getBoolean("KEY_IS_SYNC_UPLOADED_LIST", true);
                if (isSyncUploadedList) {
                    SQLiteDatabase database = UploadedListDb.getInstance().database;
                    if (null != database) {
                        DatabaseUtils.copyUploadedHistory(db, database);
                        DatabaseUtils.copyUploadedHistory(database, db);
                    }
                    appPreferences.putBoolean("KEY_IS_SYNC_UPLOADED_LIST", false);
                }

                Logger.debug("SplashActivity", "数据库操作耗时：" + (System.currentTimeMillis() - l));
                // 获得应用图片存储路径
                StoragePaths.path = FileUtils2.getCacheFile(context, "src_picture").getAbsolutePath();
                dbInitHandler.sendEmptyMessage(0);
            }
        }.start();
    }


    /**
     * Returns null when no user is stored. Otherwise it copies the saved fields into a login
     * request, with display_password going into currpassword.
     */
    public Cloud103Entity buildLoginEntity() {
        UserDetailBean userDetailBean = UserDetailDao.getInstance().findLatest();
        if (null == userDetailBean) {
            return null;
        }
        Cloud103Entity cloud103Entity = new Cloud103Entity();
        cloud103Entity.setUserid(userDetailBean.userid);
        cloud103Entity.setUsername(userDetailBean.username);
        cloud103Entity.setPassword(userDetailBean.password);
        cloud103Entity.setCurrpassword(userDetailBean.display_password);
        cloud103Entity.setMeiid(userDetailBean.meiid);
        cloud103Entity.setMobile(userDetailBean.mobile);
        cloud103Entity.setEmail(userDetailBean.email);
        cloud103Entity.setAccounttype(userDetailBean.accounttype);
        return cloud103Entity;
    }


    @Override
    public void initData() {
        // upgradeHelper must exist before checkUpgrade, because the response listener calls it.
        SessionManager.getInstance().dismissWaitDialog();
        MbkServiceManager.resSetUDP();
        FileUtils.refreshNetwork();
        upgradeHelper = new AppUpdateManager(this);
        SessionManager.getInstance().setUdpEntity((UdpEntity) null);
        checkUpgrade();
    }

    @Override
    public void initView() {
        // Shows the version name with a "V" prefix, so "1.2" appears as "V1.2". If the lookup
        // throws, the layout's default text stays.
        TextView tvVersion = (TextView) findViewById(R.id.splash_versionname);
        try {
            tvVersion.setText("V" + FileUtils.getVersionName());
        } catch (Exception e) {
        }
    }


    private void checkUpgrade() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        Cloud118Entity appK118Entity = new Cloud118Entity();
        GsonRequest<Cloud118Entity> request = new GsonRequest<Cloud118Entity>(Request.Method.POST, ServerUrl.upgradeUrl,
                Cloud118Entity.class, createUpgradeListener(), createUpgradeErrorListener(), appK118Entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                try {
                    appK118Entity.setPcode("ncc");
                    appK118Entity.setInnerversion(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                    appK118Entity.setDisplayversion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    appK118Entity.setYunbangsn("");
                } catch (Exception e) {
                }
                return appK118Entity.getParams();
            }
        };
        requestQueue.add(request);
    }


    private Response.Listener<Cloud118Entity> createUpgradeListener() {
        return new Response.Listener<Cloud118Entity>() {
            @Override
            public void onResponse(Cloud118Entity cloud118Entity) {
                // Passes this activity as both the update callback and the skip listener, so the
                // outcome comes back through onSkip, onNoUpdate or onInstall.
                upgradeHelper.checkUpdate(cloud118Entity, true, SplashActivity.this, SplashActivity.this);
            }
        };
    }


    private Response.ErrorListener createUpgradeErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed upgrade check does not stop startup; it continues as if there were no
                // update.
                goNext();
            }
        };
    }


    private void goNext() {
        // 可用账号密码登录
        if (loginEntity != null && !TextUtils.isEmpty(loginEntity.getPassword()) && !TextUtils.isEmpty(loginEntity.getCurrpassword())) {
            requestLogin();
        } else { // 跳转到登录界面
            ActivityUtils.startActivity(this, LoginActivity.class, true);
        }
    }


    protected void requestLogin() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        GsonRequest<Cloud103Entity> request = new GsonRequest<Cloud103Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud103Entity.class, createLoginListener(), createLoginErrorListener(), loginEntity) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sends the entity built from the stored user, which is non-null here because
                // goNext checked it.
                return loginEntity.getParams();
            }
        };
        requestQueue.add(request);
    }


    private Response.Listener<Cloud103Entity> createLoginListener() {
        return new Response.Listener<Cloud103Entity>() {
            @Override
            public void onResponse(Cloud103Entity cloud103Entity) {
                // Success needs code 0 and a non-empty session key; code 0 with an empty key falls
                // through to the login screen. Codes 997, 998, 3001 and every other code all open
                // the login screen too.
                if (cloud103Entity.getCode() == 0 && !TextUtils.isEmpty(cloud103Entity.getSessionkey())) {
                    // Passes the stored user id and currpassword along with the server's reply.
                    CloudUtils.loginAndEnter(SplashActivity.this, cloud103Entity, loginEntity.getUserid(), loginEntity.getCurrpassword());
                } else if (cloud103Entity.getCode() == 997) {
                    ActivityUtils.startActivity(SplashActivity.this, LoginActivity.class, true);
                } else if (cloud103Entity.getCode() == 998) {
                    ActivityUtils.startActivity(SplashActivity.this, LoginActivity.class, true);
                } else if (cloud103Entity.getCode() == 3001) {
                    ActivityUtils.startActivity(SplashActivity.this, LoginActivity.class, true);
                } else {
                    ActivityUtils.startActivity(SplashActivity.this, LoginActivity.class, true);
                }
            }
        };
    }


    private Response.ErrorListener createLoginErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any network error on the automatic login sends the user to the login screen.
                ActivityUtils.startActivity(SplashActivity.this, LoginActivity.class, true);
            }
        };
    }


    @Override
    protected void responseTimeout(IEntity request) {
        super.responseTimeout(request);
        hideNetReqDialog();
    }


    @Override
    public void onSkip() {
        goNext();
    }


    @Override
    public void onNoUpdate() {
        goNext();
    }


    @Override
    public void onInstall() {
        // Installing ends this screen without calling goNext.
        defaultFinish();
    }


    public void requestMustPermissions(String[] permissions, int requestCode) {
        if (allPermissionsGranted(permissions)) {
            handlePermissionResult(requestCode, true);
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }


    private boolean allPermissionsGranted(String[] permissions) {
        // Below Android M there are no runtime permissions, so the list counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean equal = true;
        for (String str : permissions) {
            // A permission also counts as missing when the system says a rationale should be
            // shown; the first missing one ends the loop.
            if (ContextCompat.checkSelfPermission(this, str) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, str)) {
                equal = false;
                break;
            }
        }
        return equal;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = true;
        // Any single denial makes the result false, while an empty grantResults array leaves it
        // true.
        for (int permit : grantResults) {
            if (permit != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        // handlePermissionResult always returns false, so the superclass handler always runs as
        // well.
        if (!handlePermissionResult(requestCode, result)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * On success it closes any open dialog and starts the database thread. On denial it shows the
     * dialog only if none is open, so repeated denials reuse the same dialog.
     */
    public boolean handlePermissionResult(int requestCode, boolean result) {
        if (result) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }
            startDbInit();
        } else if (permissionDialog == null) {
            String message = getString(R.string.must_permission_apply_info);
            String cancelText = getString(R.string.a_key_to_open);
            permissionDialog = new InfoDialog3(context);
            permissionDialog.setListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (settingsRequested) {
                        FileUtils.openAppSettings(SplashActivity.this);
                    } else {
                        // Request code 66 goes back through onRequestPermissionsResult, which
                        // handles it the same way as code 5.
                        requestMustPermissions(permissions, 66);
                    }
                    // Starting from false: the first click asks again and sets true, the second
                    // opens settings and sets false, and so on.
                    settingsRequested = !settingsRequested;
                }
            });
            permissionDialog.show(message, cancelText);
        }
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Covers returning from the settings screen with everything granted. Clearing the dialog
        // here keeps a later resume from starting the database thread a second time.
        if (permissionDialog != null && allPermissionsGranted(permissions)) {
            permissionDialog.dismiss();
            permissionDialog = null;
            startDbInit();
        }
    }


    @Override
    public int getStatusBarResource() {
        // Makes the status bar transparent behind the splash layout.
        return R.color.transparent;
    }


    @Override
    public void responseSuccess(IEntity response) {
    }
}
