/*
 * Converts between angles in degrees and EXIF orientation codes, and rotates a bitmap by the angle
 * that exifToDegrees gives for a code.
 */
package com.cydeza.meicloud.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapRotationUtils {

    public static int degreesToExif(int degrees) {
        // Normalises inputs from -360 upward, so -90 becomes 270 and 450 becomes 90. Only exact
        // multiples of 90 reach a case; any other angle returns 0.
        degrees = (degrees + 360) % 360;
        switch (degrees) {
            case 0:
                return 0;
            case 90:
                return 6;
            case 180:
                return 3;
            case 270:
                return 8;
        }

        return 0;
    }

    /**
     * Converts Exif rotation to degrees.
     *
     * @return 0,90,180,270
     */
    public static int exifToDegrees(int exif) {
        // Plain angles, negative ones included, pass through unchanged, so -90 returns -90.
        // Callers may therefore pass either an angle or a code.
        if (exif == 0 || exif == 90 || exif == 180 || exif == 270 || exif == -90 || exif == -180 || exif == -270) {
            return exif;
        } else {
            int value = 0;
            // Codes 3 and 4 give 180, 5 and 8 give 270, and 6 and 7 give 90. Any other value, such
            // as 1 or 2, gives 0.
            switch (exif) {
                case 3:
                case 4:
                    value = 180;
                    break;

                case 5:
                case 8:
                    value = 270;
                    break;

                case 6:
                case 7:
                    value = 90;
                    break;
            }

            return value;
        }
    }

    /**
     * 翻转图片
     *
     * @param bitmap    原始图片
     * @param exifdegre 旋转角度3 6 8
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int exifdegre) {
        if (bitmap == null) {
            return null;
        }
        int degrees = BitmapRotationUtils.exifToDegrees(exifdegre);

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is enabled, and the result is built from the whole source bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

}
