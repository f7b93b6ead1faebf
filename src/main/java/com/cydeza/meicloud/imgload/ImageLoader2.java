/*
 * Routes image requests to Glide, choosing for each file whether a local copy can be shown or the
 * remote load must go through ImageLoader. The loadFileInfo, loadEntity, loadDownload,
 * loadDownloadRequest and loadUploadRequest entry points each unpack a bean's path, size,
 * orientation, media type, file id and device serial, then hand them to loadFile. loadFile first
 * tries a local file whose length matches the expected size. For media type 1 it then tries the
 * original-image cache, and otherwise it calls ImageLoader.displayImage with the current session's
 * uid and device session key. Local hits go through loadImageWithReplace, which binds the file id
 * to the view in ImageLoader and marks the view's state as loaded when Glide delivers the
 * drawable.
 */
package com.cydeza.meicloud.imgload;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.bean.DownloadRequestBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.UploadRequestBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;

import java.io.File;

import org.apache.http.util.TextUtils;

public class ImageLoader2 {

    private int timeoutMillis = 8000;

    /**
     * Lazily created singleton shared by every caller; the private constructor below leaves
     * getInstance as the only way to get an instance.
     */
    private static ImageLoader2 instance;

    private ImageLoader2() {
    }

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists, and the
     * inner check stops a second thread that also saw null from building another one.
     */
    public static ImageLoader2 getInstance() {
        if (instance == null) {
            synchronized (ImageLoader2.class) {
                if (instance == null) {
                    instance = new ImageLoader2();
                }
            }
        }
        return instance;
    }


    /**
     * The int signature becomes a Glide ObjectKey, so the same url with a different signature
     * number is cached as a separate entry; passing a new number forces a fresh load instead of a
     * cache hit.
     */
    public void loadWithSignature(Context context, String url, ImageView imageView, int signature) {
        Glide.with(context)
                .load(url)
                .placeholder(R.color.m_eff3f6)
                .listener(null)
                .dontAnimate()
                .signature(new ObjectKey(String.valueOf(signature)))
                .into(imageView);
    }



    /**
     * 加载资源文件的图片
     *
     * @param context
     * @param imageview
     * @param resourceId
     */
    public void loadResourceId(Context context, ImageView imageview, int resourceId) {
        // After starting the Glide load, the resource id is recorded as a string against the view
        // through ImageLoader.bindView, the same binding that loadImageWithReplace makes with a
        // file id.
        Glide.with(context)
                .load(resourceId)
                .placeholder(R.color.m_eff3f6)
                .dontAnimate()
                .into(imageview);
        ImageLoader.getInstance().bindView(imageview ,resourceId + "" );
    }


    public void loadHeadIcon(Context context, String url, ImageView imageView) {
        // Head icons show the headiconnew drawable as their placeholder while loading.
        loadWithPlaceholder(context,url,imageView , R.drawable.headiconnew);
    }


    /**
     * 设置默认展位
     *
     * @param context
     * @param url
     * @param imageView
     * @param defId
     */
    public void loadWithPlaceholder(Context context, String url, ImageView imageView, int defId) {

        // A null view is ignored and no request is started.
        if (imageView != null) {

            Glide.with(context)
                    .load(url)
                    .dontAnimate()
                    .placeholder(defId)
                    .into(imageView);
        }
    }

