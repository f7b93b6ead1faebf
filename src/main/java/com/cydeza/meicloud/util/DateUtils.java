/*
 * Formats, parses and classifies timestamps for display. isToday and isYesterday share isSameDay,
 * and formatRelativeTime uses both to choose between a clock time, the yesterday string and a full
 * date.
 */
package com.cydeza.meicloud.util;

import android.content.Context;

import com.cydeza.meicloud.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times are milliseconds since the epoch, in the default time zone.
 */
public class DateUtils {

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String formatTime(long time, String pattern) {
        // A new formatter on every call means no SimpleDateFormat is shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Same as formatTime, with the arguments swapped.
     */
    public static String formatTime(String pattern, long time) {
        return formatTime(time, pattern);
    }

    /**
     * Formats, exactly like formatTime; nothing is parsed.
     */
    public static String parseTime(long time, String pattern) {
        return formatTime(time, pattern);
    }

    /**
     * Returns 0 when the text does not match the pattern.
     */
    public static long parseTime(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static boolean isToday(long time) {
        return isSameDay(time, Calendar.getInstance());
    }

    public static boolean isYesterday(long time) {
        Calendar yesterday = Calendar.getInstance();
        // Going back a day through Calendar crosses year ends: on 1 January it yields 31 December
        // of the previous year, and isSameDay compares that day's own YEAR.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(time, yesterday);
    }

    /**
     * Today gives the clock time, yesterday the word, older times the date.
     */
    public static String formatRelativeTime(Context context, long time) {
        if (isToday(time)) {
            // A time from this morning at 9:05 gives 09:05.
            return formatTime(time, "HH:mm");
        } else if (isYesterday(time)) {
            return context.getString(R.string.yesterday);
        }
        return formatTime(time, "yyyy/MM/dd");
    }

    private static boolean isSameDay(long time, Calendar day) {
        // Year and day of year together pin one calendar day, so the same date in different years
        // does not match.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }
}
