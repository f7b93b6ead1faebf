/*
 * Walks the device's media and a fixed directory tree on external storage on a background thread,
 * turning each file found into a record and writing the records to local databases. First, pages
 * of video, image and audio rows are read from the system media store, newest modification first,
 * with a growing page size. Then two fixed directories under external storage are walked
 * recursively. Files found there gather in a shared pending list, which is flushed in batches of
 * more than 100 and once more at the end. Each store call passes a list to both `ChatDao` and
 * `LocalFileDbManager`, and a UI refresh follows through `FileUtils.notifyFileListUpdated`.
 */
package com.cydeza.meicloud.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.LocalFileDbManager;
import com.cydeza.meicloud.log.image.ImageOrientationUtil;
import com.cydeza.meicloud.log.image.MediaUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.util.TextUtils;

public class MediaScanTask extends Thread {

	/**
	 * Log tag for every message this class writes.
	 */
	private static String TAG = "DeptCacheTask";
	/**
	 * Used only to get the ContentResolver for media-store queries.
	 */
	private Context context;
	/**
	 * Stamped onto every `Entity3160` built from video and image rows.
	 */
	private long meiId;

    /**
     * Shared buffer for files found on disk; `queueFile` adds to it, and `saveFileInfos` empties
     * it whenever it is flushed.
     */
    private List<FileInfo> pendingFiles = new ArrayList<>();

	// 查询的列
	public String[] imageProjection = { MediaStore.Images.Media.TITLE, // 图片标题
			MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.DISPLAY_NAME, // 名称
			MediaStore.Images.ImageColumns.DATA, // 路径
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, // 名称
			MediaStore.Images.ImageColumns.DATE_ADDED, // 加入时间
			MediaStore.Images.ImageColumns.DATE_MODIFIED, // 修改时间
			MediaStore.Images.ImageColumns.DATE_TAKEN, // 拍摄时间
			MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.LATITUDE,// 纬度
			MediaStore.Images.Media.LONGITUDE,// 经度
			MediaStore.Images.Media.MIME_TYPE, // 类型
			MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };

	/**
	 * Nothing is scanned until the thread is started, which runs `run`.
	 */
	public MediaScanTask(Context context, long meiId) {
		this.context = context;
		this.meiId = meiId;
	}

	/**
	 * Media-store scanning comes first, then the directory walk; an exception that escapes either
	 * step is logged and ends the run, so nothing after it is scanned.
	 */
	public void run() {
		try {
			scanLocalMedia();
            scanWeChatFiles();
		} catch (Exception e) {
			Log.e(TAG, "发生了异常：", e);
		}
	}

    /**
     * 扫描本地的媒体文件：<BR>
     */
	public void scanLocalMedia() {
		// The three media-store scans run one after another, each writing its own pages as it
		// goes.
		Logger.debug(TAG, "开始扫描本地照片");
		scanVideos();
		scanImages();
		scanAudio();
	}

    /**
     * 扫描本地视频信息，并存入数据库
     */
    public void scanVideos() {
        // Pages through video rows and builds `Entity3160` records via `readVideoInfo`; each
        // non-empty page goes to `LocalFileDbManager`, then `ChatDao`, and the shared list is
        // emptied before the next page.
        Uri mImageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();

        ArrayList<Entity3160> mediafiles = new ArrayList<Entity3160>();

        // Page size; it starts small so the first page is written and shown quickly, and it grows
        // only after a full first page.
        int limit = 50;

        int offset = 0;
        while (limit > 0) {
            // The sort-order argument also carries the paging clause, so each query returns at
            // most `limit` rows after skipping `offset` rows, newest modification first.
            String wherecondition = " " + MediaStore.Images.Media.DATE_MODIFIED + " DESC" + " LIMIT " + offset + "," + limit;
            Cursor mCursor = null;
            int temp = 0;
            try {
                mCursor = mContentResolver.query(mImageUri, MediaUtils.mediaProjection, null, null, wherecondition);
                // A null cursor ends the scan for videos without writing anything further.
                if (mCursor == null) {
                    break;
                }
                Logger.debug(TAG, "查询出来的视频数量为:" + mCursor.getCount() + "---offset:" + offset);
                readVideoInfo(mCursor, mediafiles);
                // The count covers every row in the cursor, including rows `readVideoInfo`
                // skipped, so `offset` follows provider rows, not stored records. If the query or
                // the read throws, this line is not reached, `temp` stays 0, and the loop ends.
                temp = mCursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }

            offset += temp;

            // An empty page ends the loop; the `limit > 0` condition alone never does, because
            // `limit` is only ever 50 or 200.
            if (temp > 0) {
                int size = LocalFileDbManager.getInstance().insertLocalFiles(mediafiles);
                if (size > 0) {
                    FileUtils.notifyFileListUpdated();
                }

                // Worked case: a first page of 50 rows makes `offset` 50, equal to `limit`, so
                // later pages ask for 200, as in `LIMIT 50,200`. A first page of 30 leaves `limit`
                // at 50, the next query is `LIMIT 30,50`, it returns nothing, and the loop stops.
                if (offset == limit) {
                    Logger.warn(TAG, "第一次获取图片，添加到本地图片数据库中，并且更新界面刷新");
                    limit = 200;
                }

                // The same page goes to `ChatDao` after `LocalFileDbManager`, and the list must be
                // cleared so the next page is not stored twice.
                ChatDao.insertLocalFiles(mediafiles);
                mediafiles.clear();
            } else {
                break;
            }
        }
    }

