/*
 * Resolves cache locations, copies files, and starts the file and home screens. Cache paths come
 * from internal storage when external storage is unmounted and removable, and from the external
 * cache directory otherwise. The openFileActivity overloads all pass ShowMode 0 and the FileInfo
 * under SkipFileInfo to FileActivity. They differ only in the extras they add on top.
 */
package com.cydeza.meicloud.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.cydeza.meicloud.activity.FileActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.bean.FileInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 跳转 文件打开界面的工具类
 */

public class FileUtils2 {


    /**
     * 获取缓存目录下的子目录（不存在则创建）
     */
    public static File getCacheFile(Context context, String urlStr) {
        return getCacheFile(context, urlStr, null);
    }

    public static File getCacheFile(Context context, String urlStr, String fileName) {
        String dirPath;
        String externalStorageState = Environment.getExternalStorageState();
        // Both conditions must hold to fall back to the internal cache; non-removable external
        // storage is used even when it is not reported as mounted.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState) && Environment.isExternalStorageRemovable()) {
            dirPath = context.getCacheDir().getPath();
        } else {
            dirPath = context.getExternalCacheDir().getPath();
        }
        // urlStr is joined as a relative path, so "a/b" gives nested directories.
        File file = new File(dirPath + File.separator + urlStr);
        // The mkdirs result is only logged, so callers get the File back whether or not the
        // directory now exists.
        if (!file.exists() || !file.isDirectory()) {
            boolean mkdirs = file.mkdirs();
            Logger.debug("wensi", "创建目录:" + file + "--结果：" + mkdirs);
        }
        if (fileName != null && fileName.length() > 0) {
            // Only the directory is created; the returned child file is not.
            return new File(file.getAbsoluteFile(), fileName);
        }
        return file;
    }

    /**
     * 跳转到 文件打开UI界面
     */
    public static void openFileActivity(Activity activity, FileInfo fileInfo,boolean isHome) {
        Bundle bundle = new Bundle();
        bundle.putInt("ShowMode", 0);
        bundle.putParcelable("SkipFileInfo",fileInfo);
        ActivityUtils.startActivity(activity, FileActivity.class, bundle, false);
    }


    public static void openFileActivity(Activity activity,FileInfo fileInfo,String DefaultSelectDeviceSN){
        Bundle bundle = new Bundle();
        bundle.putInt("ShowMode",0);
        bundle.putParcelable("SkipFileInfo",fileInfo);
        // Adds the serial under DeviceSn on top of the two common extras.
        bundle.putString("DeviceSn",DefaultSelectDeviceSN);
        ActivityUtils.startActivity(activity,FileActivity.class,bundle,false);
    }

    /**
     * 跳转到文件界面，附带 SkipMode 为 1
     */
    public static void openFileActivity(Activity activity, FileInfo fileInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt("ShowMode", 0);
        bundle.putParcelable("SkipFileInfo", fileInfo);
        // Adds SkipMode 1 on top of the two common extras.
        bundle.putInt("SkipMode", 1);
        ActivityUtils.startActivity(activity, FileActivity.class, bundle, false);
    }

    /**
     * 进入首页界面
     */
    public static void openHome(Activity activity){
        Intent intent = new Intent(activity,HomeActivity.class);
        // REORDER_TO_FRONT brings an existing HomeActivity in the task to the front instead of
        // creating another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }
    /**
     * 缓存头像文件
     */
    public static File getHeadImageFile(Context context){
        // The temp directory is not created here; a caller writing head.jpg needs it to exist.
        return new File(context.getExternalCacheDir()+File.separator+"temp","head.jpg");
    }

    /**
     * 文件复制方法---复制成功返回true
     */
    public static boolean copyFile(File sourceFile, File destFile) {
        if (sourceFile == null || destFile == null) {
            return false;
        }
        boolean ret = false;
        BufferedInputStream bin = null;
        BufferedOutputStream bos = null;
        try {
            bin = new BufferedInputStream(new FileInputStream(sourceFile));
            bos = new BufferedOutputStream(new FileOutputStream(destFile));
            // 1024 * 512 = 524288 bytes are read per pass.
            byte[] buff = new byte[1024 * 512];
            int len;
            while ((len = bin.read(buff)) != -1) {
                bos.write(buff, 0, len);
                // Flushing each chunk puts all bytes into the file before the length check below,
                // which runs while the stream is still open.
                bos.flush();
            }
            // Success means equal byte lengths; the contents are not compared.
            if (sourceFile.length() == destFile.length()) {
                ret = true;
            }
        } catch (Exception e) {
            // Any failure, including a missing source, leaves ret false; both streams are still
            // closed in finally.
            Logger.error("MbkFileUtils", "拷贝文件时发生异常:" + destFile, e);
        } finally {
            // 关闭流
            IoUtils.closeQuietly(bin);
            IoUtils.closeQuietly(bos);

        }
        return ret;
    }

}
