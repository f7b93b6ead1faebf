/*
 * Sends diagnostics to the server and gathers device details. uploadErrorLogs hands off to
 * ClientHttp. uploadDatabaseFiles lists the app's database directory and queues one multipart
 * request per file on a dedicated Volley queue. collectDeviceInfo returns ordered key/value pairs.
 * Upload results are only logged, and nothing is retried.
 */
package com.cydeza.meicloud.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.volley.ClientHttp;
import com.cydeza.meicloud.volley.upload.MultiPartStack;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads the error log and the app databases through ClientHttp's log upload, and collects the
 * device fields written at the top of a crash report.
 */
public class LogManager {
    private static final String TAG = "LogManager";

    public static void uploadErrorLogs(Context context) {
        // context is not used here.
        ClientHttp.getInstance().sendUploadRequest();
    }

    /**
     * Each database file goes in its own request, in the multipart field upfile that the log
     * upload uses.
     */
    public static void uploadDatabaseFiles(Context context) {
        // getDatabasePath only builds a path, so its parent is the databases directory whether or
        // not a database named x exists; listFiles gives null when that directory is missing or
        // unreadable.
        File[] files = context.getDatabasePath("x").getParentFile().listFiles();
        if (files == null) {
            return;
        }
        // Every call creates a new queue built on MultiPartStack rather than using a shared one.
        RequestQueue queue = Volley.newRequestQueue(context, new MultiPartStack());
        String url = context.getString(R.string.log_upload_url);
        Response.Listener<String> done = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.debug(TAG, "database file uploaded");
            }
        };
        Response.ErrorListener failed = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.warn(TAG, "database upload failed: " + error);
            }
        };
        for (File file : files) {
            // Subdirectories are skipped; every regular file in the directory is sent.
            if (file.isFile()) {
                Map<String, File> upload = new HashMap<String, File>();
                upload.put("upfile", file);
                ClientHttp.getInstance().addPutUploadFileRequest(queue, url, upload,
                        new HashMap<String, String>(), done, failed, null);
            }
        }
    }

    public static Map<String, String> collectDeviceInfo(Context context) {
        // LinkedHashMap keeps insertion order, so the report header lists the version fields
        // before the build fields.
        Map<String, String> info = new LinkedHashMap<String, String>();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("versionName", pi.versionName);
            info.put("versionCode", String.valueOf(pi.versionCode));
        } catch (Exception e) {
            // A missing package entry drops only the version fields; the build fields below are
            // still added.
            Logger.warn(TAG, "no package info: " + e);
        }
        info.put("MANUFACTURER", Build.MANUFACTURER);
        info.put("MODEL", Build.MODEL);
        info.put("RELEASE", Build.VERSION.RELEASE);
        info.put("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        return info;
    }
}