    /**
     * 扫描本地音频信息，并存入数据库
     */
    public void scanAudio() {
        // Every column read in the loop below must appear here, or `getColumnIndex` returns -1 and
        // the read throws, which ends this page.
        String[] projection = {
                MediaStore.Audio.Media.DATA, // 文件路径
                MediaStore.Audio.Media.DISPLAY_NAME, // 显示的名称
                MediaStore.Audio.Media.SIZE, // 大小
                MediaStore.Audio.Media.DURATION, // 时长
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED,
        };

        Uri mImageUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        ContentResolver mContentResolver = context.getContentResolver();

        ArrayList<FileInfo> listFiles = new ArrayList<FileInfo>();

        // Unlike the video and image scans, the page size here stays at 50 for every page.
        int limit = 50; // 每次获取音频的个数

        String deviceId = DeviceUtils.getDeviceId();

        int offset = 0;
        // The only exit is the `break` on an empty page. A query that returns null fails on
        // `getCount`, the exception is caught, `temp` stays 0, and the loop stops.
        while (true) {
            String wherecondition = " " + MediaStore.Images.Media.DATE_MODIFIED + " DESC" + " LIMIT " + offset + "," + limit;
            int temp = 0;
            Cursor mCursor = null;
            try {
                mCursor = mContentResolver.query(mImageUri, projection, null, null, wherecondition);
                Logger.debug(TAG, "查询出来的音频数量为:" + mCursor.getCount() + "---offset:" + offset);

                while (mCursor.moveToNext()) {
                    FileInfo fileinfo = new FileInfo();

                    String filename = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String extenname = FileTypes.getFileExtension(filename);
                    String filepath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long length = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    long duration = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    // Media-store dates are in seconds; multiplying by 1000L gives milliseconds,
                    // for example 1600000000 becomes 1600000000000.
                    long add_time = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)) * 1000L;
                    long modified_time = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)) * 1000L;

                    // Rows with no path or with a missing file are skipped. They still count
                    // toward `temp`, so paging moves past them.
                    if (TextUtils.isEmpty(filepath)) {
                        continue;
                    }

