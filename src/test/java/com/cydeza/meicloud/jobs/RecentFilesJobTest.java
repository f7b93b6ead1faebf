/*
 * Six JPEG files are written to the device folder and registered as recent through
 * StandIns.device.addRecent. The home cloud-space tab then shows a "+2" row that opens
 * LatelyMediaFilesActivity, whose grid must hold all six. Next, a notes.dat recent is moved into
 * Trips through its more menu and SelectFolderActivity, with the result delivered by hand. Last, a
 * LatelyActivity built directly must register a receiver of its own and leave none after it is
 * destroyed.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LatelyActivity;
import com.cydeza.meicloud.activity.LatelyMediaFilesActivity;
import com.cydeza.meicloud.activity.SelectFolderActivity;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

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
        for (int i = 1; i <= 6; i++) {
            File f = new File(AppHarness.DEVICE_FOLDER, "photo" + i + ".jpg");
            // Each file holds one byte, its own index, so the six files photo1.jpg to photo6.jpg
            // differ in content.
            Files.write(f.toPath(), new byte[]{(byte) i});
            StandIns.device.addRecent(SessionManager.getInstance().getUid(), f);
        }
        // Switching to main and back to the private-space tab makes it show again, so it loads the
        // recents registered above.
        home.findViewById(R.id.home_radio_view_main).performClick();
        AppHarness.idle(300);
        home.findViewById(R.id.home_radio_view_pri_space).performClick();
        BrowseFilesJobTest.waitRow(home, "+2").performClick();
        Activity recent = AppHarness.follow(3000);
        assertEquals(LatelyMediaFilesActivity.class, recent.getClass());
        GridView grid = recent.findViewById(R.id.lately_mediafiles_gridview);
        // Waits up to 3 s for the grid to reach six items; the exact-six assertion then also
        // rejects extras.
        for (int i = 0; i < 30 && grid.getAdapter().getCount() < 6; i++) {
            AppHarness.idle(100);
        }
        assertEquals(6, grid.getAdapter().getCount());

        // Moving a recent file from the cloud-space tab: more, move, pick a device folder. A file of
        // no known type makes a recent group of its own, shown as a file row with a more button;
        // as the newest recent it heads the list once the tab shows again.
        File notes = new File(AppHarness.DEVICE_FOLDER, "notes.dat");
        Files.write(notes.toPath(), "n".getBytes());
        StandIns.device.addRecent(SessionManager.getInstance().getUid(), notes);
        // Trips is created directly on disk so the folder picker has a destination.
        new File(AppHarness.DEVICE_FOLDER, "Trips").mkdirs();
        home.findViewById(R.id.home_radio_view_main).performClick();
        AppHarness.idle(300);
        home.findViewById(R.id.home_radio_view_pri_space).performClick();
        // This row's more button has a different id from the file list's, so
        // FileOperationsJobTest.act cannot be used and pick is called after the tap.
        BrowseFilesJobTest.waitRow(home, "notes.dat").findViewById(R.id.item_latelyfile_iv_more).performClick();
        FileOperationsJobTest.pick(R.id.filemore_move);
        Activity select = AppHarness.follow(3000);
        assertEquals(SelectFolderActivity.class, select.getClass());
        BrowseFilesJobTest.waitRow(select, AppHarness.DEVICE_FOLDER.getName()).performClick();
        BrowseFilesJobTest.waitRow(select, "Trips").performClick();
        AppHarness.idle(500);
        select.findViewById(R.id.selectfolder_btn_confirm).performClick();
        // The menu was opened from home's tab, so the picker's result is delivered to home, which
        // starts the move.
        shadowOf(home).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        File moved = new File(AppHarness.DEVICE_FOLDER, "Trips/notes.dat");
        for (int i = 0; i < 50 && !moved.isFile(); i++) {
            AppHarness.idle(100);
        }
        assertTrue(moved.isFile());
        // Together with the moved file existing, this shows a move rather than a copy.
        assertFalse(notes.exists());

        // LatelyActivity (reached by intent only), once destroyed, leaves no receiver of its own registered.
        ActivityController<LatelyActivity> lately = Robolectric.buildActivity(LatelyActivity.class).setup();
        // A Supplier so that each call reads the current registrations. It matches receivers whose
        // class is nested inside LatelyActivity, such as an anonymous or inner receiver.
        Supplier<Boolean> latelyReceiver = () -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getBroadcastReceiver().getClass().getEnclosingClass() == LatelyActivity.class);
        assertTrue(latelyReceiver.get());
        lately.pause().stop().destroy();
        assertFalse(latelyReceiver.get());
    }
}
