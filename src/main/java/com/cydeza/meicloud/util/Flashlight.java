/*
 * Switches a camera's flash between torch and off. The singleton holds no state and only edits the
 * parameters of the Camera passed in.
 */
package com.cydeza.meicloud.util;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera torch. Without a camera, or on a camera without a torch, nothing happens.
 */
public class Flashlight {
    private static final Flashlight INSTANCE = new Flashlight();

    public static Flashlight getInstance() {
        return INSTANCE;
    }

    public void turnOn(Camera camera) {
        setFlashMode(camera, Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void turnOff(Camera camera) {
        setFlashMode(camera, Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(Camera camera, String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // A null list means the camera offers no flash modes; the check keeps an unsupported mode
        // away from setParameters.
        if (modes == null || !modes.contains(mode)) {
            return;
        }
        parameters.setFlashMode(mode);
        // The mode change takes effect only when the parameters are written back here.
        camera.setParameters(parameters);
    }
}
