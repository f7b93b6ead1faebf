/*
 * Uploads the current day's log file as a multipart POST to the log-upload URL. sendUploadRequest
 * works on a new background thread: it builds a Volley queue on MultiPartStack, copies the
 * date-named log to a timestamped copy that carries the session uid, and passes that copy to
 * addPutUploadFileRequest under the field "upfile". When a response succeeds, mSuccessListener
 * deletes the files named by tempPath1 and tempPath2. Those fields are therefore shared between
 * the upload thread and Volley's response delivery.
 */
package com.cydeza.meicloud.volley;

import com.cydeza.meicloud.R;
import android.annotation.SuppressLint;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.constant.StoragePaths;
import com.cydeza.meicloud.volley.upload.MultiPartStack;
import com.cydeza.meicloud.volley.upload.MultiPartStringRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class ClientHttp {
    /**
     * Created lazily by getInstance and then reused on every later call.
     */
    private static ClientHttp clienthttp;
    /**
     * Paths of the temporary copies that the success listener deletes; sendUploadRequest sets
     * tempPath2 on each upload.
     */
    private String tempPath1 = "";
    private String tempPath2 = "";
    Response.Listener<String> mSuccessListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // A null path is replaced with an empty string, so the File constructor is never given
            // null.
            File file = new File(tempPath1 != null ? tempPath1 : "");
            if (file.exists()) {
                file.delete();
            }
            file = new File(tempPath2 != null ? tempPath2 : "");
            if (file.exists()) {
                file.delete();
            }
        }
    };
    Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error == null || error.networkResponse == null)
                return;
        }
    };
    /**
     * sdf builds the source log name (yyyy-MM-dd.log), and sdf2 adds the time down to seconds so
     * that each copy gets its own name.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    /**
     * Private, so instances come only from getInstance.
     */
    private ClientHttp() {
    }

    public static ClientHttp getInstance(){
        if (clienthttp==null){
            clienthttp = new ClientHttp();
        }
        return clienthttp;
    }

    /**
     * 发送ｌｏｇ文件
     */
    public void sendUploadRequest() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each call creates a fresh queue, with MultiPartStack as its HTTP stack.
                RequestQueue mRequestQueue = Volley.newRequestQueue(MeiApp.appContext, new MultiPartStack());
                long id = SessionManager.getInstance().getUid();
                // For example, uid 42 gives logcat/android_42_<date>_<time>.log in the vendor
                // directory.
                tempPath2 = StoragePaths.vendorDir + "logcat/android_" + id + "_" + sdf2.format(new Date()) + ".log";
                Map<String, String> mParams = new HashMap<String, String>();
                // Only today's log is a candidate; if it does not exist, nothing is copied or
                // sent.
                File file = new File(StoragePaths.vendorDir + "logcat/" + sdf.format(new Date()) + ".log");
                if (file.exists()) {
                    // The upload sends a copy, so the success listener deletes only the copy and
                    // leaves the original log in place.
                    File file2 = new File(tempPath2);
                    try {
                        InputStream is = new FileInputStream(file);
                        OutputStream os = new FileOutputStream(file2);
                        byte[] buffer = new byte[1024];
                        int count = 0;
                        // Copies in 1 KB chunks until read reports no more bytes.
                        while ((count = is.read(buffer)) > 0) {
                            os.write(buffer, 0, count);
                        }
                        is.close();
                        os.close();
                    } catch (Exception e1) {
                    }
                    // The upload is still queued even if the copy throws, since the exception is
                    // caught and ignored.
                    Map<String, File> mFileUpload = new HashMap<String, File>();
                    mFileUpload.put("upfile", file2);
                    // No extra form fields are sent, and the tag is null.
                    addPutUploadFileRequest(mRequestQueue, MeiApp.appContext.getString(R.string.log_upload_url), mFileUpload, mParams, mSuccessListener, mErrorListener, null);
                }
            }
        }).start();
    }

    /**
     * 添加上传文件请求
     */
    public void addPutUploadFileRequest(RequestQueue mRequestQueue, String url, Map<String, File> mFileUpload, Map<String, String> mParams, Response.Listener<String> mSuccessListener, Response.ErrorListener mErrorListener, Object tag) {
        // Without a URL or a success listener, the method returns without building a request.
        if (url == null || mSuccessListener == null) {
            return;
        }
        // The anonymous subclass exposes the caller's file and parameter maps through the
        // MultiPartRequest getters.
        MultiPartStringRequest request = new MultiPartStringRequest(Request.Method.POST, url, mSuccessListener, mErrorListener) {
            @Override
            public Map<String, File> getFileUploads() {
                return mFileUpload;
            }

            @Override
            public Map<String, String> getStringUploads() {
                // 添加相关参数
                return mParams;
            }
        };
        // With a null queue, the request is built but never sent.
        if (mRequestQueue != null) {
            mRequestQueue.add(request);
        }
    }

}
