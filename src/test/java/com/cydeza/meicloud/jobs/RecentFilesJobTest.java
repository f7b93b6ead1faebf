package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.GridView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LatelyMediaFilesActivity;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Job 14: the device's recent files list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class RecentFilesJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void recentUploadsAreShown() throws Exception {
        Activity home = AppHarness.homeWithDevice();
        // photo1.jpg to photo6.jpg, each holding one byte equal to its number.
        for (int i = 1; i <= 6; i++) {
            File f = new File(AppHarness.DEVICE_FOLDER, "photo" + i + ".jpg");
            Files.write(f.toPath(), new byte[]{(byte) i});
            StandIns.device.addRecent(SessionManager.getInstance().getUid(), f);
        }
        // All six recents exist before the tabs are switched, so the private-space tab opens after
        // they are all registered.
        home.findViewById(R.id.home_radio_view_main).performClick();
        AppHarness.idle(300);
        home.findViewById(R.id.home_radio_view_pri_space).performClick();
        // The row is located by its visible text "+2" and tapped to open the full list.
        BrowseFilesJobTest.waitRow(home, "+2").performClick();
        Activity recent = AppHarness.follow(3000);
        assertEquals(LatelyMediaFilesActivity.class, recent.getClass());
        GridView grid = recent.findViewById(R.id.lately_mediafiles_gridview);
        // The grid fills asynchronously: at most 30 rounds of idle(100) until it holds six
        // entries, and then exactly six are required.
        for (int i = 0; i < 30 && grid.getAdapter().getCount() < 6; i++) {
            AppHarness.idle(100);
        }
        assertEquals(6, grid.getAdapter().getCount());
    }
}
