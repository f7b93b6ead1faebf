/*
 * Checks the home screen of a signed-in user with a device. Each tab must switch the pager to its
 * page, and an unread friend chat must light the red dot. The upload speed must show a nonzero
 * rate. Each of the first three add-panel items must start its upload screen with the expected
 * queryMediaType.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.upload.UploadFileActivity;
import com.cydeza.meicloud.activity.upload.UploadPhotoActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: home with its tabs, the upload speed to the device, and the add panel. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void tabsSwitchPagesAndAddPanelItemsStartTheirScreens() {
        HomeActivity home = (HomeActivity) AppHarness.homeWithDevice();
        long uid = SessionManager.getInstance().getUid();
        // One saved chat plus one newest-count increase gives an unread message, which the red-dot
        // wait below expects to see reflected.
        ChatDao.saveChat(ChatTargetType.FRIEND, uid, "10086", "", "Welcome", System.currentTimeMillis());
        ChatDao.increaseNewestCount(uid, ChatTargetType.FRIEND, "10086");
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        int[] tabs = {R.id.home_radio_view_share_space, R.id.home_radio_view_pri_space, R.id.home_radio_view_c_friend,
                R.id.home_radio_view_self, R.id.home_radio_view_main};
        // These are the page indexes for each tab, in the same order. Main goes last, so the pager
        // ends back on page 0.
        int[] pages = {1, 2, 3, 4, 0};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            AppHarness.idle(100);
            assertEquals(pages[i], pager.getCurrentItem());
        }
        View redDot = home.findViewById(R.id.home_view_red_dot);
        for (long end = System.currentTimeMillis() + 5000; redDot.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end; ) {
            AppHarness.idle(100);
        }
        assertEquals(View.VISIBLE, redDot.getVisibility());
        TextView speed = home.findViewById(R.id.home_tv_speed);
        for (long end = System.currentTimeMillis() + 10000; !speed.getText().toString().endsWith("/S")
                && System.currentTimeMillis() < end; ) {
            AppHarness.idle(100);
        }
        String shown = speed.getText().toString();
        // The text must end with a full-width colon, a number, an optional K, M or G, then B/S,
        // and must not be zero. For example, "…：1.5MB/S" passes, while "…：0.0KB/S" is rejected by
        // the second pattern.
        assertTrue(shown, shown.matches(".*：[0-9.]+[KMG]?B/S") && !shown.matches(".*：0(\\.0)?[KMG]?B/S"));

        GridView grid = home.findViewById(R.id.include_add_gridview);
        Class<?>[] screens = {UploadPhotoActivity.class, UploadFileActivity.class, UploadFileActivity.class};
        int[] mediaTypes = {-1, 2, 0};
        for (int i = 0; i < screens.length; i++) {
            // The panel is opened before every item, so each click starts from a shown panel.
            home.showAddFileAnimation();
            assertEquals(View.VISIBLE, home.findViewById(R.id.include_manual_upload).getVisibility());
            // Advances the main looper by 500 ms so the timed steps of the panel animation run
            // before the click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            grid.performItemClick(grid.getChildAt(i), i, i);
            Intent started = shadowOf(home.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // getIntExtra falls back to -1, so the photo screen's expected -1 also passes when the
            // extra is absent.
            assertEquals(mediaTypes[i], started.getIntExtra("queryMediaType", -1));
        }
    }
}
