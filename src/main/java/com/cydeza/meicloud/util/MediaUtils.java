/*
 * Decodes image files scaled down toward a requested size, saves bitmaps as JPEG, and fills an
 * Entity3160 with orientation, capture time, date parts, coordinates or a video duration. Scaled
 * decoding takes two passes: buildDecodeOptions reads only the image bounds to choose a sample
 * size, and decodeSampledBitmap then decodes with those options. The metadata readers catch
 * exceptions and log or drop them, so a failure leaves fields at zero or unchanged instead of
 * raising an error.
 */
package com.cydeza.meicloud.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.cydeza.meicloud.protocol.bmodel.Entity3160;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaUtils {

    /**
     * 缩略图长宽
     */
    public static int thumbnailSize = 200;
    public static int previewWidth = 400;
    public static int previewHeight = 400;

    public static int maxImageSize = 800;

    private static String tag = "MediaUtils";

    /**
     * Returns null on any failure, such as a missing or undecodable file. The streams are closed
     * in finally, in the reverse of their opening order.
     */
    public static Bitmap decodeSampledBitmap(String srcFile, int reqWidth, int reqHeight) {

        FileInputStream stream1 = null;
        BufferedInputStream stream2 = null;
        try {
            stream1 = new FileInputStream(srcFile);
            stream2 = new BufferedInputStream(stream1);
            // The options are built before decoding starts, and building them opens the file again
            // to read its bounds.
            return BitmapFactory.decodeStream(stream2, null,
                    buildDecodeOptions(srcFile, reqWidth, reqHeight));
        } catch (Exception e) {
            Logger.error(tag, "readBitmapAutoSize is Exception error : ", e);
        } finally {
            IoUtils.closeQuietly(stream2);
            IoUtils.closeQuietly(stream1);
        }
        return null;
    }

    private static BitmapFactory.Options buildDecodeOptions(String srcFile, int reqWidth, int reqHeight) {
        // 第一次使用inJustDecodeBounds解析图片尺寸
        BitmapFactory.Options bmFactoryOptions = new BitmapFactory.Options();
        // 这个isjustdecodebounds很重要
        bmFactoryOptions.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, this call fills only outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(srcFile, bmFactoryOptions);

        int outH = bmFactoryOptions.outHeight;
        int outW = bmFactoryOptions.outWidth;
        bmFactoryOptions.inDither = false; // Disable Dithering mode
        bmFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bmFactoryOptions.inSampleSize = 1;

        // A zero for any image or requested dimension skips scaling, so a request of 0 decodes at
        // full size.
        if (outH != 0 && outW != 0 && reqWidth != 0 && reqHeight != 0) {
            // Example: a 4000x3000 image requested at 800x800 gives heightRatio ceil(3.75)=4 and
            // widthRatio ceil(5)=5, so the sample size is 5. For a 4000x600 image the height ratio
            // is 1, both ratios are not above 1, and the sample size stays 1.
            int heightRatio = (int) Math.ceil((float) outH / reqHeight);
            int widthRatio = (int) Math.ceil((float) outW / reqWidth);

            if (heightRatio > 1 && widthRatio > 1) {
                if (heightRatio > widthRatio) {
                    bmFactoryOptions.inSampleSize = heightRatio;
                } else {
                    bmFactoryOptions.inSampleSize = widthRatio;
                }
            }
        }

        // The flag must be reset, or the second decode would again return only bounds and no
        // bitmap.
        bmFactoryOptions.inJustDecodeBounds = false;
        return bmFactoryOptions;
    }

    /**
     * An existing file is deleted and recreated, so the output replaces it. The JPEG is written at
     * quality 100. Only IOException is caught, and it makes the method return false.
     */
    public static boolean saveBitmapAsJpeg(File imageFile, Bitmap mBitmap) {
        boolean isSuccess = false;
        try {
            if (imageFile.exists()) {
                imageFile.delete();
                imageFile.createNewFile();
            } else {
                imageFile.createNewFile();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            isSuccess = true;
        } catch (IOException e) {
            Log.e(tag, "Store2DB saveBitmapFile2JPEG IOException ERROR : ", e);

        }
        return isSuccess;
    }

    public static void readExifInfo(File file, Entity3160 entity) {
        int orientation = 0;
        long phototime = 0;
        int year = 0, month = 0, day = 0;
        double longitude = 0, latitude = 0;
        try {
            ExifInterface exif;
            exif = new ExifInterface(file.getAbsolutePath());
            // Stores the raw orientation code, 0 when the tag is missing, and not an angle in
            // degrees.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            try {
                String datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);

                // With no EXIF date, the file's modification time is used, or the current time if
                // that is 0. It is formatted in the colon pattern so the parsing below treats both
                // sources the same way.
                if (datetime == null || datetime.length() < 1) {
                    long lastModified = file.lastModified();
                    if (lastModified == 0) {
                        lastModified = System.currentTimeMillis();
                    }

                    datetime = DateUtils.formatTime("yyyy:MM:dd HH:mm:ss", lastModified);
                } else {
                    // Turns a value shaped like yyyy-MM-ddTHH:mm:ss into yyyy:MM:dd HH:mm:ss.
                    datetime = datetime.replaceAll("-", ":").replaceAll("T", " ");

                }

                if (datetime != null && datetime.contains(":")) {
                    // Splitting yyyy:MM:dd HH:mm:ss on ':' gives yyyy, MM, "dd HH", mm and ss, so
                    // the day is the part of the third piece before the space. The phototime parse
                    // runs even when there are too few pieces.
                    String[] dates = datetime.split(":");
                    if (dates != null && dates.length > 3) {
                        year = Integer.valueOf(dates[0]);
                        month = Integer.valueOf(dates[1]);
                        String[] Day = dates[2].split(" ");
                        day = Integer.valueOf(Day[0].trim());
                    }
                    phototime = DateUtils.parseTime("yyyy:MM:dd HH:mm:ss", datetime);
                }
            } catch (Exception e1) {
                // A parse error keeps any date fields assigned before it failed and leaves the
                // rest at 0.
                Logger.error(tag, "获取照片信息发生了异常:", e1);
            }

            try {
                float[] latLong = new float[2];
                // getLatLong returns false when the GPS tags are absent, and the coordinates then
                // stay 0.
                if (exif.getLatLong(latLong)) {
                    latitude = latLong[0];
                    longitude = latLong[1];
                }
            } catch (Exception e2) {
                // missing or unparsable GPS values leave the coordinates at 0
            }

        } catch (Exception e) {
            Logger.error(tag, "获取照片信息发生了异常:", e);
        }
        // These assignments run even after an exception, so the entity fields are always
        // overwritten, with zeros where reading failed.
        entity.orientation = orientation;
        entity.phototime = phototime;
        entity.year = year;
        entity.month = month;
        entity.day = day;
        entity.latitude = longitude;
        entity.longitude = latitude;
    }

    @SuppressLint("NewApi")
    public static void fillMediaTimeInfo(String mFileInfo, Entity3160 entity) {
        File file = new File(mFileInfo);
        long last_modified = file.lastModified();
        entity.phototime = last_modified;

        try {
            String last_modified_time = DateUtils.formatTime("yyyy:MM:dd", last_modified);
            // The "yyyy:MM:dd" pattern splits into exactly three parts, which become year, month
            // and day.
            String[] dates = last_modified_time.split(":");

            entity.year = Short.valueOf(dates[0]);
            entity.month = Short.valueOf(dates[1]);
            entity.day = Short.valueOf(dates[2]);
            // The duration is read last, so it is set only if the date parts have parsed without
            // error.
            entity.duration = readVideoDuration(mFileInfo);

        } catch (Exception e1) {
            // the date fields and duration stay unset on failure
        }

    }

    /**
     * 获取视频文件的时长，单位为秒
     */
    public static long readVideoDuration(String filePath) {
        long millSeconds = 0;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Integer division truncates, so 90500 ms becomes 90 s. A missing duration key makes
            // Long.valueOf throw, and the method then returns 0.
            millSeconds = Long.valueOf(duration) / 1000;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return millSeconds;
    }


}
