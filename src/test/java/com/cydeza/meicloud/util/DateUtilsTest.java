/*
 * Checks that isToday and isYesterday split days at local midnight, one millisecond apart on each
 * side, and that both argument orders of formatTime and also parseTime apply the pattern they are
 * given.
 */
package com.cydeza.meicloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The today/yesterday labels and the date patterns the lists show. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateUtilsTest {
    @Test
    public void todayAndYesterdayFollowTheCalendarDay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // midnight is the first instant of today, and midnight - 1 is the last millisecond of
        // yesterday, so the assertions below test both edges of the boundary.
        long midnight = c.getTimeInMillis();
        assertTrue(DateUtils.isToday(midnight));
        assertFalse(DateUtils.isYesterday(midnight));
        assertTrue(DateUtils.isYesterday(midnight - 1));
        assertFalse(DateUtils.isToday(midnight - 1));
        // This is yesterday's midnight. One millisecond earlier falls two days back, so it must
        // not count as yesterday.
        c.add(Calendar.DAY_OF_YEAR, -1);
        assertTrue(DateUtils.isYesterday(c.getTimeInMillis()));
        assertFalse(DateUtils.isYesterday(c.getTimeInMillis() - 1));
    }

    @Test
    public void formatAndParseUseThePattern() {
        Calendar c = Calendar.getInstance();
        // clear() also zeroes the milliseconds, so t equals what parsing a string with seconds
        // precision gives back.
        c.clear();
        c.set(2016, Calendar.MARCH, 5, 9, 7, 30);
        long t = c.getTimeInMillis();
        assertEquals("2016/03/05 09:07", DateUtils.formatTime(t, "yyyy/MM/dd HH:mm"));
        // This overload takes the pattern first and the time second, the reverse of the call
        // above.
        assertEquals("2016:03:05", DateUtils.formatTime("yyyy:MM:dd", t));
        assertEquals(t, DateUtils.parseTime("yyyy:MM:dd HH:mm:ss", "2016:03:05 09:07:30"));
    }
}
