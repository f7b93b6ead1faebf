package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Job 23: share a device file into a share space from the file list's More menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoSpaceJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    /** Taps a file row's "more" button and picks the action from the menu. */
    static void act(Activity files, String name, int action) {
        // Can be reused by other tests; the menu item is matched by its view id rather than its
        // position.
        BrowseFilesJobTest.waitRow(files, name).findViewById(R.id.item_file_iv_more).performClick();
        // The menu is the latest dialog, the one the tap on more just opened.
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.filemore_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is built from the adapter only to read its id; the click uses the index as
            // both position and row id, and an AssertionError is thrown if no cell matches.
            View cell = grid.getAdapter().getView(i, null, grid);
            if (cell.getId() == action) {
                grid.performItemClick(cell, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + action);
    }

    @Test
    public void fileSharedFromTheListLandsInTheSpace() throws Exception {
        Files.write(new File(AppHarness.DEVICE_FOLDER, "report.txt").toPath(), "hello".getBytes());
        Activity home = AppHarness.homeWithDevice();
        File space = StandIns.device.addGroup(SessionManager.getInstance().getUid(), "Team");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // the shared-space tab re-syncs every 2 minutes
        Activity files = BrowseFilesJobTest.openDisk(home);
        act(files, "report.txt", R.id.filemore_share_group);
        Activity pick = AppHarness.follow(3000);
        BrowseFilesJobTest.waitRow(pick, "Team").performClick();
        Activity target = AppHarness.follow(3000);
        AppHarness.idle(500);
        target.findViewById(R.id.share_space_btn_confirm).performClick();
        // Results are handed back in the order they would be delivered: the confirm screen's
        // result to the picker first, then the picker's to the file list, after which the file is
        // expected to be copied.
        shadowOf(pick).receiveResult(target.getIntent(), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        shadowOf(files).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        File shared = new File(space, "report.txt");
        // At most 50 rounds of idle(100) for the copy to appear in the space's folder.
        for (int i = 0; i < 50 && !shared.exists(); i++) {
            AppHarness.idle(100);
        }
        assertTrue(shared.exists());
        AppHarness.idle(500);
        // The extra idle lets the success toast be posted before it is read.
        assertEquals(files.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
    }
}
