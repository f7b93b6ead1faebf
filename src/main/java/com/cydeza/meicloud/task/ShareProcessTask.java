/*
 * Prepares a local file for each FileInfo in turn so the files can be shared, then posts message
 * 1352 with the collected list. Images (mediatype 1) go through shareImage, which reuses an
 * existing copy or fetches image bytes, and addFile then shrinks any result of 10 MiB or more.
 * Every other type goes through shareFile, which reuses an existing copy or starts a download,
 * announces it with 1368, and polls it. Progress is posted as 889 and failures as 1369, and
 * calling setRunning(false) from another thread stops the work without posting a result. The
 * download observer shares downloadBean with the polling loop and is detached when run ends.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.msgmgr.DownloadManager;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.db.DownloadDao;
import com.cydeza.meicloud.imgload.ImageLoader;
import com.cydeza.meicloud.util.BitmapRotationUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.IoUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * Des：依次处理待分享的文件，为每个文件准备一个可以分享的本地文件，全部处理完成后通过1352消息发送文件列表
 */
public class ShareProcessTask implements Runnable {

    private Context context;
    private Handler handler;
    private List<FileInfo> fileInfos;

    /**
     * Checked before each file and on each poll of a download; once it is false, run stops without
     * sending 1352 or 1369.
     */
    private boolean running = true;//运行状态
    private DownloadBean downloadBean;//下载的Bean对象
    /**
     * This list object itself is handed to the handler in message 1352, in the order the inputs
     * were processed. An input for which no file could be obtained leaves no entry.
     */
    private List<File> sharedFiles = new ArrayList<>();//处理完成的文件列表

    private DownloadObserver observer;
    /**
     * Holds the sum of bytes from downloads; reportProgress adds it to the current value so
     * progress keeps growing across files. Files found already on disk report their size but do
     * not add to it.
     */
    private long totalSize;//累积的大小

    private String shareDirName = "share_file";//保存分享临时文件的名字
    /**
     * 10 * 1024 * 1024 = 10485760 bytes. addFile compares each image against this limit, and
     * resizeImage keeps a result only if it is below it.
     */
    private long maxFileSize = 10 * 1024 * 1024;//单个文件的大小
    public int maxWidth = 1920;
    public int maxHeight = 1080;
    public int thumbSize = 540;

    public ShareProcessTask(List<FileInfo> fileInfos, Handler handler, Context context) {
        this.fileInfos = fileInfos;
        this.handler = handler;
        this.context = context;
    }

