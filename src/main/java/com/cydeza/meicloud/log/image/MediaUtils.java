/*
 * Reads the device media store to build album folder lists and per-folder file lists, and turns a
 * newly seen photo into an Entity3160 record that is saved locally and queued for upload to bound
 * devices. queryAlbums and queryFolderFiles each run a paged scan over the image URI and then the
 * video URI, merging the results into one shared map or list before sorting. handleNewPhoto reads
 * the latest row for a given URI and fills the entity. It writes the entity to ChatDao and
 * LocalFileDbManager, then calls uploadToSn once per bound entry. uploadToSn checks session and
 * preference gates before passing the entity to UploadManager. Small helpers cover extensions,
 * camera-folder tests, date parsing and ids.
 */
package com.cydeza.meicloud.log.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.constant.StoragePaths;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.LocalFileDbManager;
import com.cydeza.meicloud.entity.SelectableItem;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.util.DbUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Suppresses the lint check for the locale-less String.format and toUpperCase calls used below.
 */
@SuppressLint("DefaultLocale")
public class MediaUtils {

    /**
     * Column set naming the id, file path and byte size of an image row.
     */
    public static String[] imageProjection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,};
    /**
     * Column set covering names, bucket, timestamps, location, MIME type, duration and dimensions
     * of a media row.
     */
    public static String[] mediaProjection = { MediaStore.Images.Media.TITLE, MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DURATION,
            MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED};
    /**
     * Page size for the paged media-store scans; each page asks for at most this many rows,
     * starting at the running offset.
     */
    private static final int LIMIT = 1000;

    /**
     * 根据文件名获取扩展名
     * @param fileSystemName 例如photo.jpg
     * @return 例如jpg
     */
    public static String getExtension(String fileSystemName) {
        // Returns the text after the last dot only when a dot exists and is not the final
        // character. Otherwise the input comes back unchanged, so "photo" gives "photo", "photo."
        // gives "photo." and null gives null.
        String result = fileSystemName;
        if ((result != null) && (result.length() > 0)) {
            int i = result.lastIndexOf('.');

            if ((i > -1) && (i < (result.length() - 1))) {
                return result.substring(i + 1);
            }
        }
        return result;
    }

    /**
     * 查询包含图片和视频的相册目录，相机、微信、截图目录排在前面，其余按目录路径排序
     * @param activity 上下文
     */
    public static List<SelectableItem> queryAlbums(Context activity) {
        // Both scans below share this map, keyed by lower-cased parent folder path, so a folder
        // holding both images and videos yields a single item with both tallies.
        List<SelectableItem> result = new ArrayList<SelectableItem>();
        Map<String, SelectableItem> map = new HashMap<String, SelectableItem>();
        countMediaPerFolder(activity, map, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        countMediaPerFolder(activity, map, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        Set<String> keySet = map.keySet();
        String appExternalDir = StoragePaths.shellCloudExternalDir;
        for (String key : keySet) {
            // Folders whose key equals the app's own external directory are left out of the
            // result.
            if (appExternalDir.equals(key)) {
                continue;
            }
            result.add(map.get(key));
        }
        // The comparator is raw, so elements are cast to SelectableItem; it compares each item's
        // body for the camera test and path order, and its title for the WeiXin and Screenshots
        // checks.
        Collections.sort(result, new Comparator() {
            @Override
            public int compare(Object arg0, Object arg1) {
                SelectableItem wf1 = (SelectableItem) arg0;
                SelectableItem wf2 = (SelectableItem) arg1;
                String s1 = wf1.getBody();
                String s2 = wf2.getBody();
                // The camera folder sorts first, then WeiXin, then Screenshots, then the rest by
                // folder path. The extreme return values only carry the sign; if both items are
                // the same special kind, they are ordered by folder path.
                if (isCameraFolder(s1)) {
                    return isCameraFolder(s2) ? s1.compareTo(s2) : Integer.MIN_VALUE;
                } else if (isCameraFolder(s2)) {
                    return Integer.MAX_VALUE;
                } else if ("WeiXin".equals(wf1.getTitle())) {
                    return "WeiXin".equals(wf2.getTitle()) ? s1.compareTo(s2) : Integer.MIN_VALUE + 1;
                } else if ("WeiXin".equals(wf2.getTitle())) {
                    return Integer.MAX_VALUE - 1;
                } else if ("Screenshots".equals(wf1.getTitle())) {
                    return "Screenshots".equals(wf2.getTitle()) ? s1.compareTo(s2) : Integer.MIN_VALUE + 2;
                } else if ("Screenshots".equals(wf2.getTitle())) {
                    return Integer.MAX_VALUE - 2;
                } else {
                    return s1.compareTo(s2);
                }
            }
        });
        return result;
    }

    /**
     * Pages through every row of the given URI, newest modification first. It adds one
     * SelectableItem per new parent folder to map, tallying rows flagged as images in index and
     * the others in count.
     */
    private static void countMediaPerFolder(Context activity, Map<String, SelectableItem> map,
            Uri uri) {
        Cursor cursor = null;
        int allCnt = 0;
        boolean next = true;
        String appExternalDir = StoragePaths.shellCloudExternalDir;
        String sn = SessionManager.getInstance().getMainSn();
        while (next) {
            try {
                try {
                    // The LIMIT clause rides on the sort-order string: offset allCnt, page size
                    // LIMIT. With 2500 rows the pages return 1000, 1000 and 500 rows, and a fourth
                    // query at offset 2500 returns nothing and ends the loop.
                    String sortOrder =
                            String.format(" %s DESC LIMIT %s,%s", MediaStore.Images.Media.DATE_MODIFIED, allCnt, LIMIT);
                    cursor = activity.getContentResolver().query(uri, null, null, null, sortOrder);
                    int count = cursor.getCount();
                    allCnt += count;
                    next = (count > 0);
                } catch (Exception ex) {
                    // 查询失败时停止分页
                    next = false;
                    // A null cursor or a failed query lands here. Clearing next before rethrowing
                    // makes the outer catch log once and the while loop exit, instead of retrying
                    // the same offset forever.
                    throw ex;
                }
                while (cursor.moveToNext()) {
                    String folderName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    File file = new File(path);
                    String folder = file.getParent();
                    if (TextUtils.isEmpty(folder)) {
                        continue;
                    }
                    // The key is lower-cased with the default locale, so paths differing only in
                    // case merge into one album.
                    String key = folder.toLowerCase(Locale.getDefault());
                    boolean isImage = false;
                    int fileType = FileTypes.getFileType(path);
                    // File type 1 sets the image flag and 3 clears it; every other type is
                    // skipped, so it never creates an album entry.
                    if (fileType == 1) {
                        isImage = true;
                    } else if (fileType == 3) {
                        isImage = false;
                    } else {
                        continue;
                    }
                    SelectableItem item;
                    if (!map.containsKey(key)) {
                        // Only a folder not yet in the map reaches this check, so a folder equal
                        // to the app's external directory never gets an entry.
                        if (appExternalDir.equals(folder)) {
                            continue;
                        }
                        item = new SelectableItem(folderName, path, file.getParent());
                        // The initial selection state comes from the stored backup-path setting
                        // for the current main sn and this folder.
                        boolean userSelecte = PreferenceUtils.isAlbumBackupPathEnabled(sn, folder);
                        item.setSelected(userSelecte);
                        map.put(key, item);
                    } else {
                        item = map.get(key);
                    }
                    if (isImage) {
                        item.index++;
                    } else {
                        item.count++;
                    }
                }
            } catch (Exception ex) {
                Logger.error("ImageUtils", "发生了异常", ex);
            } finally {
                // Each page's cursor is closed and cleared before the next query, so at most one
                // cursor is open at a time.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    /**
     * Returns the images and videos whose parent path equals folderPath exactly, newest date taken
     * first. An empty or null path returns an empty list without querying.
     */
    public static List<FileInfo> queryFolderFiles(Context activity, String folderPath) {
        List<FileInfo> result = new ArrayList<FileInfo>();
        if (TextUtils.isEmpty(folderPath)) {
            return result;
        }
        appendFolderFiles(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, result, folderPath);
        appendFolderFiles(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, result, folderPath);
        Collections.sort(result, new Comparator() {
            @Override
            public int compare(Object arg0, Object arg1) {
                FileInfo wf1 = (FileInfo) arg0;
                FileInfo wf2 = (FileInfo) arg1;
                // The arguments are swapped so larger datetaken values come first. Equal times
                // fall back to ascending filepath when the first item has one.
                int rst = Long.compare(wf2.datetaken, wf1.datetaken);
                if (rst == 0 && wf1.filepath != null) {
                    rst = wf1.filepath.compareTo(wf2.filepath);
                }
                return rst;
            }
        });
        return result;
    }

    private static void appendFolderFiles(Context activity, Uri uri, List<FileInfo> result,
            String folder) {
        Cursor cursor = null;
        int allCnt = 0;
        boolean next = true;
        File folderFile = new File(folder);
        String folderName = folderFile.getName();
        // Rows are first narrowed by bucket display name, the last segment of folder, escaped
        // through DbUtils. Different folders can share that name, so the exact parent-path check
        // below filters out the rest.
        String where = String.format("%s='%s'", MediaStore.Images.Media.BUCKET_DISPLAY_NAME, DbUtils.escapeSql(folderName));
        while (next) {
            try {
                try {
                    String sortOrder =
                            String.format(" %s DESC LIMIT %s,%s", MediaStore.Images.Media.DATE_TAKEN, allCnt, LIMIT);
                    cursor = activity.getContentResolver().query(uri, null, where, null, sortOrder);
                    int count = cursor.getCount();
                    allCnt += count;
                    next = (count > 0);
                } catch (Exception ex) {
                    // 查询失败时停止分页
                    next = false;
                    throw ex;
                }
                while (cursor.moveToNext()) {
                    FileInfo fi = new FileInfo();
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    File file = new File(path);
                    String folder2 = file.getParent();
                    if (!folder.equals(folder2)) {
                        continue;
                    }
                    int fileType = FileTypes.getFileType(path);
                    long datetaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DURATION);
                    long duration = 0L;
                    // The duration column is read only if the cursor has it. Its millisecond value
                    // is divided down to whole seconds, so 4500 becomes 4.
                    if (columnIndex >= 0) {
                        duration = cursor.getLong(columnIndex) / 1000;
                    }
                    fi.localpath = path;
                    fi.filename = file.getName();
                    fi.is_file = 1;
                    // The size is taken from the file on disk, not from the media-store SIZE
                    // column.
                    fi.filesize = file.length();
                    fi.duration = duration;
                    fi.mediatype = fileType;
                    fi.datetaken = datetaken;
                    // The taken time is formatted as yyyy-MM-dd and split on the dashes into year,
                    // month and day integers. A row that throws here is handled by the outer
                    // catch, which drops the rest of that page while paging continues at the next
                    // offset.
                    String format = DateUtils.formatTime(datetaken, "yyyy-MM-dd");
                    String[] dateStrings = format.split("-");
                    fi.year = Integer.valueOf(dateStrings[0]);
                    fi.month = Integer.valueOf(dateStrings[1]);
                    fi.day = Integer.valueOf(dateStrings[2]);
                    result.add(fi);
                }
            } catch (Exception ex) {
                Logger.error("ImageUtils", "发生了异常", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    /**
     * True for a non-empty path ending in /DCIM/Camera or in 相机. The test is case-sensitive and
     * only looks at the end of the string.
     */
    public static boolean isCameraFolder(String folder) {
        if (TextUtils.isEmpty(folder)) {
            return false;
        }
        if (folder.endsWith("/DCIM/Camera")) {
            return true;
        }
        if (folder.endsWith("相机")) {
            return true;
        }
        return false;
    }

    @SuppressLint("SimpleDateFormat")
    public static long parseDateToMillis(String date) {
        long result = 0;
        // Parses yyyy-MM-dd in the default time zone to epoch milliseconds; text that fails to
        // parse yields 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            result = format.parse(date).getTime();
        } catch (ParseException e) {
        }
        return result;
    }

    public static String generateUuid() {
        UUID uuid = UUID.randomUUID();

        String uuidStr = String.valueOf(uuid);
        // Removing the four dashes from the 36-character random UUID text leaves 32 hex digits,
        // which are then upper-cased.
        uuidStr = uuidStr.replace("-", "");
        uuidStr = uuidStr.toUpperCase();

        return uuidStr;
    }

    /**
     * Reads one row, the most recently modified, from imageUri and returns early unless it is at
     * least 10240 bytes and both its file and its parent directory exist. The filled entity is
     * saved to both local stores before any upload, so it is recorded even when no bound device
     * takes it. Exceptions are printed and swallowed, and the cursor is closed in every case.
     */
    public static void handleNewPhoto(Context activity, Uri imageUri) {
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(imageUri, null, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC LIMIT 0,1");
            if (cursor == null || !cursor.moveToNext()) {
                return;
            }
            Logger.debug("ImageUtils", "uri为:" + imageUri + "---查询到的数量为:" + cursor.getCount());
            int sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            // 10 * 1024 = 10240 bytes; rows smaller than this are ignored.
            long imageLimit = 10 * 1024;
            long size = cursor.getLong(sizeIndex);
            if (size < imageLimit) {
                return;
            }
            Entity3160 entity3160 = new Entity3160();
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            if (TextUtils.isEmpty(path)) {
                return;
            }
            File fileTmp = new File(path);
            if (!fileTmp.exists()) {
                return;
            }
            File paresntFile = fileTmp.getParentFile();
            if (!paresntFile.exists()) {
                return;
            }
            // uploadToSn matches this parent directory path against each device's enabled backup
            // paths.
            String dirPath = paresntFile.getAbsolutePath();
            long photoDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
            // When DATE_TAKEN is 0, the file's last-modified time is used instead.
            if (photoDate == 0) {
                photoDate = new Date(fileTmp.lastModified()).getTime();
            }
            // Year, month and day are all formatted from the same millisecond value and then
            // parsed to shorts.
            String year = DateUtils.formatTime(photoDate, "yyyy");
            String month = DateUtils.formatTime(photoDate, "MM");
            String day = DateUtils.formatTime(photoDate, "dd");
            long meiid = SessionManager.getInstance().getUid();
            entity3160.setMeiid(meiid);
            entity3160.setYear(Short.valueOf(year).shortValue());
            entity3160.setMonth(Short.valueOf(month).shortValue());
            entity3160.setDay(Short.valueOf(day).shortValue());
            entity3160.setPhototime(photoDate);
            double lat = cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE));
            double lng = cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE));
            entity3160.setLatitude(lat);
            entity3160.setLongitude(lng);
            String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
            // The extension carries a leading dot. A title lacking it gets it appended, so title
            // IMG_1 with path .../IMG_1.jpg becomes IMG_1.jpg, while a title already containing
            // .jpg is kept as is.
            entity3160.setExtenname("." + getExtension(path));
            if (!fileName.contains(entity3160.getExtenname())) {
                fileName = fileName + entity3160.getExtenname();
                entity3160.setFilename(fileName);
            } else {
                entity3160.setFilename(fileName);
            }
            // The size is read again here, this time as text from the SIZE column, and parsed as a
            // long.
            long fileSize = Long.parseLong(
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)));
            entity3160.setFilesize(fileSize);
            entity3160.setLocalPath(path);
            entity3160.setDeviceid(DeviceUtils.getDeviceId());
            entity3160.setOrientation(ImageOrientationUtil.readExifOrientation(path));

            entity3160.setMd5("");
            entity3160.setUpload_kind(0);
            String fileId = FileUtils.generateUuid();
            entity3160.fileid = fileId;

            // DATE_ADDED and DATE_MODIFIED are stored in seconds, so multiplying by 1000 turns
            // them into milliseconds; for example, 5 becomes 5000.
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)) * 1000;
            long dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)) * 1000;
            entity3160.date_added = dateAdded;
            entity3160.date_modified = dateModified;
            int durationIndex = cursor.getColumnIndex(MediaStore.Images.Media.DURATION);
            long duration = 0;
            // Duration is set on the entity only when the cursor has that column, with
            // milliseconds reduced to whole seconds.
            if (durationIndex != -1) {
                duration = cursor.getLong(durationIndex) / 1000;
                entity3160.setDuration(duration);
            }
            entity3160.mediaType = FileTypes.getFileType(entity3160.getLocalPath());
            // 保存数据库
            ChatDao.insertLocalFile(entity3160);
            LocalFileDbManager.getInstance().saveLocalFile(entity3160);
            // Uploading needs a positive master id and at least one bound entry; otherwise the
            // method stops after saving locally.
            long masterId = SessionManager.getInstance().resolveUid(false);
            if (masterId <= 0) {
                return;
            }
            List<YunbangEntity> list =
                    BindYunbangManager.getInstance().queryByMasterMeiid(masterId);
            if (list == null || list.size() == 0) {
                return;
            }
            // The same entity instance is handed to uploadToSn for each entry with a non-empty
            // mainsn, and each call rewrites its sn fields.
            for (int i = 0; i < list.size(); i++) {
                YunbangEntity ent = list.get(i);
                if (TextUtils.isEmpty(ent.mainsn)) {
                    continue;
                }
                uploadToSn(masterId, entity3160, ent.mainsn, dirPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the target sn on the entity and passes it to UploadManager only when all four checks
     * hold: meiid is positive, upload settings for this meiid and sn are initialized, album backup
     * is turned on for the sn, and dirPath is an enabled backup path for it. A failed check
     * returns quietly, and exceptions are logged.
     */
    private static void uploadToSn(long meiid, Entity3160 entity3160, String ensn, String dirPath) {
        try {
            if (meiid <= 0) {
                return;
            }
            // The network refresh runs before the setting checks, even when they then reject the
            // upload.
            FileUtils.refreshNetwork();
            boolean isUploadSymbol = SessionManager.getInstance().isInitUploadSettingSuccess(meiid, ensn);
            if (!isUploadSymbol) {
                return;
            }
            boolean userSelected = PreferenceUtils.isAlbumBackupOpened(ensn);
            if (!userSelected) {
                return;
            }
            boolean isFolder = PreferenceUtils.isAlbumBackupPathEnabled(ensn, dirPath);
            if (!isFolder) {
                return;
            }
            Logger.debug("ImageUtils", "处理sn自动上传：" + ensn);
            entity3160.setUpload_kind(0);
            entity3160.setMeiid(meiid);
            entity3160.yunbang_sn = ensn;
            entity3160.setDeviceSn(ensn);
            UploadManager.getInstance().addCameraPhoto(entity3160);
        } catch (Exception e) {
            Logger.error("ImageUtils", "接收到手动上传广播之后发生异常:", e);
        }
    }
}
