/*
 * Uploads an avatar on its own thread. run fetches the image through Glide at 480x480, copies it
 * to a fixed file, decodes it, Base64-encodes it as PNG, and queues a Volley POST that carries the
 * encoded image. When the server's reply has a non-empty face URL, the listener writes that URL
 * into the in-memory session user detail and into the user detail table.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.constant.StoragePaths;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.protocol.model.Cloud116Entity;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

public class AvatarUploadThread extends Thread {

    private Context context;
    private long meiId;
    private String sessionKey;
    private String base64Image;
    private String imageUrl;//要上传的图像

    public AvatarUploadThread(Context context, long meiId, String sessionKey, String url) {
        this.context = context;
        this.meiId = meiId;
        this.sessionKey = sessionKey;
        this.imageUrl = url;
    }

    @Override
    public void run() {
        // No Runnable was passed to the Thread constructor, so this call has no effect.
        super.run();
        try {
            // get() blocks until the download finishes, which is why this runs on the thread and
            // not on the caller. Any failure here or in the copy lands in the catch below, and
            // nothing is uploaded.
            File file = Glide.with(context)//使用的上下文
                    .load(imageUrl)//加载的资源，可以是本地路径或者是网络路径
                    .downloadOnly(480, 480)//设置目标的宽高
                    .get();
            //拷贝到自己指定的位置
            File source = new File(StoragePaths.shellCloudDir + "small.jpg");
            // The copy always targets the same small.jpg path, so each upload overwrites the
            // previous file.
            if (FileUtils2.copyFile(file, source)) {
                Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
                base64Image = encodeBitmap(bitmap);
                if (TextUtils.isEmpty(base64Image)) {
                    return;
                }
                // 将图像上传到服务器
                uploadFaceImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored; Base64.DEFAULT breaks the
        // output into lines.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * 更新账号信息
     */
    protected void uploadFaceImage() {
        RequestQueue queue = MyVolley.getRequestQueue();
        final Cloud116Entity entity = new Cloud116Entity();
        GsonRequest<Cloud116Entity> gsonRequest = new GsonRequest<Cloud116Entity>(
                Request.Method.POST, ServerUrl.defaultUrl, Cloud116Entity.class,
                createFaceUrlListener(), FileUtils.getErrorListener(context, false),entity) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the request body, after run has set
                // base64Image, so the entity is filled at that point and not when the request is
                // created.
                entity.setMeiid(meiId);
                // An empty sessionKey falls back to the session key.
                entity.setSessionkey(TextUtils.isEmpty(sessionKey) ? SessionManager.getInstance().getSessionKey() : sessionKey);
                entity.setFaceimg(base64Image);
                entity.setFaceid(0);
                entity.setExtendname(".jpg");
                return entity.getParams();
            }
        };
        queue.add(gsonRequest);
    }

    private Response.Listener<Cloud116Entity> createFaceUrlListener() {
        return new Response.Listener<Cloud116Entity>() {
            @Override
            public void onResponse(Cloud116Entity response) {
                handleResponse(response);
            }

            public void handleResponse(Cloud116Entity response) {
                String faceurl = response.getFaceurl();
                // A null or empty face URL leaves both the session and the database unchanged.
                if (faceurl == null || faceurl.equals("")) {
                } else {
                    // 更新一下数据库和本地
                    SessionManager.getInstance().getUserDetail().faceurl = response.getFaceurl();
                    UserDetailDao.getInstance().updateFaceUrl(SessionManager.getInstance().getUid(), response.getFaceurl());
                }
            }
        };
    }
}