                    File soundFile = new File(filepath);
                    if (!soundFile.exists()) {
                        continue;
                    }
                    fileinfo.filename = filename;
                    fileinfo.extendname = extenname;
                    fileinfo.filesize = length;
                    // Media-store duration is in milliseconds and is stored here as whole seconds,
                    // so 185500 becomes 185.
                    fileinfo.duration = duration / 1000;
                    fileinfo.deviceid = deviceId;
                    File file = new File(filepath);
                    // `datetaken` comes from the file system, not from the media store.
                    fileinfo.datetaken = file.lastModified();
                    fileinfo.localpath = filepath;
                    // Every audio record is tagged with media type 2.
                    fileinfo.mediatype = 2;
                    fileinfo.fileid = FileUtils.generateUuid();
                    fileinfo.md5 = "";
                    fileinfo.dateadded = add_time;
                    fileinfo.datemodified = modified_time;
                    listFiles.add(fileinfo);
                }

                temp = mCursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
            // `offset` moves by the full cursor count, so the next query starts right after the
            // rows just read.
            offset += temp;

            if (temp > 0) {
                // saveFileInfos clears listFiles, so each page's entries are stored only once. It
                // passes the list to both the table and LocalFileDbManager.
                saveFileInfos(listFiles, "t_local_files");
            } else {
                break;
            }
        }
    }

	/**
	 * Pages through image rows with the same paging, write and refresh steps as `scanVideos`,
	 * building records with `readImageInfo` and querying with `imageProjection`. That projection
	 * must contain every column `readImageInfo` reads, since `getColumnIndexOrThrow` throws for a
	 * missing one and every row would then be skipped.
	 */
	public void scanImages() {
		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		ContentResolver mContentResolver = context.getContentResolver();

		ArrayList<Entity3160> mediafiles = new ArrayList<Entity3160>();

		int limit = 50;

		int offset = 0;
		while (limit > 0) {
			String wherecondition = " " + MediaStore.Images.Media.DATE_MODIFIED + " DESC" + " LIMIT " + offset + "," + limit;
			Cursor mCursor = null;
			int temp = 0;
			try {
				// The paging clause rides on the sort-order argument, as in the video scan.
				mCursor = mContentResolver.query(mImageUri, imageProjection, null, null, wherecondition);
				if (mCursor == null) {
					break;
				}
				readImageInfo(mCursor, mediafiles);
				temp = mCursor.getCount();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mCursor != null) {
					mCursor.close();
				}
			}
			offset += temp;

			if (temp > 0) {
				int size = LocalFileDbManager.getInstance().insertLocalFiles(mediafiles);
				if (size > 0) {
					FileUtils.notifyFileListUpdated();
				}
				if (offset == limit) {
					Logger.warn(TAG, "第一次获取图片，添加到本地图片数据库中，并且更新界面刷新");

					limit = 200;
				}

				ChatDao.insertLocalFiles(mediafiles);
				mediafiles.clear();
			} else {
				break;
			}
		}
	}

	/**
	 * 将视频信息添加到列表中
	 * 
	 * @param cursor
	 */
	private void readVideoInfo(Cursor cursor, ArrayList<Entity3160> mediaFiles) {
		// Reads every remaining row of the page. Each row has its own try/catch, so a bad row is
		// logged and skipped while later rows are still read.
		while (cursor.moveToNext()) {
            try {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }

                // A true result stops reading the rest of this cursor. `scanVideos` still advances
                // `offset` by the full row count, so the next page is queried as usual.
                if (FileUtils.shouldStopScan(path)) {
                    break;
                }

                Entity3160 media = new Entity3160();

                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
                duration = duration/1000;
                media.setDuration(duration);

                // 拍摄时间超过13位时只保留前13位
                String date_taken = String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_TAKEN)));
                // A 16-digit value such as 1600000000000123 keeps its first 13 digits,
                // 1600000000000.
                if(date_taken.length() > 13){
                    date_taken = date_taken.substring(0,13);
                }
                long fileTime = Long.valueOf(date_taken);
                // A zero capture time falls back to the file's last-modified time, so the year,
                // month and day below always come from some timestamp.
                if (fileTime == 0) {
                    fileTime = file.lastModified();
                }
                String year = DateUtils.formatTime(fileTime, "yyyy");
                String month = DateUtils.formatTime(fileTime, "MM");
                String date = DateUtils.formatTime(fileTime, "dd");

                media.setMeiid(meiId);
                // Year, month and day are formatted from `fileTime` and parsed back as numbers, so
                // the month string "03" becomes 3.
                media.setYear(Short.valueOf(year));
                media.setMonth(Short.valueOf(month));
                media.setDay(Short.valueOf(date));
                media.setPhototime(fileTime);

                double latitude = (double) cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.LATITUDE));

                double longitude = (double) cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.LONGITUDE));

                int width = (int) cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.WIDTH));

                int height = (int) cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.HEIGHT));

                //添加时间（毫秒）
                long date_added = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_ADDED)) * 1000L;

                //修改时间（毫秒）
                long date_modified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_MODIFIED)) * 1000L;

                media.date_added = date_added;
                media.date_modified = date_modified;

                // If the media store has no width or height, the file is probed, and the values
                // are replaced only when the probe returns an array.
                if (width == 0 || height == 0) {
                    int[] photoSize = FileUtils.getVideoSize(path);
                    if (photoSize != null) {
                        width = photoSize[0];
                        height = photoSize[1];
                    }
                }
                media.width = width;
                media.height = height;

                media.setLatitude(latitude);
                media.setLongitude(longitude);

                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE));
                media.setExtenname("." + MediaUtils.getExtension(path));

                // The title gets the path's extension added unless it already contains it. With
                // title "clip" and path ".../clip.mp4" the name is "clip.mp4", while title
                // "clip.mp4" stays as it is.
                if (!fileName.contains(media.getExtenname())) {
                    media.setFilename(fileName + media.getExtenname());
                } else {
                    media.setFilename(fileName);
                }
                String fileSize = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE));
                // A null or non-numeric size throws here; the per-row catch then drops the whole
                // record.
                media.setFilesize(Long.parseLong(fileSize));

                media.setLocalPath(path);
                media.setDeviceid(DeviceUtils.getDeviceId());
                media.setOrientation(ImageOrientationUtil.readExifOrientation(path));
                media.setMd5("");
                media.setUpload_kind(0);
                media.fileid = FileUtils.generateUuid();

                // When the media store has no duration, the file is prepared in a MediaPlayer to
                // read it in milliseconds. If that throws, the duration stays 0 and the record is
                // still added.
                if (media.getDuration() == 0) {
                    try {
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepare();
                        // 获取播放时长单位为毫秒
                        int time = mediaPlayer.getDuration();
                        media.setDuration(time / 1000);
                        mediaPlayer.release();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                mediaFiles.add(media);

            }catch (Exception e){
                // Any failure while reading a row drops only that row, and the loop goes on to the
                // next one.
                Logger.error(TAG, "获取视频信息发生了异常", e);
            }
		}
	}

	/**
	 * 将图片信息添加到列表中
	 * 
	 * @param cursor
	 */
	private void readImageInfo(Cursor cursor, ArrayList<Entity3160> mediaFiles) {
		// Follows the same row rules as `readVideoInfo`, except that the capture time is used
		// without truncation and no duration is read.
		while (cursor.moveToNext()) {
            try {
                String photoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (TextUtils.isEmpty(photoPath)) {
                    continue;
                }
                File file = new File(photoPath);
                if (!file.exists()) {
                    continue;
                }

                if (FileUtils.shouldStopScan(photoPath)) {
                    break;
                }

                Entity3160 media = new Entity3160();

                // A zero capture time falls back to the file's last-modified time in milliseconds.
                long prepare_time = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
                if(prepare_time == 0){
                    Date date = new Date(file.lastModified());
                    prepare_time = date.getTime();
                }
                String year = DateUtils.formatTime(prepare_time, "yyyy");
                String month = DateUtils.formatTime(prepare_time, "MM");
                String date = DateUtils.formatTime(prepare_time, "dd");

                media.setMeiid(meiId);
                media.setYear(Short.valueOf(year));
                media.setMonth(Short.valueOf(month));
                media.setDay(Short.valueOf(date));
                media.setPhototime(prepare_time);

                double latitude = (double) cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE));

                double longitude = (double) cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE));

                int width = (int) cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));

                int height = (int) cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));

                //添加时间（毫秒）
                long date_added = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)) * 1000L;

                //修改时间（毫秒）
                long date_modified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)) * 1000L;

                media.date_added = date_added;
                media.date_modified = date_modified;

                if (width == 0 || height == 0) {
                    int[] photoSize = FileUtils.getImageSize(photoPath);
                    if (photoSize != null) {
                        width = photoSize[0];
                        height = photoSize[1];
                    }
                }
                media.width = width;
                media.height = height;

                media.setLatitude(latitude);
                media.setLongitude(longitude);

                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                media.setExtenname("." + MediaUtils.getExtension(photoPath));

                // As for videos, the extension is added only when the title does not already
                // contain it.
                if (!fileName.contains(media.getExtenname())) {
                    media.setFilename(fileName + media.getExtenname());
                } else {
                    media.setFilename(fileName);
                }
                String fileSize = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                // Parsing the size as a long throws for a null or non-numeric value, and the row
                // is then skipped.
                media.setFilesize(Long.parseLong(fileSize));

                media.setLocalPath(photoPath);
                media.setDeviceid(DeviceUtils.getDeviceId());
                media.setOrientation(ImageOrientationUtil.readExifOrientation(photoPath));
                media.setMd5("");
                media.setUpload_kind(0);
                media.fileid = FileUtils.generateUuid();
                mediaFiles.add(media);

            }catch (Exception e){
                Logger.error(TAG, "获取照片详细信息发生了异常:", e);
            }
		}
	}

    /**
     * Order matters here: both walks only add to `pendingFiles`, flushing batches over 100 on the
     * way. The `saveFileInfos` call afterwards stores whatever is left, and only then is the UI
     * told the list changed.
     */
    private void scanWeChatFiles() {
        String weChatDownLoadPath = "tencent/MicroMsg/Download";
        File file = new File(Environment.getExternalStorageDirectory(), weChatDownLoadPath);
        scanDirectory(file);

        scanWeChatMediaDirs();

        // This writes the final partial batch, which can be empty, and clears `pendingFiles`.
        saveFileInfos(pendingFiles, "t_wx_files");

        FileUtils.notifyFileListUpdated();
    }

    /**
     * Looks exactly two directory levels below the root: each child directory of the root, then
     * each child directory of those, and scans only the ones named `image2` or `video`, in any
     * letter case.
     */
    private void scanWeChatMediaDirs(){
        String weChatDownLoadPath = "tencent/MicroMsg";
        // 微信数据目录
        File root = new File(Environment.getExternalStorageDirectory(), weChatDownLoadPath);
        if (!root.exists()) {
            return;
        }

        // 获取微信目录下的所有文件和目录
        File[] dirFiles = root.listFiles();
        if (dirFiles == null || dirFiles.length == 0) {
            return;
        }

        // Plain files at the first level are ignored; only directories are searched.
        for (int i = 0; i < dirFiles.length; i++) {
            File dirFile = dirFiles[i];
            // 只处理目录
            if(dirFile.isFile()) {
                continue;
            }

            File[] mediaDirFiles = dirFile.listFiles();
            if(mediaDirFiles == null || mediaDirFiles.length == 0){
                continue;
            }
            for(int j=0; j<mediaDirFiles.length; j++){
                File mediaDir = mediaDirFiles[j];
                if(mediaDir.isFile()){
                    continue;
                }

                String dirName = mediaDir.getName().toLowerCase();
                // The name was lowercased above, so "Video" and "VIDEO" match as well.
                if(dirName.equals("image2") || dirName.equals("video")){
                    scanMediaFolder(mediaDir);
                }
            }
        }
    }

    /**
     * Null entries, which `buildFileInfo` returns for empty files, are dropped without being
     * queued.
     */
    public void queueFile(FileInfo fileInfo){
        if(fileInfo == null){
            return;
        }

        pendingFiles.add(fileInfo);

        // 超过100个文件就入库
        if(pendingFiles.size() > 100){
            // With the test `> 100`, a flush happens when the 101st entry is added;
            // `saveFileInfos` then empties the list, and counting starts again from 0.
            saveFileInfos(pendingFiles, "t_wx_files");
        }
    }

    /**
     * Writes the same list to `ChatDao` under the given table name and to `LocalFileDbManager`,
     * then clears the list the caller passed in, which is how the paging loops and the pending
     * buffer reset between batches.
     */
    private void saveFileInfos(List<FileInfo> fileInfos, String tableName){
        ChatDao.insertFilesIntoTable(fileInfos, tableName);
        LocalFileDbManager.getInstance().insertFileInfos(fileInfos);
        fileInfos.clear();
    }

    /**
     * Recurses through every subdirectory. Unlike `scanDirectory`, it does not skip hidden entries
     * or zero-length files.
     */
    private void scanMediaFolder(File folder) {
        if(folder == null || !folder.exists()){
            return;
        }

        File[] listFiles = folder.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            return;
        }

        for (int i = 0; i < listFiles.length; i++) {
            File file = listFiles[i];
            if (file.isDirectory()) {
                scanMediaFolder(file);
                continue;
            }

            // Types are judged by the file name; only type 1, built as an image, and type 3, built
            // as a video, are queued, and all other files are ignored.
            int mediaType = FileTypes.getFileType(file.getName());
            if(mediaType == 1) {
                queueFile(this.buildImageInfo(file));
            } else if(mediaType == 3){
                queueFile(this.buildVideoInfo(file));
            }
        }
    }

    /**
     * Recurses through every non-hidden subdirectory and queues each non-hidden file, whatever its
     * type, through `buildFileInfo`.
     */
    public void scanDirectory(File file){
        if(file == null || !file.exists()){
            return;
        }
        // A hidden starting directory is skipped whole, not just its hidden children.
        if (file.isHidden()) {
            return;
        }

        File[] listFiles = file.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            return;
        }

        for (int i = 0; i < listFiles.length; i++) {
            File subFile = listFiles[i];
            if(subFile.isHidden()){
                continue;
            }

            if (subFile.isDirectory()) {
                scanDirectory(subFile);
            } else {
                queueFile(buildFileInfo(subFile));
            }
        }
    }

    private FileInfo buildFileInfo(File file){
        // Zero-length files yield null, which `queueFile` then ignores.
        if(file.length() == 0L){
            return null;
        }

        FileInfo fileInfo;

        // Type 1 is built as an image and type 3 as a video; every other value, including unknown
        // types, becomes a generic record.
        int fileType = FileTypes.getFileType(file.getAbsolutePath());
        switch (fileType){
            case 1:
                fileInfo = this.buildImageInfo(file);
                break;
            case 3:
                fileInfo = this.buildVideoInfo(file);
                break;
            default:
                fileInfo = this.buildOtherFileInfo(file);
        }

        return fileInfo;
    }

    private FileInfo buildImageInfo(File file){
        FileInfo fileInfo = new FileInfo();
        // EXIF data is read first. The fields set after this call are written last, so their
        // values win over any the helper may have put in the same fields.
        FileUtils.readImageExif(file, fileInfo);
        fileInfo.fileid = FileUtils.generateUuid();
        fileInfo.filename = file.getName();
        fileInfo.localpath = file.getAbsolutePath();
        fileInfo.filesize = file.length();

        long fileTime = file.lastModified();
        // `dateadded` and `datemodified` mark the time of the scan, while the file's own timestamp
        // goes into `file_modified`.
        fileInfo.dateadded = System.currentTimeMillis();
        fileInfo.datemodified = System.currentTimeMillis();
        fileInfo.file_modified = fileTime;
        // The date is formatted as "yyyy-MM-dd" and split on "-", so the three parts become year,
        // month and day; a month of "07" parses to 7.
        String date = DateUtils.formatTime(fileTime, "yyyy-MM-dd");
        String[] dateSplit = date.split("-");
        if (dateSplit != null) {
            fileInfo.year = Integer.valueOf(dateSplit[0]);
            fileInfo.month = Integer.valueOf(dateSplit[1]);
            fileInfo.day = Integer.valueOf(dateSplit[2]);
        }
        return fileInfo;
    }

    private FileInfo buildVideoInfo(File file){
        FileInfo fileInfo = new FileInfo();
        // Video details are read first, and the fields set below overwrite any that the helper
        // also wrote.
        FileUtils.readVideoInfo(file, fileInfo);
        fileInfo.fileid = FileUtils.generateUuid();
        fileInfo.filename = file.getName();
        fileInfo.localpath = file.getAbsolutePath();
        fileInfo.filesize = file.length();
        long fileTime = file.lastModified();

        fileInfo.dateadded = System.currentTimeMillis();
        fileInfo.datemodified = System.currentTimeMillis();
        fileInfo.file_modified = fileTime;

        String date = DateUtils.formatTime(fileTime, "yyyy-MM-dd");
        String[] dateSplit = date.split("-");
        if (dateSplit != null) {
            fileInfo.year = Integer.valueOf(dateSplit[0]);
            fileInfo.month = Integer.valueOf(dateSplit[1]);
            fileInfo.day = Integer.valueOf(dateSplit[2]);
        }
        return fileInfo;
    }

    private FileInfo buildOtherFileInfo(File file) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.fileid = FileUtils.generateUuid();
        fileInfo.filename = file.getName();
        fileInfo.localpath = file.getAbsolutePath();
        fileInfo.filesize = file.length();
        // Only generic records take `datetaken` from the last-modified time here; image and video
        // records leave that field to their helpers.
        fileInfo.datetaken = file.lastModified();

        String date = DateUtils.formatTime(fileInfo.datetaken, "yyyy-MM-dd");
        String[] dateSplit = date.split("-");
        if (dateSplit != null) {
            fileInfo.year = Integer.valueOf(dateSplit[0]);
            fileInfo.month = Integer.valueOf(dateSplit[1]);
            fileInfo.day = Integer.valueOf(dateSplit[2]);
        }
        fileInfo.dateadded = System.currentTimeMillis();
        fileInfo.datemodified = System.currentTimeMillis();
        fileInfo.file_modified = fileInfo.datetaken;

        return fileInfo;
    }
}
