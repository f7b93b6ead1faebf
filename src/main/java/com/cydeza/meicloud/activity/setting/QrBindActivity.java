/*
 * Scans a device QR code and, when its text is a fixed prefix plus a 16-character SN, asks the
 * server to bind that SN to the signed-in user. surfaceCreated, or onResume when the surface
 * survived, goes through the permission check to initCamera, which opens the camera and creates
 * the CaptureActivityHandler that reports decodes to onQrCodeScanned. A valid SN is sent as a
 * Cloud134 request; on code 0 the SN becomes the default device and a Cloud103 request logs in
 * again, leading home or, on failure, to login. Invalid codes, bind errors and the result dialog's
 * confirm button restart decoding after three seconds.
 */
package com.cydeza.meicloud.activity.setting;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.callback.QrCodeCallback;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.InfoDialog2;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.meicloud.protocol.model.Cloud134Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.CloudUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Flashlight;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.mining.app.zxing.camera.CameraManager;
import com.mining.app.zxing.decoding.CaptureActivityHandler;
import com.mining.app.zxing.decoding.InactivityTimer;
import com.mining.app.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * Implements QrCodeCallback so the capture handler can deliver decoded results here, and acts as
 * the confirm listener of the bind result dialog.
 */
public class QrBindActivity extends Activity implements SurfaceHolder.Callback,
        View.OnClickListener, QrCodeCallback {
    /**
     * Created by initCamera and set to null in onPause, so callers outside the scan callback check
     * it for null first.
     */
    private CaptureActivityHandler captureHandler;
    private ViewfinderView viewfinderView;
    private CameraManager cameraManager;
    /**
     * Both this and characterSet are reset to null in every onResume and passed unchanged to
     * CaptureActivityHandler.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * The beep is turned off in onResume whenever the ringer is not in normal mode, while
     * vibration is switched back on at every resume.
     */
    private boolean playBeepEnabled;
    private boolean vibrateEnabled;
    private Context context = this;
    /**
     * Non-null while the no-camera dialog exists; showNoCameraDialog uses it to avoid stacking a
     * second dialog, and a granted permission dismisses and clears it.
     */
    private Dialog noCameraDialog;
    private RelativeLayout noPermissionLayout;
    /**
     * Holds only the camera permission, set in onCreate before any permission check runs.
     */
    private String[] requiredPermissions;
    /**
     * Total length a valid code must have: the prefix plus a 16-character SN.
     */
    private int snLength = MeiApp.appContext.getString(R.string.qr_sn_prefix).length() + 16;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, so onResume knows whether to register
     * the surface callback or open the camera at once.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Read from app resources when the activity object is constructed; the scanned text must start
     * with it exactly.
     */
    private String snPrefix = MeiApp.appContext.getString(R.string.qr_sn_prefix);
    /**
     * Quoted so any regex metacharacters in the prefix match literally when replaceFirst strips it
     * from the scanned text.
     */
    private String snPattern = java.util.regex.Pattern.quote(snPrefix);
    private boolean flashlightOn;
    /**
     * The scanned text with the prefix removed, so 16 characters long; used in the
     * already-activated message and stored as the default device.
     */
    private String scannedSn;
    /**
     * Cloud103 entity shared between the request's getParams and its success listener, which reads
     * the userid and current password back from it.
     */
    private Cloud103Entity bindEntity;
    /**
     * Alternates the no-camera dialog's setup button between opening app settings (true) and
     * requesting the permission again (false).
     */
    private boolean goSetupToggle = true;

    /**
     * Posted with a 3000 ms delay to resume decoding; it does nothing once onPause has cleared the
     * handler.
     */
    private Runnable restartScanner = new Runnable() {
        @Override
        public void run() {
            if (captureHandler != null)
                captureHandler.restartPreviewAndDecode();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the surface or resume callbacks call hasCameraPermission, which loops
        // over this array.
        requiredPermissions = new String[]{Manifest.permission.CAMERA};
        clearState();
        initViews();
        initManagers();
        bindClickListeners();
    }

    private void initManagers() {
        // The returned manager is kept for the flashlight, while opening and closing the driver go
        // through CameraManager.get().
        cameraManager = CameraManager.init(getApplication());
        inactivityTimer = new InactivityTimer(this);
    }

    private void initViews() {
        setContentView(R.layout.activity_qrbind);
        viewfinderView = (ViewfinderView) findViewById(R.id.sweep_zxing);
        noPermissionLayout = (RelativeLayout) findViewById(R.id.sweep_nopermission);
    }

    private void bindClickListeners() {
        findViewById(R.id.qrbind_iv_back).setOnClickListener(this);
        findViewById(R.id.qrbind_ll_flashlight).setOnClickListener(this);
        findViewById(R.id.qrbind_ll_manualactivate).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The surface callback is added only when no surface is held; scanning starts from
        // surfaceCreated, or below when the surface survived the pause.
        if (surfaceHolder == null) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.sweep_preview);
            SurfaceHolder holder = surfaceView.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
        playBeepEnabled = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent or vibrate ringer mode turns the beep off for this resume.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeepEnabled = false;
        }
        initBeepPlayer();
        vibrateEnabled = true;
        // Opening here also needs the permission to be held already, checked without prompting the
        // user.
        if (surfaceHolder != null && hasCameraPermission()) {
            openCameraAndStartScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops decoding and drops the handler before the driver closes, so the next resume builds
        // a fresh handler for the reopened camera.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (inactivityTimer != null) {
            inactivityTimer.shutdown();
        }
        // Cancels any pending restart so restartScanner is not run after the activity is
        // destroyed.
        if (captureHandler != null) {
            captureHandler.removeCallbacks(restartScanner);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("QrBindActivity", "surfaceCreated");
        this.surfaceHolder = holder;
        // Request code 7; when the permission is already held this goes straight to
        // handlePermissionResult and opens the camera.
        requestCameraPermission(7);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug("QrBindActivity", "surfaceDestroyed");
        // Clearing it makes the next onResume register the callback again and wait for
        // surfaceCreated.
        surfaceHolder = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * 打开相机，并开始扫码
     */
    private void openCameraAndStartScan() {
        // Without a surface there is nothing to preview on, so the call does nothing until
        // surfaceCreated stores one.
        if (surfaceHolder == null) {
            return;
        }
        initCamera(surfaceHolder);
    }

    public void showNoCameraDialog() {
        // Only one no-camera dialog is built at a time; while the field is set, later calls return
        // at once.
        if (noCameraDialog != null) return;
        Logger.debug("QrBindActivity", "noCameraDialog");
        ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_nocamera, null);
        noCameraDialog = new Dialog(this);
        Window window = noCameraDialog.getWindow();
        Drawable defaultBackground = new ColorDrawable(android.R.color.transparent);
        window.setBackgroundDrawable(defaultBackground);
        noCameraDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noCameraDialog.setContentView(view);
        noCameraDialog.show();
        // Not cancelable, so the user leaves it only through cancel, which also finishes the
        // activity, or through a granted permission.
        noCameraDialog.setCancelable(false);
        TextView cancel = (TextView) view.findViewById(R.id.nocamera_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noCameraDialog.dismiss();
                finish();
            }
        });
        TextView gosetup = (TextView) view.findViewById(R.id.nocamera_gosetup);
        gosetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 交替打开系统设置和重新申请权限
                if (goSetupToggle) {
                    FileUtils.openAppSettings(QrBindActivity.this);
                } else {
                    requestCameraPermission(77);
                }
                // For example, the first tap opens settings, the second asks again with request
                // code 77 and the third opens settings again.
                goSetupToggle = !goSetupToggle;
            }
        });
    }

    /**
     * 初始化蜂鸣器
     */
    private void initBeepPlayer() {
        // Built once and reused across resumes, and not built at all while the ringer has disabled
        // the beep.
        if (playBeepEnabled && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Rewinds after each play so the next start begins at the start of the sound.
                    mp.seekTo(0);
                }
            });
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                // Plays at one tenth volume on both channels.
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // A player that failed to load is dropped, so playBeepAndVibrate skips the beep.
                mediaPlayer = null;
            }
        }
    }

    /**
     * 初始化相机
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // The IOException branch must stay before the general catch; only the general catch is
            // treated as a missing permission and shows the no-permission layout and dialog.
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException e) {// 相机打开失败
            return;
        } catch (Exception e) {// 用户没有授予权限，相机打开失败
            noPermissionLayout.setVisibility(View.VISIBLE);
            showNoCameraDialog();
            return;
        }
        // An existing handler is kept, so repeated calls while scanning do not create a second
        // one.
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, decodeFormats,
                    characterSet, viewfinderView, this);
        }
    }

    @Override
    public void onQrCodeScanned(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        String sn = rawResult.getText();
        Logger.debug("QrBindActivity", "扫描出来的内容为：" + sn);
        // Cancels any restart still pending from an earlier result before this one is handled.
        captureHandler.removeCallbacks(restartScanner);
        // Accepted only with the exact length and prefix, prefix + 16-char SN.
        if (!TextUtils.isEmpty(sn) && sn.length() == snLength && sn.startsWith(snPrefix)) {
            // Because the text starts with the prefix, the first match is at index 0, leaving
            // exactly the 16 SN characters.
            scannedSn = sn.replaceFirst(snPattern, "");
            Cloud134Entity entity = new Cloud134Entity();
            entity.mainsn = scannedSn;
            entity.userid = SessionManager.getInstance().getUserId();
            entity.password = SessionManager.getInstance().getPassword();
            // A scanned bind sends an empty invitation code.
            entity.invitation_code = "";
            requestDeviceBind(entity);
        } else {
            // 提示：无效二维码
            showInvalidQrTip();
            // A bad code resumes decoding after three seconds without contacting the server.
            captureHandler.postDelayed(restartScanner, 3000);
        }
    }

    private void showInvalidQrTip() {
        ToastUtil.showResId(context, R.string.invalid_qr);
    }

    /**
     * Code 0 goes on to the user bind with no dialog; every other code ends in an InfoDialog2
     * whose confirm button, handled in onClick, resumes scanning.
     */
    private void handleBindResult(Cloud134Entity entity) {
        String msg = null;
        switch (entity.code) {
            case 0:// 请求成功
                onBindSuccess();
                return;
            case -2010:// 设备离线
                msg = getString(R.string.device_ofline);
                break;
            case -2011:// 设备已被激活
                // scannedSn is 16 characters long, so this keeps its last four, the characters at
                // indexes 12 to 15.
                String sn = scannedSn.substring(12, scannedSn.length());
                String masterUserId = entity.master_userid;
                if (TextUtils.isEmpty(masterUserId)) {
                    masterUserId = "";
                } else {
                    // An owner id of 7 or more characters is cut to its first 7 plus "...", so
                    // abcdefghij becomes abcdefg..., and an id of exactly 7 characters also gets
                    // the dots.
                    if (masterUserId.length() >= 7) {
                        masterUserId = masterUserId.substring(0, 7) + "...";
                    }
                }
                msg = String.format(getString(R.string.device_activited), sn, masterUserId);
                break;
            case -8001:
                msg = getString(R.string.device_nonentity);
                break;
            default:
                // 请求失败(%s:错误码，%s:错误原因)
                String partErrorMsg = FileUtils.getErrorMessage(context, entity.code);
                // For example, code -5 with no known text gives "(-5)" followed by the
                // unknown-error string.
                msg = String.format("(%s)%s", entity.code, partErrorMsg == null ? getString(R.string.unkonwn_error) : partErrorMsg);
        }
        InfoDialog2 dialog = new InfoDialog2(context, true);
        dialog.setOnConfirmListener(this);
        dialog.showMessage(msg);
    }

    /**
     * 绑定主SN成功
     */
    private void onBindSuccess() {
        // 把主控设备SN，放到设置管理器中
        PreferenceUtils.setDefaultEnterSpaceDevice(scannedSn);
        // Runs only after the SN has been saved as the default device.
        requestUserBind();
    }

    protected void requestUserBind() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        bindEntity = new Cloud103Entity();
        // Uses the same server URL as the device bind; the entity is filled from the session's
        // user detail inside getParams, when Volley builds the body, not when the request is
        // created.
        GsonRequest<Cloud103Entity> gsonRequest = new GsonRequest<Cloud103Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud103Entity.class,
                bindSuccessListener(), bindErrorListener(), bindEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                UserDetailBean user = SessionManager.getInstance().getUserDetail();
                bindEntity.setUserid(user.userid);
                bindEntity.setUsername(user.username);
                bindEntity.setPassword(user.password);
                bindEntity.setCurrpassword(user.display_password);
                bindEntity.setMeiid(user.meiid);
                bindEntity.setMobile(user.mobile);
                bindEntity.setEmail(user.email);
                bindEntity.setAccounttype(user.accounttype);
                return bindEntity.getParams();
            }
        };
        requestQueue.add(gsonRequest);
    }

    private Response.Listener<Cloud103Entity> bindSuccessListener() {
        return new Response.Listener<Cloud103Entity>() {
            @Override
            public void onResponse(Cloud103Entity response) {
                // Code 0 clears the activity stack down to HomeActivity and logs in with the
                // userid and current password stored in bindEntity; any other code goes to the
                // login screen.
                if (response.getCode() == 0) {
                    MeiApp.getActivityStack().finishActivitiesUntil(HomeActivity.class);
                    CloudUtils.loginAndEnter(QrBindActivity.this, response, bindEntity.getUserid(), bindEntity.getCurrpassword());
                } else {
                    // 返回登录页面
                    ActivityUtils.startActivity(QrBindActivity.this, LoginActivity.class, true);
                }
            }
        };
    }

    private Response.ErrorListener bindErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or server error also sends the user to the login screen.
                ActivityUtils.startActivity(QrBindActivity.this, LoginActivity.class, true);
            }
        };
    }

    private void playBeepAndVibrate() {
        // The beep needs both the flag and a prepared player; vibration lasts 200 ms.
        if (playBeepEnabled && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Confirm button of the bind result dialog, which has this activity as its listener.
            case R.id.dialog_info_tv_iknow:
                // 继续扫描
                if (captureHandler != null && restartScanner != null) {
                    captureHandler.postDelayed(restartScanner, 3000);
                }
                break;
            case R.id.qrbind_iv_back:// 返回
                finish();
                break;
            case R.id.qrbind_ll_flashlight:// 闪光灯
                // The icon and label are updated before the torch is switched and show the action
                // the next tap will take.
                flashlightOn = !flashlightOn;// 取反开关状态
                updateFlashlightIcon();
                Camera camera = cameraManager.getCamera();
                if (flashlightOn) {
                    Flashlight.getInstance().turnOn(camera);
                } else {
                    Flashlight.getInstance().turnOff(camera);
                }
                break;
            case R.id.qrbind_ll_manualactivate:// 手动激活
                ActivityUtils.startActivity(this, ManualActivateActivity.class, false);
                break;
        }
    }

    private void updateFlashlightIcon() {
        ImageView qrbind_iv_flashlight = (ImageView) findViewById(R.id.qrbind_iv_flashlight);
        TextView qrbind_tv_flashlight = (TextView) findViewById(R.id.qrbind_tv_flashlight);
        qrbind_iv_flashlight.setImageResource(flashlightOn ? R.drawable.close_flashlight : R.drawable.open_flashlight);
        qrbind_tv_flashlight.setText(flashlightOn ? R.string.close_flashlight : R.string.open_flashlight);
    }

    /**
     * 激活请求
     */
    protected void requestDeviceBind(final Cloud134Entity bindEntity) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        GsonRequest<Cloud134Entity> gsonRequest = new GsonRequest<Cloud134Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud134Entity.class, deviceBindSuccessListener(), deviceBindErrorListener(), bindEntity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Reads the parameter, which shadows the Cloud103 field of the same name.
                return bindEntity.getParams();
            }
        };
        requestQueue.add(gsonRequest);
    }

    private Response.ErrorListener deviceBindErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Scanning resumes after three seconds on any request error, and the toast tells a
                // missing connection apart from other failures.
                if (captureHandler != null) {
                    captureHandler.postDelayed(restartScanner, 3000);
                }
                if (context != null) {
                    if (error instanceof NoConnectionError) {
                        // 请检查网络状态
                        ToastUtil.showResId(context, R.string.login_tip1);
                    } else {
                        // 请求失败，请稍后重试
                        ToastUtil.showResId(context, R.string.login_tip2);
                    }
                }
            }
        };
    }

    private Response.Listener<Cloud134Entity> deviceBindSuccessListener() {
        return new Response.Listener<Cloud134Entity>() {
            @Override
            public void onResponse(Cloud134Entity response) {
                // Every server code, including 0, goes through handleBindResult.
                handleBindResult(response);
                Logger.debug("QrBindActivity", "134返回码为：" + response.code);
            }
        };
    }

    // 请求运行时权限
    public void requestCameraPermission(int reqCode) {
        Logger.debug("QrBindActivity", "requestDangerousPermissions");
        // When the permission is already held, the system prompt is skipped and success is
        // reported directly with the same request code.
        if (hasCameraPermission()) {
            handlePermissionResult(reqCode, true);
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, reqCode);
        }
    }

    /**
     * 判断是否已经授予了权限
     */
    private boolean hasCameraPermission() {
        // Below API 23 permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // SDK版本<23时不需要动态申请权限
            return true;
        } else {
            // 版本大于等于23时，需要动态申请权限
            boolean isQualified = true;
            for (String required : requiredPermissions) {
                boolean isAllGranted = ContextCompat.checkSelfPermission(this, required) == PackageManager.PERMISSION_GRANTED;
                // A permission that is granted but still flagged for a rationale also counts as
                // not held.
                if (!isAllGranted || ActivityCompat.shouldShowRequestPermissionRationale(this, required)) {
                    isQualified = false;
                    break;
                }
            }
            return isQualified;
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantArray) {
        boolean grantResult = true;
        // Any denied entry makes the result false; an empty array leaves it true.
        for (int granted : grantArray) {
            if (granted != PackageManager.PERMISSION_GRANTED) {
                grantResult = false;
            }
        }
        // handlePermissionResult always returns false, so super is always called as well.
        if (!handlePermissionResult(reqCode, grantResult)) {
            super.onRequestPermissionsResult(reqCode, permissions, grantArray);
        }
    }

    /**
     * 处理权限申请结果
     *
     * @param reqCode     请求码
     * @param grantResult 授予、还是拒绝
     * @return 授予：false,  拒绝：false
     */
    public boolean handlePermissionResult(int reqCode, boolean grantResult) {
        Logger.debug("QrBindActivity", "handlePermissionResult:" + grantResult);
        // A grant dismisses and forgets any no-camera dialog, then opens the camera if a surface
        // exists; a denial shows that dialog.
        if (grantResult) {
            if (noCameraDialog != null) {
                noCameraDialog.dismiss();
                noCameraDialog = null;
            }
            openCameraAndStartScan();
        } else {
            showNoCameraDialog();// 此时没授予权限，再弹出框提示一下吧
        }
        return false;
    }

    private void clearState() {

    }
}
