package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.PhoneMedia;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.ReleaseActivity;
import com.cydeza.meicloud.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Job 19: free phone space. Of two phone photos, the one backed up to the device through the app
 * is offered on the album step and freed from the phone; the other stays.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeSpaceJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void backedUpPhotoIsFreedAndTheOtherStays() throws Exception {
        PhoneMedia.install();
        File backedUp = PhoneMedia.addPhoto("DCIM/Camera/IMG_0001.jpg", new byte[2048]);
        // The sizes differ, 2048 against 4096 bytes, so the label check on the backed-up-only
        // button can only match the first photo's size.
        File kept = PhoneMedia.addPhoto("DCIM/Camera/IMG_0002.jpg", new byte[4096]);
        Activity home = AppHarness.homeWithDevice();
        UploadPhotoJobTest.backUpOnPhotosTab(home, backedUp);

        home.findViewById(R.id.cloud_space_tv_release_local_space).performClick();
        Activity release = AppHarness.follow(3000);
        assertEquals(ReleaseActivity.class, release.getClass());
        AppHarness.idle(1000);
        release.findViewById(R.id.release_step_1_btn_album).performClick();
        AppHarness.idle(1000);
        Button backedUpOnly = release.findViewById(R.id.release_step_2_btn_backuped);
        assertTrue(backedUpOnly.getText().toString().contains(FileUtils.formatFileSizeDigits(backedUp.length(), 1)));
        backedUpOnly.performClick();
        // Deletion happens asynchronously, so this polls at most 50 times at 100 ms each, about 5
        // s, and stops early once the file is gone.
        for (int i = 0; i < 50 && backedUp.exists(); i++) {
            AppHarness.idle(100);
        }

        assertFalse(backedUp.exists());
        assertTrue(kept.isFile());
    }
}