    @Override
    public void run() {
        //处理目标文件
        try {
            Logger.debug("ShareProcessTask", "需要处理的个数为:" + fileInfos.size());
            for (int i = 0; i < fileInfos.size(); i++) {
                if (!running) {//当管理器取消之后，直接停止运行
                    return;
                }
                FileInfo fileInfo = fileInfos.get(i);
                if (fileInfo.mediatype == 1) {//图片类型
                    shareImage(fileInfo);
                } else {//音频、视频、文档类型
                    shareFile(fileInfo);
                    // Cleared so the observer ignores download updates until the next file's
                    // download starts.
                    downloadBean = null;
                }
            }
            if (running) {//当管理器取消之后，不要发送成功
                Message.obtain(handler, 1352, sharedFiles).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (running) {
                Message.obtain(handler, 1369, context.getString(R.string.share_error)).sendToTarget();
            }
        } finally {
            if (observer != null) {
                // Detached in finally, so this happens even when an exception or a cancellation
                // ends the loop, and the observer does not outlive this run.
                DownloadManager.getInstance().mObservers.detach(observer);
            }
        }
    }

    /**
     * 下载文件到本地，直接分享
     *
     * @param fileInfo 文件对应的描述
     */
    private void shareFile(FileInfo fileInfo) {
        String localpath = fileInfo.localpath;
        // This local shadows the totalSize field; it is only the expected length used to accept an
        // existing copy.
        long totalSize = fileInfo.filesize;
        if (localpath != null) {//有本地保存路径
            File file = new File(localpath);//创建文件
            if (file.exists() && file.length() == totalSize) {
                Logger.debug("ShareProcessTask", "本地已存在:" + localpath);
                sharedFiles.add(file);
                reportProgress(totalSize);
                return;
            }
        }

        // Sources are tried in order: the FileInfo's own path, the path recorded for an earlier
        // download, then the share directory. The first one whose length equals filesize is used,
        // and no download happens.
        String savePath = DownloadDao.getInstance().querySavePath(context, fileInfo.fileid);
        if (savePath != null) {
            File file = new File(savePath);
            if (file.exists() && file.isFile() && file.length() == totalSize) {
                Logger.debug("ShareProcessTask", "已下载到本地:" + savePath);
                sharedFiles.add(file);
                reportProgress(totalSize);
                return;
            }
        }

        File sharefile = FileUtils.getShareFile(context, fileInfo.filename);
        if (sharefile.exists() && sharefile.isFile() && sharefile.length() == totalSize) {
            Logger.debug("ShareProcessTask", "已保存在分享文件目录下:" + sharefile);
            sharedFiles.add(sharefile);
            reportProgress(totalSize);
            return;
        }

        //都没有，直接下载
        registerObserver();//注册监听
        long lastDownloadSize = 0;//上次成功下载的大小
        long lastDownloadTime = System.currentTimeMillis();//上次下载时间
        long maxDeadTime = 60 * 1000;//最大停止下载时间
        boolean downloadSuccess = true;
        downloadBean = DownloadHelper.startDownload(fileInfo, null, 1, true);
        handler.sendEmptyMessage(1368);
        // Polls every 500 ms until the download reports status 4 or the task is stopped. The
        // observer may swap downloadBean for a newer object with the same file_id, so each pass
        // reads the current one.
        while (running && downloadBean.download_status != 4) {
            reportProgress(downloadBean.downloadedSize);
            // This is the stall check. For example, if downloadedSize stays at 4096 from its last
            // change until a poll 60.5 s later, then 60500 > 60000 and the download is given up
            // with a timeout message.
            if (lastDownloadSize == downloadBean.downloadedSize) {//文件大小未变化
                if (System.currentTimeMillis() - lastDownloadTime > maxDeadTime) {//超时了
                    downloadSuccess = false;
                    Message.obtain(handler, 1369, context.getString(R.string.download_timeout)).sendToTarget();
                    break;
                }
            } else {
                lastDownloadTime = System.currentTimeMillis();
                lastDownloadSize = downloadBean.downloadedSize;
            }
            Logger.debug("ShareProcessTask", "下载状态为：" + downloadBean.download_status + "---已下载大小：" + downloadBean.downloadedSize);
            SystemClock.sleep(500);
        }
        // A stalled or cancelled download adds no file, but its downloaded bytes still count
        // toward the progress total below.
        if (running && downloadSuccess) {
            sharedFiles.add(new File(downloadBean.savepath));
        }
        this.totalSize += downloadBean.downloadedSize;
        //下载任务取消了
        if (!running) {
            DownloadManager.getInstance().removeDownload(downloadBean);//移除管理器中的任务
        }
    }

    /**
     * 注册下载监听
     */
    private void registerObserver() {
        // Only one observer is attached per task, however many files need downloading.
        if (observer != null) {
            return;
        }
        observer = new DownloadObserver();
        DownloadManager.getInstance().mObservers.attach(observer);
    }

    /**
     * 保存图片到本地，分享时，获取此文件并且保存在数据缓存目录下面
     *
     * @param fileInfo 文件对应的描述
     */
    private void shareImage(FileInfo fileInfo) {
        //查询系统中的路径
        String localpath = fileInfo.localpath;
        long totalSize = fileInfo.filesize;
        if (localpath != null) {//有本地保存路径
            File file = new File(localpath);//创建文件
            //判断文件存在，并且文件的长度相等
            if (file.exists() && file.length() == totalSize) {
                Logger.debug("ShareProcessTask", "本地已存在:" + localpath);
                addFile(file);
                return;
            }
        }

        //查询保存路径
        String savePath = DownloadDao.getInstance().querySavePath(context, fileInfo.fileid);
        if (savePath != null) {
            File file = new File(savePath);
            if (file.exists() && file.isFile() && file.length() == totalSize) {
                Logger.debug("ShareProcessTask", "已下载到本地:" + savePath);
                addFile(file);
                return;
            }
        }

        //判断原图路径下面是否存在,匹配文件大小
        String fileId = fileInfo.fileid;//文件id
        // The id is checked first so an empty id is never used to build a cache path; the later
        // sources are still tried.
        if (!TextUtils.isEmpty(fileId)) {
            String hostpath = FileUtils.getCacheFilePath(fileId);
            File file = new File(hostpath);
            // A copy from the original image directory is put into the share directory before use;
            // if the copy fails, the next source is tried.
            if (file.exists() && file.length() == totalSize) {
                //复制到分享目录
                File sharefile = copyToShareDir(file, fileInfo.filename);
                if (sharefile != null) {
                    Logger.debug("ShareProcessTask", "在查看原图目录中存在文件，直接使用");
                    addFile(sharefile);
                    return;
                }
            }
        }

        //分享目录是否存在
        File sharefile = FileUtils.getShareFile(context, fileInfo.filename);
        if (sharefile.exists() && sharefile.isFile() && sharefile.length() == totalSize) {
            Logger.debug("ShareProcessTask", "已保存在分享照片目录下:" + sharefile);
            addFile(sharefile);
            return;
        }

        //否则从网络上获取图片，依次尝试三种图片类型
        byte[] data = null;
        // Asks the loader for types 0, then 2, then 1, and stops at the first non-empty result. If
        // the data is still empty after all three, the image is skipped with only a log line and
        // no file is added.
        for (int i = 1; (data == null || data.length == 0) && i <= 3; i++) {
            switch (i) {
                case 1:
                    data = ImageLoader.getInstance().loadThumbBytes(fileId, 0);
                    break;
                case 2:
                    data = ImageLoader.getInstance().loadThumbBytes(fileId, 2);
                    break;
                case 3:
                    data = ImageLoader.getInstance().loadThumbBytes(fileId, 1);
                    break;
                default:
                    break;
            }
        }
        if (data != null && data.length != 0) {
            // Fetched bytes are rotated by the FileInfo's orientation and written as JPEG into the
            // share directory; addFile then checks their size like any other source.
            String cachePath = saveImage(context, fileInfo.filename, data, fileInfo.orientation);
            if (!TextUtils.isEmpty(cachePath)) {
                addFile(new File(cachePath));
            } else {
                Logger.debug("ShareProcessTask", "cachepath为空");
            }
            return;
        }

        Logger.debug("ShareProcessTask", "从网络中下载的文件为空");
    }


    /**
     * 把图片添加到列表中，过大的图片先压缩
     *
     * @param file 需要检查的文件
     */
    private void addFile(File file) {
        //检查文件大小，超过 10M 时依次尝试压缩
        File target;
        // A large image is shrunk to fit 1920, then 1080, then 540 pixels, and the first result
        // under maxFileSize is kept. For example, a 12 MB photo that saves as a 3 MB JPEG at 1920
        // uses that copy. If all three attempts fail, the original file is shared as it is.
        if (file.length() >= maxFileSize) {
            target = resizeImage(file, maxWidth);
            if (target == null) {
                target = resizeImage(file, maxHeight);
                if (target == null) {
                    target = resizeImage(file, thumbSize);
                    if (target == null) {
                        target = file;
                    }
                }
            }
        } else {
            target = file;
        }
        sharedFiles.add(target);
    }


    /**
     * 将图片进行复制到缓存目录
     *
     * @param file     要复制文件
     * @param filename 文件名字
     * @return 复制后的文件，失败时为null
     */
    private File copyToShareDir(File file, String filename) {
        File targetfile = FileUtils2.getCacheFile(context, shareDirName, filename);
        // Any older file with the same name is removed first; a null return lets shareImage fall
        // through to the next source.
        targetfile.delete();
        if (FileUtils2.copyFile(file, targetfile)) {
            return targetfile;
        }
        return null;
    }


    /**
     * 压缩大文件的图片，压缩后仍不小于10M时返回null
     *
     * @param file   要压缩的图片
     * @param length 目标宽高
     * @return 压缩后的文件，失败时为null
     */
    private File resizeImage(File file, int length) {
        Bitmap bitmap = null;
        try {
            // Decodes at a reduced size bounded by length in both directions. A null bitmap makes
            // this return null, and addFile then tries the next size.
            bitmap = MediaUtils.decodeSampledBitmap(file.getAbsolutePath(), length, length);
            if (bitmap == null) {
                return null;
            }
            // The JPEG is written to a scratch file first, so an oversized result can be deleted
            // without touching an earlier copy under the real name.
            File tempfile = FileUtils2.getCacheFile(context, shareDirName, "test");
            if (MediaUtils.saveBitmapAsJpeg(tempfile, bitmap)) {
                long length2 = tempfile.length();
                if (length2 < maxFileSize) {
                    File targetfile = FileUtils2.getCacheFile(context, shareDirName, file.getName());
                    targetfile.delete();
                    // The kept copy takes the source file's name inside the share directory and
                    // replaces any older file of that name.
                    tempfile.renameTo(targetfile);
                    return targetfile;
                } else {
                    tempfile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The bitmap is recycled on every path once the JPEG has been written or rejected.
                if (bitmap != null && bitmap.isRecycled() == false) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 向管理器汇报下载进度
     *
     * @param progress 下载进度
     */
    private void reportProgress(long progress) {
        // obj is a Long equal to the current file's bytes plus the running total; for example, 300
        // bytes of this file after 1000 from earlier downloads sends 1300.
        Message.obtain(handler, 889, progress + totalSize).sendToTarget();
    }

    /**
     * 设置运行状态
     *
     * @param running 是否继续运行
     */
    public void setRunning(boolean running) {
        this.running = running;
    }


    /**
     * 保存图片到指定目录
     *
     * @param filename  文件名字
     * @param data      图片数据
     * @param orientate 图片旋转的角度
     * @return 保存成功时为文件路径，否则为空字符串
     */
    public String saveImage(Context context, String filename, byte[] data, int orientate) {
        File file = FileUtils2.getCacheFile(context, shareDirName, filename);
        boolean ret = false;
        FileOutputStream fos = null;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // The stored orientation is applied to the pixels before saving; any failure leaves
            // ret false, and the method returns an empty string.
            bitmap = BitmapRotationUtils.rotateBitmap(bitmap, orientate);
            fos = new FileOutputStream(file);
            ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(fos);
        }
        return ret ? file.getAbsolutePath() : "";
    }

    /**
     * des: 下载监听器
     */

    public class DownloadObserver implements Observer {

        @Override
        public void update(Object obj) {
            // downloadBean is null between files and before the first download, so updates that
            // arrive then are ignored.
            if (downloadBean == null) {
                return;
            }
            if (obj instanceof DownloadBean) {
                DownloadBean callback = (DownloadBean) obj;
                if (downloadBean == callback) {//如果是同一个对象，就不进行处理
                    return;
                }

                // A different bean for the same file_id replaces the one that the polling loop in
                // shareFile reads.
                if (callback.file_id.equals(downloadBean.file_id) ) {
                    downloadBean = callback;
                }
            }
        }
    }
}
