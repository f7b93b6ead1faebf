/*
 * Drives XListView with made-up touch gestures on a 480x800 layout holding three rows and counts
 * the listener's onRefresh and onLoadMore calls. Each gesture is a down, a single move and an up.
 * A pull stays locked until stopRefresh or stopLoadMore ends it, and a pull up only counts while
 * pull-load is enabled.
 */
package com.cydeza.meicloud.widget.listview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** A pull past the trigger, released, calls onRefresh (down) or onLoadMore (up) once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XListViewTest {
    private XListView listView;
    /**
     * The listener bumps these counters. JUnit makes a new test instance for each test, so every
     * test starts from 0.
     */
    private int refreshes;
    private int loads;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        listView = new XListView(app);
        listView.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        // No window lays the view out here, so measure and layout give it its 480x800 size before
        // any touch arrives.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
    }

    /**
     * The single ACTION_MOVE covers the whole distance in one step. The shared downTime t makes
     * the three events one gesture.
     */
    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        listView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
        listView.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void pullDownRefreshesUntilStopped() {
        // A 390 px pull down from near the top counts as a full pull.
        drag(10, 400);
        assertEquals(1, refreshes);
        drag(10, 400);
        assertEquals(1, refreshes);
        // stopRefresh ends the refresh state, which is why the second pull above did nothing and
        // the next one triggers again.
        listView.stopRefresh();
        drag(10, 400);
        assertEquals(2, refreshes);
        assertEquals(0, loads);
    }

    @Test
    public void pullUpLoadsMoreOnlyWhenEnabled() {
        // Three rows do not fill 800 px, so the list is at its top and at its bottom at once, and
        // a 390 px upward drag is a pull for more.
        drag(400, 10);
        assertEquals(1, loads);
        listView.stopLoadMore();
        // stopLoadMore comes first, so the unchanged count below is due to
        // setPullLoadEnable(false) and not to a load still in progress.
        listView.setPullLoadEnable(false);
        drag(400, 10);
        assertEquals(1, loads);
        assertEquals(0, refreshes);
    }

    @Test
    public void shortPullCallsNothing() {
        // A 40 px pull stays below the trigger distance.
        drag(10, 50);
        assertEquals(0, refreshes);
    }
}
