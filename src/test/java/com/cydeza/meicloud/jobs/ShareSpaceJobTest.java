package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.group.CreateShareSpaceActivity;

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

/** Job 22: share spaces: create one on the device, see it listed, open it, add a device file. */
@RunWith(RobolectricTestRunner.class)
public class ShareSpaceJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void createdSpaceIsListedOpenedAndGetsADeviceFile() throws Exception {
        Files.write(new File(AppHarness.DEVICE_FOLDER, "report.txt").toPath(), "hello".getBytes());
        Activity home = AppHarness.homeWithDevice();
        home.findViewById(R.id.home_radio_view_share_space).performClick();
        home.findViewById(R.id.include_share_space_head_btn_create).performClick();
        Activity create = AppHarness.follow(3000);
        assertEquals(CreateShareSpaceActivity.class, create.getClass());
        AppHarness.idle(300);
        assertFalse(create.findViewById(R.id.set_share_space_name_btn).isEnabled());
        AppHarness.type(create, R.id.set_share_space_name_et, "Trip");
        create.findViewById(R.id.set_share_space_name_btn).performClick();
        for (int i = 0; i < 50 && !create.isFinishing(); i++) {
            AppHarness.idle(100);
        }
        assertEquals(create.getString(R.string.create_share_space_success), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // the shared-space tab re-syncs every 2 minutes
        BrowseFilesJobTest.waitRow(home, "Trip").performClick();
        Activity space = AppHarness.follow(3000);
        AppHarness.idle(500);
        space.findViewById(R.id.share_space_files_iv_upload).performClick();
        AppHarness.idle(300);
        ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_upload_mode_listview);
        modes.getAdapter().getView(0, null, modes).performClick();
        Activity pick = AppHarness.follow(3000);
        BrowseFilesJobTest.waitRow(pick, AppHarness.DEVICE_FOLDER.getName()).performClick();
        BrowseFilesJobTest.waitRow(pick, "report.txt").performClick();
        pick.findViewById(R.id.operate_btn_confirm).performClick();
        shadowOf(space).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        File added = new File(new File(AppHarness.DEVICE_FOLDER, ".groups").listFiles()[0], "report.txt");
        for (int i = 0; i < 50 && !added.exists(); i++) {
            AppHarness.idle(100);
        }
        assertTrue(added.exists());
        AppHarness.idle(1500);
        assertEquals(space.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHarness.visibleTexts(space).contains("report.txt"));
        space.findViewById(R.id.share_space_iv_more).performClick();
        Activity detail = AppHarness.follow(3000);
        detail.findViewById(R.id.share_space_detail_rl_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.input_text)).setText("Holiday");
        rename.findViewById(R.id.confirm).performClick();
        AppHarness.idle(1500);
        assertEquals("Holiday", ((TextView) detail.findViewById(R.id.share_space_detail_tv_name)).getText().toString());
    }
}
