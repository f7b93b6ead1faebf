/*
 * String helpers for display: an empty check, two-digit padding, and formatting a count of seconds
 * as HH:mm:ss with a cap at 99 hours.
 */
package com.cydeza.meicloud.util;

public class TimeStringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /* 数字补位 */
    public static String padTwoDigits(long number) {
        String strRet = "";
        // Only 0 to 9 are padded: 7 becomes "07", while 123 and -5 are returned unchanged.
        if ((number >= 0) && (number < 10)) {
            strRet = "0" + Long.toString(number);
        } else
            strRet = "" + number;
        return strRet;
    }

    /* 时间信息 */
    public static String formatDuration(long lSeconds) {
        // Zero or negative input gives "00:00:00".
        if (lSeconds <= 0)
            return "00:00:00";

        long lMinute = 0;
        String strRet = "";

        // Example: 3725 s is 62 minutes, so the else branch gives 1 hour, 2 minutes and 5 seconds,
        // which formats as "01:02:05".
        lMinute = lSeconds / 60;
        if (lMinute < 60) {
            strRet = "00" + ":" + padTwoDigits(lMinute) + ":" + padTwoDigits(lSeconds % 60);
        } else {
            long lHour = lMinute / 60;
            // More than 99 hours returns the fixed "99:59:59". Exactly 359999 s computes to the
            // same text through the normal path.
            if (lHour > 99)
                return "99:59:59";
            lMinute = lMinute % 60;
            long lSecond = lSeconds - lHour * 3600 - lMinute * 60;
            strRet = padTwoDigits(lHour) + ":" + padTwoDigits(lMinute) + ":" + padTwoDigits(lSecond);
        }
        return strRet;
    }
}