    /**
     * 统一Glide的加载过程。
     *
     * @param context
     * @param url           网络地址
     * @param localFilePath 文件本地地址 优先读取本地地址。
     * @param fileLength    文件大小
     * @param imageView
     * @param fileId
     * @param fileName
     * @param mediaType
     */
    public void loadFile(Context context, String url, String localFilePath, long fileLength, int orientation,
                         ImageView imageView, LoadingListener listener, int defId, String fileId, String
                                 fileName, int mediaType, boolean isReplace, int errorId, int flag, String
                                 thumPath, RequestListener<Drawable> requestListener, String yunbangSn) {
        // Without a context nothing is loaded and no listener is ever called.
        if (context == null) return;

        // Step 1: a local path counts only if the file exists and its byte length equals
        // fileLength exactly; for example, a 300 KB partial copy of a 1 MB file fails this check
        // and falls through.
        if (!TextUtils.isEmpty(localFilePath)) {
            File file = new File(localFilePath);
            if (file.exists() && file.length() == fileLength) {
                //本地有文件,
                Logger.debug("MeiImageLoader", "加载本地的图片");
                // Local hits load with the application context rather than the caller's context,
                // so the Glide request follows the application lifecycle.
                loadImageWithReplace(MeiApp.appContext,localFilePath,orientation,
                        imageView, defId, isReplace, errorId,requestListener,fileId);
                return;
            }
        }
        //判断再查看原图目录是否有该文件,如果有,然后显示出原图。
        if (mediaType == 1 && !TextUtils.isEmpty(fileId)) {
            String path = FileUtils.getCacheFilePath(fileId);
            File file = new File(path);
            if (file.exists() && file.length() == fileLength) {
                //本地有文件,
                Logger.debug("MeiImageLoader", "存在于查看原图的目录");
                loadImageWithReplace(MeiApp.appContext, path, orientation, imageView, defId, isReplace,
                        errorId, requestListener, fileId);
                return;
            }
        }
        // Step 3: no local copy matched, so the remote load goes to ImageLoader. The
        // LoadingListener, flag, thumbnail path and device serial are used only on this path,
        // while isReplace and requestListener matter only on the local paths above.
        ImageLoader.getInstance().displayImage(imageView, url,
                SessionManager.getInstance().getUid(), SessionManager.getInstance().getCurrentDeviceSessionKey(),
                orientation, mediaType, listener, defId, errorId, flag, thumPath, fileId, yunbangSn);
    }

