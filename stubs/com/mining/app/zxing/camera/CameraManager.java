// Stand-in for the QR demo's capture class com.mining.app.zxing.camera.CameraManager: the camera is a device, so none is opened.
package com.mining.app.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * openDriver opens nothing and getCamera gives null; the zxing sample's opens the camera.
 */
public class CameraManager {
    private static CameraManager cameraManager;

    private CameraManager(Context context) {
    }

    public static CameraManager init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
        return cameraManager;
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
    }

    public void closeDriver() {
    }

    public Camera getCamera() {
        return null;
    }
}
