/*
 * Holds process-wide network settings as mutable static fields, with defaults that any caller may
 * overwrite. Its one helper asks the system media scanner to index a single file by broadcasting a
 * scan intent whose data is a URI built by FileUtils.
 */
package com.cydeza.meicloud.constant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cydeza.meicloud.util.FileUtils;

import java.io.File;

@SuppressLint("UseSparseArrays")
public class AppConfig {
    public static String address;
    public static int port = 9999;
    public static String hotspotIp = "192.168.43.1";
    public static String serverIp = "203.0.113.10";
    public static boolean enabled = true;

    public static void scanMediaFile(Context context, String path) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = FileUtils.buildFileUri(context, new File(path));
        scanIntent.setData(uri);
        context.sendBroadcast(scanIntent);
    }
}