    /**
     * 只负责图片加载。
     * @param context
     * @param url
     * @param orientation
     * @param imageView
     * @param defId
     * @param isReplace
     * @param errorId
     * @param listener  与外部交互接口。
     */
    public void loadImageWithReplace(Context context, String url, int orientation,
                                     final ImageView imageView, int defId, boolean isReplace, int errorId, final
                                     RequestListener<Drawable> listener, String fileId) {
        if (context == null) return;
        // The label only tags debug log lines with the view's hash and the file id, so the start
        // and completion of one load can be paired.
        String label = String.format("iv_hashCode:"+imageView.hashCode()+"---fileid:" + fileId);

        ImageLoader.getInstance().bindView(imageView ,fileId);

        // When ImageLoader reports that this view is already bound to the same file id, isReplace
        // is forced off so the placeholder is not put up for an image that is already shown.
        if(ImageLoader.getInstance().isSameImageBound(imageView ,fileId)){
            //判断ImageView中绑定的图片是否相同。
            isReplace = false ;
        }
        // Wraps the caller's listener: both callbacks forward to it when it is present and return
        // false, so Glide still sets the resource or the error drawable on the view itself.
        RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (listener != null) {
                    listener.onLoadFailed(e, model, target, isFirstResource);
                }
                return false;
            }


            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource
                    dataSource, boolean isFirstResource) {
                Logger.debug("MeiImageLoader","加载完成，drawable:"+resource + "---lable:" + label);
                if (listener != null) {
                    listener.onResourceReady(resource, model, target, dataSource, isFirstResource);
                }

                // On success, the view's ViewState kept by ImageLoader is flagged as loaded, if
                // one exists.
                ImageLoader.ViewState viewState = ImageLoader.getInstance().getViewState(imageView);
                if(viewState != null){
                    viewState.loaded = true ;
                }
                return false;
            }
        };

        // Only this branch sets defId as a placeholder; both branches set errorId for failures and
        // disable animation.
        if (isReplace) {
            Logger.debug("MeiImageLoader","isReplace--"+label);
            //预设的图片，加载失败的图片。
            Glide.with(context).load(url).placeholder(defId).error(errorId).
                    listener(requestListener).dontAnimate().into(imageView);
        } else {
            //加载失败的图片。
            Logger.debug("MeiImageLoader","not_isReplace--"+ label);
            Glide.with(context).load(url).dontAnimate().listener(requestListener).error(errorId)
                    .into(imageView);
        }
    }

    /**
     * 可以外部设置是否替换
     *
     * @param context
     * @param fileInfo
     *
     * @param imageView
     * @param defId
     * @param errorId
     * @param flag
     */
    public void loadFileInfo(Context context, FileInfo fileInfo, ImageView
            imageView, LoadingListener listener, int defId, boolean isReplace, int errorId, int flag) {
        // Convenience overload: no RequestListener is given, so null is passed.
        loadFileInfo(context, fileInfo, imageView, listener, defId, isReplace, errorId, flag, null);
    }

    public void loadFileInfo(Context context, FileInfo fileInfo, ImageView
            imageView,  int defId, int errorId, int flag, boolean isReplace) {
        // The argument order differs from the other overloads because isReplace comes last; the
        // LoadingListener and the RequestListener are both null here.
        loadFileInfo(context, fileInfo, imageView, null, defId, isReplace, errorId, flag, null);
    }

    public void loadFileInfo(Context context, FileInfo fileInfo, ImageView
            imageView, LoadingListener listener, int defId, boolean isReplace, int errorId, int
                                     flag, RequestListener<Drawable> requestListener) {
        // FileInfo mapping: filepath is the remote url, localpath is the preferred local copy, and
        // thumbpath is passed on as the thumbnail path for the remote load.
        String localPath = fileInfo.localpath;
        String fileName = fileInfo.filename;
        String fileId = fileInfo.fileid;
        long fileLength = fileInfo.filesize;
        int orientation = fileInfo.orientation;
        int mediaType = fileInfo.mediatype;
        String thumPath = fileInfo.thumbpath;
        loadFile(context, fileInfo.filepath, localPath, fileLength, orientation, imageView, listener,
                defId, fileId, fileName, mediaType, isReplace, errorId, flag, thumPath, requestListener,fileInfo.yunbang_sn);
    }

    public void loadFileInfo(Context context, FileInfo fileInfo, ImageView
            imageView, int defId, int errorId, int flag) {
        // isReplace defaults to true, so the placeholder is shown unless the view already holds
        // the same file.
        loadFileInfo(context, fileInfo, imageView, null, defId, true, errorId, flag, null);
    }


    /**
     * Entity3160 supplies no thumbnail path, and both listeners are null; the device serial comes
     * from getDeviceSn.
     */
    public void loadEntity(Context context, Entity3160 entity, ImageView imageView, int defId, int errorId, int flag) {
        String localPath = entity.localpath;
        String fileName = entity.filename;
        String fileId = entity.fileid;
        long fileLength = entity.filesize;
        int orientation = entity.orientation;
        int mediaType = entity.mediaType;
        loadFile(context, entity.filepath, localPath, fileLength, orientation, imageView, null, defId, fileId,
                fileName, mediaType, true, errorId, flag, null, null,entity.getDeviceSn());
    }


    public void loadDownload(Context context, DownloadBean bean, ImageView imageView, int defId, int errorId, int flag) {
        String localPath = bean.savepath;
        String fileName = bean.filename;
        String fileId = bean.file_id;
        long fileLength = bean.filesize;
        int orientation = bean.orientation;
        int mediaType = bean.mediatype;

        // A download's savepath is checked first as the local copy, before the cache and the
        // remote filepath.
        loadFile(context, bean.filepath, localPath, fileLength, orientation, imageView, null, defId, fileId, fileName,
                mediaType, true, errorId, flag, null, null , bean.yunbang_sn);
    }

    public void loadDownloadRequest(Context context, DownloadRequestBean bean, ImageView imageView, int defId, int errorId, int flag) {
        String localPath = null;
        String fileName = bean.displayName;
        String fileId = bean.fileId;
        long fileLength = bean.size;
        int orientation = bean.orientation;
        int mediaType = bean.mediaType;

        // No local path is given, so only the media-type-1 cache check or the remote load can
        // apply.
        loadFile(context, bean.path, localPath, fileLength, orientation, imageView, null, defId, fileId, fileName,
                mediaType, true, errorId, flag, null, null , bean.deviceSn);
    }

    public void loadUploadRequest(Context context, UploadRequestBean bean, ImageView imageView, int defId, int errorId, int flag) {
        String localPath = null;
        String fileName = bean.displayName;
        String fileId = bean.fileId;
        long fileLength = bean.size;
        int orientation = bean.orientation;
        int mediaType = bean.mediaType;

        // The upload's localPath goes in as the url argument while the local-path argument is
        // null, so step 1 is skipped and the path reaches ImageLoader unless the cache check
        // matches.
        loadFile(context, bean.localPath, localPath, fileLength, orientation, imageView, null, defId, fileId, fileName,
                mediaType, true, errorId, flag, null, null , bean.yunbangSn);
    }
}
