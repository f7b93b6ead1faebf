package com.cydeza.meicloud.imgload;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface LoadingListener {

    void onLoadingStart();

    /**
     * 加载失败
     * @param fileId 加载图片的id
     * @param target 加载的目标对象
     */
    void onLoadingFailed(String fileId, ImageView target, int code);

    /**
     * 加载成功的回调
     * @param fileId 加载的id
     * @param target 加载的目标
     * @param bitmap 原始的Bitmap
     * @return 需要从新构造一个bitmap
     */
    Bitmap onLoadingComplete(String fileId, ImageView target, Bitmap bitmap);

    /**
     * 加载取消的方法
     * @param fileId 加载图片的id
     * @param target 加载的目标对象
     */
    void onLoadingCancelled(String fileId, ImageView target);
}
