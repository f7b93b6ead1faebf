package com.cydeza.meicloud.callback;

import android.graphics.Bitmap;

import com.google.zxing.Result;

/**
 * 二维码回调
 */
public interface QrCodeCallback {

    /**
     * 二维码识别结果
     *
     * @param result Result
     * @param bitmap Bitmap
     */
    void onQrCodeScanned(Result result, Bitmap bitmap);
}
