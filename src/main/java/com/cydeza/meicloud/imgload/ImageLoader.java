/*
 * Loads images into ImageViews from one of three sources, tried in order: a file already
 * downloaded to local storage, cached thumbnail bytes in memory or on disk, or a network request
 * sent through ProtocolManager. displayImage binds a view to a file id in viewStates and runs a
 * LoadTask on a pool thread, which either shows a local result or posts a request to the handler.
 * Network requests are limited per device serial number, and extra requests wait in pendingBySn
 * until finishRequest frees a slot. Each step rechecks that the view is still bound to the same
 * file id, so a reused view drops stale results. init must run before loading, because it sets
 * context and both caches.
 */
package com.cydeza.meicloud.imgload;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.bumptech.glide.Glide;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.LoadNetPhotoBean;
import com.cydeza.meicloud.cache.DiskCache;
import com.cydeza.meicloud.db.DownloadDao;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.ProtocolManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.protocol.bmodel.Entity3209;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.util.BitmapRotationUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.IoUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.Md5Utils;
import com.mob.tools.network.BufferedByteArrayOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class ImageLoader {

    private String logTag="MbkLoader";
    /**
     * Singleton created lazily by getInstance under a class lock.
     */
    private static ImageLoader instance;
    private DiskCache diskCache;
    /**
     * Size limit passed to DiskCache.open; it is only read when the disk cache is first opened.
     */
    private long diskCacheSize;
    /**
     * Upper bound on requests in flight for each device serial number; tryStartRequest queues
     * beyond it and drainPending fills freed slots.
     */
    private int maxConcurrent = 3;
    /**
     * Holds encoded image bytes rather than decoded bitmaps, keyed by buildThumbKey; sizeOf weighs
     * entries by byte length, so the limit set in initMemoryCache is a byte count.
     */
    private LruCache<String, byte[]> memoryCache;
    private Context context;
    /**
     * Shown when displayImage gets an empty path and its fallbackResId is below 1.
     */
    private int defaultResId;

    /**
     * Keyed by ImageView hashCode; the ViewState's url holds the file id the view should currently
     * show, and isViewBoundTo compares against it at every stage.
     */
    public HashMap<Integer, ViewState> viewStates = new HashMap<>();

    private ImageLoader() {

    }
    /**
     * LoadTask runs here, off the handler thread, so its cache and database reads do not block
     * view updates.
     */
    private LazyExecutor executor = ExecutorPools.getPool3();
    /**
     * Requests sent and awaiting a response, grouped by serial number; the size of each list is
     * compared with maxConcurrent.
     */
    private HashMap<String, List<LoadNetPhotoBean>> runningBySn = new HashMap<>();
    /**
     * Requests waiting for a free slot, kept in arrival order per serial number and started by
     * drainPending.
     */
    private HashMap<String, List<LoadNetPhotoBean>> pendingBySn = new HashMap<>();
    /**
     * Re-submits a bean; scheduleRetry sends it after a delay.
     */
    private final static int SUCCESS_REQUEST_TASK = 1288;

    /**
     * Network entities are given this handler through setHandler and report back with
     * SUCCESS_REQUEST_BACK or REQUEST_RETRY; LoadTask sends SHOW_BITMAP. It runs on the looper of
     * the thread that constructed the singleton.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS_REQUEST_BACK:
                    IEntity entity= (IEntity) msg.obj;
                    if (entity==null){
                        return;
                    }
                    dispatchEntity(entity);
                    break;
                case REQUEST_RETRY:
                    IEntity retryEntity= (IEntity) msg.obj;
                    if (retryEntity==null){
                        return;
                    }
                    dispatchRetry(retryEntity);
                    break;
                case SUCCESS_REQUEST_TASK:
                    LoadNetPhotoBean submitBean = (LoadNetPhotoBean) msg.obj;
                    if (submitBean == null) return;
                    submitRequest(submitBean);
                    break;
                case SHOW_BITMAP:
                    DisplayInfo info = (DisplayInfo) msg.obj;
                    if (info == null) return;
                    // A file already on local storage is handed to ImageLoader2 to load from its
                    // path; the byte caches here are bypassed.
                    ImageLoader2.getInstance().loadImageWithReplace(
                            MeiApp.appContext, info.localPath, info.orientation,
                            info.view, info.resId, info.showPlaceholder,
                            info.fallbackResId, null, info.fileId);
                    break;
            }
        }
    };

    /**
     * Only Entity3209 responses are handled; other entity types are ignored.
     */
    private void dispatchEntity(IEntity entity) {
        if (entity instanceof Entity3209) {
            handleLoadResponse((Entity3209) entity);
        }
    }

    /**
     * Handles one network response: the slot is freed first, then the result is shown only if the
     * view still wants this file. A bean gets at most one retry driven by an error code, because
     * errorCount reaching 2 always fails. Separately, a buffer that cannot be decoded at thumb
     * level 1 moves the bean to level 2 once.
     */
    private void handleLoadResponse(final Entity3209 entity) {
        LoadNetPhotoBean bean = entity.mLoadNetPhotoBean;
        if (bean == null) return;
        // Freeing the slot before the binding check lets pending requests for this serial number
        // start even when this result is discarded.
        finishRequest(bean);
        Logger.debug(logTag, "返回decode:" + entity.code + "---path:" + entity.filepath);
        // A rebound view drops the result, and its bytes are not cached either.
        if (!isViewBoundTo(bean.imageView, bean.fileid)) {
            Logger.warn(logTag, "图片被替换，取消本次任务" + bean.path);
            return;
        }
        if (entity.code == 0) {
            if (entity.fileBuf == null || entity.fileBuf.length <= 0) {
                onLoadFailed(bean, entity.code);
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(entity.fileBuf, 0, entity.fileBuf.length);
            if (bitmap == null) {
                // Retrying at level 2 leaves errorCount unchanged; a second decode failure, now at
                // level 2, ends in onLoadFailed.
                if (bean.thumbLevel == 1) {
                    bean.thumbLevel = 2;
                    submitRequest(bean);
                } else {
                    onLoadFailed(bean, entity.code);
                }
                return;
            }
            onLoadSuccess(bean, bitmap, entity.fileBuf);

        } else {
            // First error: errorCount becomes 1, so the code checks below may resubmit. Any later
            // error makes it 2, and 2 > 1 fails at once.
            bean.errorCount++;
            if (bean.errorCount > 1) {
                onLoadFailed(bean, entity.code);
                return;
            }
            // The failed path matching thumbPath means sendNetworkRequest tried the small
            // thumbnail path; the bean then retries with its own path at level 2. Otherwise the
            // database record for the path is deleted on a background pool and the load fails.
            if (entity.code == -4007) {
                if (entity.filepath != null && entity.filepath.equals(bean.thumbPath)) {
                    bean.thumbLevel = 2;
                    submitRequest(bean);
                } else {
                    ExecutorPools.getCachedPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            SpaceFilesDbManager.deleteByPath(bean.path);
                        }
                    });
                    onLoadFailed(bean, entity.code);
                }
                return;
            }
            if (entity.code == -4011) {
                // Resubmits at level 2 unless the bean is already there, in which case it falls
                // through to onLoadFailed.
                if (bean.thumbLevel != 2) {
                    bean.thumbLevel = 2;
                    submitRequest(bean);
                    return;
                }
            }
            onLoadFailed(bean, entity.code);
        }

    }

    /**
     * The listener is told first; the error resource is then shown through showBitmap, which marks
     * the view loaded if it is still bound.
     */
    private void onLoadFailed(LoadNetPhotoBean bean, int code) {
        if (bean.loadingListener != null)
            bean.loadingListener.onLoadingFailed(bean.fileid, bean.imageView, code);
        Logger.error(logTag, "图片获取不成功，设置默认错误图片：" + bean.imageView + "--path:" + bean.path);
        Bitmap errorBitmap = BitmapFactory.decodeResource(context.getResources(), bean.errorResid);
        showBitmap(bean.imageView, errorBitmap, bean.loadingListener, bean.fileid);
    }

    /**
     * The listener may return a replacement bitmap, and null keeps the decoded one; rotation is
     * applied after the listener, never before.
     */
    private void onLoadSuccess(LoadNetPhotoBean bean, Bitmap bitmap, byte[] fileBuf) {
        Bitmap listenerBitmap = null;
        if (bean.loadingListener != null) {
            listenerBitmap = bean.loadingListener.onLoadingComplete(bean.fileid, bean.imageView, bitmap);
        }
        if (listenerBitmap == null)
            listenerBitmap = bitmap;
        bitmap = BitmapRotationUtils.rotateBitmap(listenerBitmap, bean.orientation);
        showBitmap(bean.imageView, bitmap, bean.loadingListener, bean.fileid);
        if (fileBuf != null && fileBuf.length > 0) {
            // The key uses bean.thumbLevel, not the level that was sent. A first request at level
            // 1 that used thumbPath went out as level 0, yet it is cached under level 1.
            String key = buildThumbKey(bean.fileid, bean.thumbLevel);
            // The unrotated encoded bytes are cached, so LoadTask rotates again whenever it reads
            // them back.
            memoryCache.put(key, fileBuf);
            writeDiskBytes(key, fileBuf);
        }
    }

    private void dispatchRetry(IEntity entity) {
        if (entity instanceof Entity3209) {
            scheduleRetry((Entity3209) entity);
        }
    }

    /**
     * Frees the slot, then re-submits the same bean after 10 seconds; submitRequest rechecks the
     * binding then, so a view rebound during the wait drops the retry. errorCount is not changed
     * on this path.
     */
    private void scheduleRetry(final Entity3209 entity) {
        LoadNetPhotoBean bean = entity.mLoadNetPhotoBean;
        if (bean == null) return;
        finishRequest(bean);
        Message obtain = Message.obtain(handler, SUCCESS_REQUEST_TASK, entity.mLoadNetPhotoBean);
        handler.sendMessageDelayed(obtain, 1000 * 10);
    }


    /**
     * Clears all view bindings, so views bound earlier must go through displayImage again. The
     * caches are created only on the first call, because both init methods return early once set;
     * a later call with a different diskCacheSize does not resize an open disk cache.
     */
    public void init(int defaultResId, long diskCacheSize) {
        Logger.debug(logTag, "initLoader()");
        clearViewStates();
        context = MeiApp.appContext;
        this.diskCacheSize = diskCacheSize;
        this.defaultResId = defaultResId;
        initCaches();
    }

    private void initCaches() {
        initMemoryCache();
        long start = System.currentTimeMillis();
        initDiskCache();
        long end = System.currentTimeMillis();
        Logger.debug(logTag, "打开硬盘缓存耗时" + (end - start));
    }

    private void initMemoryCache() {
        // Runs once; later init calls keep the existing cache and its contents.
        if (memoryCache != null) {
            return;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int maxMemory = manager.getLargeMemoryClass();
        // The limit is a fixed 10 MB of encoded bytes.
        int cacheSize = 1024 * 1024 * 10;
        Logger.debug(logTag, "软引用缓存大小:" + cacheSize);
        memoryCache = new LruCache<String, byte[]>(cacheSize) {
            @Override
            protected int sizeOf(String key, byte[] bitmap) {
                //缓存到内存的图片大小
                if (bitmap != null) {
                    // A null value weighs 0, so it never causes eviction.
                    return bitmap.length;
                } else {
                    return 0;
                }
            }
        };
    }

    private void initDiskCache() {
        // Left null after a failed open; readDiskBytes and writeDiskBytes catch the resulting
        // exception, so reads return an empty array and writes store nothing.
        if (diskCache != null)
            return;
        try {
            File cacheDir = FileUtils2.getCacheFile(context, "bitmap");
            diskCache = DiskCache.open(cacheDir, FileUtils.getVersionCode(), 1, diskCacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Binds the view before anything else, so a load still running for this view's previous file
     * id fails its next binding check. An empty path is handled synchronously on the calling
     * thread: with fallbackResId 0, defaultResId is shown. The view is touched directly here,
     * which Android allows only on the thread that owns it.
     */
    public void displayImage(ImageView imageView, String path, long timestamp, String meiid, int orientation,
                             int sourceType, LoadingListener listener, int resId, int fallbackResId,
                             int thumbLevel, String thumbKey, String fileId, String yunbangSn) {
        if (imageView == null) {
            return;
        }
        Logger.debug(logTag, "yunbangSn:" + yunbangSn + "---display:" + fileId + "---thumbLevel:" + thumbLevel
                + "---hashCode:" + imageView.hashCode());
        ViewState viewState = bindView(imageView, fileId);
        if (TextUtils.isEmpty(path)) {
            imageView.setImageResource(fallbackResId < 1 ? defaultResId : fallbackResId);
            return;
        }
        executor.execute(new LoadTask(path, imageView, timestamp, meiid, orientation, listener, resId,
                fallbackResId, sourceType, thumbLevel, thumbKey, viewState, fileId, yunbangSn));
    }

    /**
     * Per-view binding record, reused across bindings of the same view. url holds a file id.
     * cancelled is set when a LoadTask finished without needing the network, or threw. loaded is
     * set when a final bitmap was shown.
     */
    public class ViewState {
        public String url;
        public boolean cancelled;
        public boolean loaded;
    }

    /**
     * Carries everything the SHOW_BITMAP case needs from the pool thread to the handler.
     */
    private class DisplayInfo {
        public ImageView view;
        public int resId;
        public String fileId;
        public int orientation;
        public Context context;
        public int fallbackResId;
        public boolean showPlaceholder;
        private String localPath;
    }

    /**
     * True only when the view has a ViewState whose url equals fileId; fileId is the receiver of
     * equals, so it must not be null.
     */
    private boolean isViewBoundTo(ImageView iv, String fileId) {
        ViewState state = getViewState(iv);
        if (state != null && fileId.equals(state.url)) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the executor and captures the ViewState returned by bindView at display time, so its
     * flags can be set when the task ends.
     */
    private class LoadTask implements Runnable {

        public LoadTask(String path, ImageView imageView, long timestamp, String mei_id,
                        int orientation, LoadingListener listener, int resId,
                        int fallbackResId, int sourceType, int thumbLevel, String thumbKey,
                        ViewState viewState, String fileId, String yunBangSn) {
            this.path = path;
            this.imageView = imageView;
            this.timestamp = timestamp;
            this.meiid = mei_id;
            this.listener = listener;
            this.orientation = orientation;
            this.resId = resId;
            this.fallbackResId = fallbackResId;
            this.sourceType = sourceType;
            this.thumbLevel = thumbLevel;
            this.thumbKey = thumbKey;
            this.viewState = viewState;
            this.fileId = fileId;
            this.yunbangSn = yunBangSn;
        }

        private String path;
        private long timestamp;
        private String meiid;
        private LoadingListener listener;
        private ImageView imageView;
        private int orientation;
        private int resId;
        private int fallbackResId;
        private int sourceType;
        private int thumbLevel;
        private String thumbKey;
        private ViewState viewState;
        private String fileId;
        private String localPath;
        /**
         * Cleared once a small cached thumbnail has been shown as a preview, so the network path
         * does not replace that preview with a placeholder resource.
         */
        private boolean showPlaceholder = true;
        private String yunbangSn;


        @Override
        public void run() {
            try {
                // True means nothing more is coming for this task (served locally or cancelled),
                // so the view state is marked cancelled. False means a network request was posted.
                boolean ret = loadFromLocalCache();
                if (ret) {
                    viewState.cancelled = true;
                }
            } catch (Exception e) {
                Logger.error(logTag, "发生异常：", e);
                viewState.cancelled = true;
            }
        }

        /**
         * Order: binding check, downloaded file on disk, cached thumbnail bytes, then network.
         * Each branch that ends the task returns true.
         */
        private boolean loadFromLocalCache() {
            Logger.debug(logTag, Thread.currentThread().getName() + "--从本地缓存中开始加载图片" + path);
            if (!isViewBoundTo(imageView, fileId)) {
                Logger.debug(logTag, "该路径的加载已取消：" + path);
                if (listener != null)
                    listener.onLoadingCancelled(fileId, imageView);
                return true;
            }
            Bitmap finalLocalBitmap;
            Bitmap orientationBitmap = null;
            // The downloaded-file lookup is skipped only when sourceType is 4 and fileId is empty.
            if (sourceType != 4 || !TextUtils.isEmpty(fileId)) {
                localPath = DownloadDao.getInstance().querySavePath(context, fileId);
                if (localPath != null) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        Logger.debug(logTag, "本地存在，直接从本地当中显示" + path + "---fileid:" + fileId);
                        DisplayInfo info = new DisplayInfo();
                        info.context = context;
                        info.fileId = fileId;
                        info.localPath = localPath;
                        info.orientation = orientation;
                        info.view = imageView;
                        info.resId = resId;
                        // A view already bound to this file and loaded, or still loading it, keeps
                        // its current image instead of flashing the placeholder while ImageLoader2
                        // loads.
                        info.showPlaceholder = !isSameImageBound(imageView, fileId);
                        info.fallbackResId = fallbackResId;
                        Message obtain = Message.obtain(handler, SHOW_BITMAP, info);
                        obtain.sendToTarget();
                        return true;
                    }
                }
            }
            // Level 1 prefers a cached level-2 image, then level 1. Any other level uses its own
            // cache entry and, if that is missing, shows a cached level-1 image as a preview while
            // the network fetch runs. Example: level 2 requested, only level-1 bytes cached, so
            // the preview appears and a level-2 request follows.
            if (thumbLevel == 1) {
                finalLocalBitmap = loadThumbBitmap(fileId,2);
                if (finalLocalBitmap == null) {
                    finalLocalBitmap = loadThumbBitmap(fileId,1);
                }
            } else {
                finalLocalBitmap = loadThumbBitmap(fileId,thumbLevel);
                if (finalLocalBitmap == null) {
                    Bitmap bitmap = loadThumbBitmap(fileId,1);
                    if (bitmap != null) {
                        showPlaceholder = false;
                        final Bitmap rotated = BitmapRotationUtils.rotateBitmap(bitmap, orientation);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.debug(logTag, "从本地缓存当中先显示小缩略图");
                                // markLoaded is false, so the preview leaves loaded unset and a
                                // later cancellation is not reported for it.
                                showBitmapIfBound(imageView, rotated, listener, fileId, false);
                            }
                        });
                    }
                }
            }
            if (finalLocalBitmap == null) {
                //本地不存在，走文件请求
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showPlaceholder) {
                            // resId below 1 falls back to fallbackResId.
                            int finalResId = resId < 1 ? fallbackResId : resId;
                            imageView.setImageResource(finalResId);
                        }
                        Logger.debug(logTag, "本地不存在，从网络中加载:" + yunbangSn + "---path" + path);
                        if (listener != null)
                            listener.onLoadingStart();
                        LoadNetPhotoBean bean = new LoadNetPhotoBean(path, imageView, timestamp,
                                meiid, orientation, listener, fallbackResId, sourceType, thumbLevel,
                                thumbKey, viewState, fileId, yunbangSn);
                        submitRequest(bean);
                    }
                });
                return false;
            } else {
                if (listener != null)
                    orientationBitmap = listener.onLoadingComplete(fileId, imageView, finalLocalBitmap);
                if (orientationBitmap == null) {
                    orientationBitmap = finalLocalBitmap;
                }
                final Bitmap rotated = BitmapRotationUtils.rotateBitmap(orientationBitmap, orientation);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(logTag, "直接从本地缓存中的图片进行显示:" + path);
                        showBitmap(imageView, rotated, listener, fileId);
                    }
                });
                return true;
            }
        }
    }

    /**
     * Example: url equals fileId and nothing has finished yet (loaded false, cancelled false),
     * giving true; after a final bitmap (loaded true), true; after a local or failed task that
     * left loaded false but cancelled true, false. The flags can come from an earlier binding of
     * the same view, because bindViewState keeps them.
     */
    public boolean isSameImageBound(ImageView iv, String fileId) {
        ViewState viewState = getViewState(iv);
        if (viewState == null) return false;
        if (viewState.url != null && viewState.url.equals(fileId)
                && (viewState.loaded || !viewState.cancelled)) {
            //同一个图片
            return true;
        } else {
            //非同一个图片
            return false;
        }
    }

    /**
     * Reuses the view's existing ViewState and only replaces url, so loaded and cancelled keep
     * their previous values. It is synchronized on this, together with getViewState and
     * clearViewStates.
     */
    public synchronized ViewState bindViewState(ImageView iv, String fileId, Future<?> future) {
        ViewState viewState = getViewState(iv);
        if (viewState == null) {
            Logger.warn(logTag, "该iv不存在，创建新的:" + iv.hashCode());
            viewState = new ViewState();
        }
        viewState.url = fileId;
        viewStates.put(iv.hashCode(), viewState);
        return viewState;
    }

    public ViewState bindView(ImageView iv, String fileId) {
        return bindViewState(iv, fileId, null);
    }

    public String buildThumbKey(String fileId, int thumbLevel) {
        // Each thumbnail level gets its own key, and the same key is used by the memory and disk
        // caches, so levels 1 and 2 of one file are two separate entries.
        return Md5Utils.md5(fileId+"cloudbar_thumb_level"+thumbLevel);
    }

    private static final int SUCCESS_REQUEST_BACK = 1025;
    private static final int SHOW_BITMAP = 1281;
    private static final int REQUEST_RETRY = 1026;

    /**
     * The first attempt at level 1 with a thumbPath asks for thumbPath at thumb_level 0. Any retry
     * (errorCount above 0) or other level asks for bean.path at bean.thumbLevel. Example: -4007 on
     * thumbPath sets level 2 and errorCount 1, so the retry asks for bean.path at level 2.
     */
    private void sendNetworkRequest(LoadNetPhotoBean bean) {
        //请求网络图片
        //尝试先加载小缩略图试试
        if (!isViewBoundTo(bean.imageView, bean.fileid)) {
            Logger.warn(logTag, "图片被替换了，不再发送网络请求：" + bean.path);
            return;
        }
        String filepath = bean.path;
        int finalThumbLevel = bean.thumbLevel;
        if (bean.errorCount == 0 && bean.thumbLevel == 1 && !TextUtils.isEmpty(bean.thumbPath)) {
            filepath = bean.thumbPath;
            finalThumbLevel = 0;
        }
        Entity3209 entity = new Entity3209();
        entity.meiid = bean.meiid;
        entity.filepath = filepath;
        entity.thumb_level = finalThumbLevel;
        entity.is_download = 0;
        entity.setDeviceSn(bean.yunbangSn);
        entity.setHandler(handler);
        ProtocolManager.getInstance().addEntity(entity);
        // The response handlers read the bean back from mLoadNetPhotoBean; without it they drop
        // the response.
        entity.mLoadNetPhotoBean = bean;
        Logger.debug(logTag, "发送网络请求：thumbLevel:" + entity.thumb_level + "---path:" + entity.filepath);
    }

    private synchronized int submitRequest(LoadNetPhotoBean bean) {
        return tryStartRequest(bean, true);
    }

    /**
     * Returns -1 when the view was rebound (the bean is dropped and not queued), 0 when this
     * serial number is at maxConcurrent (queued only if queueIfBusy), or 1 when it is added to the
     * running list and sent. The serial number is used as given as the map key.
     */
    private synchronized int tryStartRequest(LoadNetPhotoBean bean, boolean queueIfBusy) {
        if (!isViewBoundTo(bean.imageView, bean.fileid)) {
            Logger.warn(logTag, "图片被替换了，不再发送网络请求：" + bean.path);
            return -1;
        }
        String sn = bean.yunbangSn;
        List<LoadNetPhotoBean> runningList = runningBySn.get(sn);
        int runningCount = runningList == null ? 0 : runningList.size();
        Logger.warn(logTag, "sn号：" + bean.yunbangSn + "--当前正在处理的数量为：" + runningCount);
        if (runningCount >= maxConcurrent) {
            if (queueIfBusy) {
                List<LoadNetPhotoBean> pending = pendingBySn.get(sn);
                if (pending == null) {
                    pending = new ArrayList<>();
                    pendingBySn.put(sn, pending);
                }
                pending.add(bean);
            }
            return 0;
        }
        if (runningList == null) {
            runningList = new ArrayList<>();
            runningBySn.put(sn, runningList);
        }
        runningList.add(bean);
        sendNetworkRequest(bean);
        return 1;
    }

    /**
     * Removes the bean from its running list, prunes empty lists once more than 10 serial numbers
     * are tracked, then tries to start pending beans for the same serial number.
     */
    private synchronized void finishRequest(LoadNetPhotoBean bean) {
        //移除任务
        String sn = bean.yunbangSn;
        List<LoadNetPhotoBean> runningList = runningBySn.get(sn);
        if (runningList != null) {
            boolean ret = runningList.remove(bean);
            Logger.warn(logTag, "从集合当中清除是否成功：" + ret);
        }
        //分组过多时移除空的列表
        if (runningBySn.size() > 10) {
            Iterator<Map.Entry<String, List<LoadNetPhotoBean>>> iterator = runningBySn.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<LoadNetPhotoBean>> next = iterator.next();
                List<LoadNetPhotoBean> beanList = next.getValue();
                if (beanList == null || beanList.size() == 0) {
                    iterator.remove();
                }
            }
        }
        drainPending(sn);
    }

    /**
     * Starts pending beans in arrival order with queueIfBusy false, so beans that cannot start
     * stay where they are instead of being added twice. Example: maxConcurrent 3 and 1 running
     * leaves 2 slots. A rebound first bean (-1) is removed without using a slot, and the next two
     * are sent.
     */
    private synchronized void drainPending(String sn) {
        List<LoadNetPhotoBean> pending = pendingBySn.get(sn);
        if (pending == null || pending.size() == 0) return;
        List<LoadNetPhotoBean> running = runningBySn.get(sn);
        int runningCount = running == null ? 0 : running.size();
        if (runningCount >= maxConcurrent) return;
        int slots = maxConcurrent - runningCount;
        while (slots > 0 && pending.size() != 0) {
            LoadNetPhotoBean next = pending.get(0);
            int status = tryStartRequest(next, false);
            switch (status) {
                case -1:
                    pending.remove(next);
                    break;
                case 0:
                    return;
                case 1:
                    pending.remove(next);
                    slots--;
                    break;
            }
        }
    }

    /**
     * Memory first, then disk; a disk hit is copied into memory. A miss returns an empty array
     * rather than null, so callers check the length.
     */
    public byte[] loadThumbBytes(String fileId, int thumbLevel) {
        String key = buildThumbKey(fileId, thumbLevel);
        byte[] bytes = memoryCache.get(key);
        if (bytes != null && bytes.length > 0) {
            return bytes;
        }
        bytes = readDiskBytes(fileId, thumbLevel);
        if (bytes != null && bytes.length > 0) {
            memoryCache.put(key, bytes);
        }
        return bytes;
    }

    /**
     * Returns null when no bytes are cached or BitmapFactory cannot decode them.
     */
    private Bitmap loadThumbBitmap(String fileId, int thumbLevel) {
        byte[] bytes = loadThumbBytes(fileId, thumbLevel);
        if (bytes != null && bytes.length > 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return null;
    }

    /**
     * Copies value 0 of the snapshot in 200 KB chunks into a growing buffer. Exceptions are
     * printed, and whatever was copied before them is returned.
     */
    public byte[] readDiskBytes(String fileId, int thumbLevel) {
        String key = buildThumbKey(fileId, thumbLevel);
        BufferedByteArrayOutputStream os = new BufferedByteArrayOutputStream();
        try {
            DiskCache.Snapshot cache = diskCache.get(key);
            if (cache != null) {
                InputStream inputStream = cache.getInputStream(0);
                byte[] byteList = new byte[1024 * 200];
                int len = -1;
                while ((len = inputStream.read(byteList)) != -1) {
                    os.write(byteList, 0, len);
                }
                cache.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] byteArray = os.toByteArray();
        IoUtils.closeQuietly(os);
        return byteArray;
    }

    /**
     * Final display: marks the view loaded, or reports cancellation if the view was rebound.
     */
    private void showBitmap(ImageView iv, Bitmap bitmap, LoadingListener listener, String fileId) {
        showBitmapIfBound(iv, bitmap, listener, fileId, true);
    }

    private void showBitmapIfBound(ImageView iv, Bitmap bitmap, LoadingListener listener, String fileId, boolean markLoaded) {
        // Locking on the view serializes the binding check and the update for that view.
        synchronized (iv) {
            if (isViewBoundTo(iv, fileId)) {
                // Clearing Glide's request on the view keeps a load started through Glide from
                // later overwriting this bitmap.
                Glide.with(context).clear(iv);
                iv.setImageBitmap(bitmap);
                if (markLoaded) {
                    ViewState viewState = getViewState(iv);
                    if (viewState != null) viewState.loaded = true;
                }
            } else if (markLoaded && listener != null) {
                listener.onLoadingCancelled(fileId, iv);
            }
        }

    }

    public synchronized ViewState getViewState(ImageView iv) {
        ViewState viewState = viewStates.get(iv.hashCode());
        return viewState;
    }

    /**
     * When edit returns null nothing is written, but the cache is still flushed. An exception
     * aborts the open edit so the entry is not left half-written.
     */
    public void writeDiskBytes(String key, byte[] bytes) {
        DiskCache.Editor edit = null;
        OutputStream os = null;
        try {
            edit = diskCache.edit(key);
            if (edit != null) {
                os = edit.newOutputStream(0);
                os.write(bytes);
                edit.commit();
            }
            diskCache.flush();
        } catch (Exception e) {
            if (edit != null) {
                try {
                    edit.abort();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

    public void clearCache() {
        Logger.info(logTag,"清除缓存");
        // Both caches are wiped and the disk cache is reopened, so a failure to reopen leaves
        // diskCache null.
        memoryCache.evictAll();
        try {
            diskCache.delete();
            diskCache = null;
            initDiskCache();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // View bindings are dropped too, so loads and responses still in flight fail their binding
        // check.
        clearViewStates();
    }

    /**
     * Until displayImage rebinds a view, every binding check sees no state and discards its
     * result.
     */
    public  synchronized void clearViewStates() {
        Logger.warn(logTag, "clearIndex");
        viewStates.clear();
    }
}
