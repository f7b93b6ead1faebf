/*
 * Scans a QR code with the camera and hands its text back to the caller. The camera is opened only
 * when the preview surface exists and the CAMERA permission is granted. surfaceCreated,
 * onRequestPermissionsResult and onResume can each start it. onPause stops the decoding handler
 * and closes the camera driver, so a later resume starts cleanly. A decoded code arrives through
 * onQrCodeScanned, which ends the screen with the text.
 */
package com.cydeza.meicloud.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.callback.QrCodeCallback;
import com.mining.app.zxing.camera.CameraManager;
import com.mining.app.zxing.decoding.CaptureActivityHandler;
import com.mining.app.zxing.decoding.InactivityTimer;
import com.mining.app.zxing.view.ViewfinderView;

/** 扫描二维码，扫描结果以 "qr" 返回，结果码 1283 */
public class CommonQrActivity extends BaseTitleAct implements SurfaceHolder.Callback, View.OnClickListener,
        QrCodeCallback {

    /**
     * Non-null only while decoding runs. onPause sets it back to null so that onResume knows it
     * must restart.
     */
    private CaptureActivityHandler captureHandler;
    private ViewfinderView viewfinderView;
    private InactivityTimer inactivityTimer;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. initCamera cannot open the driver
     * without it.
     */
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_common_qr);
        initStatusBarDarkFont();
        viewfinderView = (ViewfinderView) findViewById(R.id.common_qr_viewfinder);
        findViewById(R.id.common_qr_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
        // CameraManager must be initialised here, before initCamera or onPause call
        // CameraManager.get().
        CameraManager.init(getApplication());
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 扫描在 surfaceCreated 之后开始
        if (surfaceHolder == null) {
            ((SurfaceView) findViewById(R.id.common_qr_preview)).getHolder().addCallback(this);
        } else if (captureHandler == null) {
            // The surface survived the pause, so only the camera and the decoder need restarting.
            initCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        // Called on every pause, even if the camera never opened.
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is created once in initData, so it is shut down once here rather than on every
        // pause.
        inactivityTimer.shutdown();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        } else {
            // The answer arrives in onRequestPermissionsResult, and a denial there closes the
            // screen.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 7);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission result is treated as the camera one. A denial or an empty result finishes
        // the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        } else {
            finish();
        }
    }

    private void initCamera() {
        if (surfaceHolder == null) {
            return;
        }
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (Exception e) {// 相机打开失败
            // If opening fails, no decoder is created, so nothing is scanned until a later resume
            // tries again.
            return;
        }
        // Guards against a second decoder when more than one path calls this method.
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, null, null, viewfinderView, this);
        }
    }

    @Override
    public void onQrCodeScanned(Result result, Bitmap bitmap) {
        inactivityTimer.onActivity();
        Intent intent = new Intent();
        intent.putExtra("qr", result.getText());
        setResult(1283, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.common_qr_iv_back) {
            finish();
        }
    }
}
