/*
 * Reads an image's EXIF orientation and treats any read failure the same as a missing tag,
 * returning 0.
 */
package com.cydeza.meicloud.log.image;

import android.media.ExifInterface;

import com.cydeza.meicloud.util.Logger;

public class ImageOrientationUtil {

    /**
     * The EXIF orientation tag of the image, or 0 when it has none or cannot be read.
     */
    public static int readExifOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (Exception e) {
            Logger.warn("ImageOrientationUtil", "no exif in " + path);
            return 0;
        }
    }
}
