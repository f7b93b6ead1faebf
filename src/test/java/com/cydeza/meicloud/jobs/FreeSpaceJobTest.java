package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.ReleaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 19: free phone space. It stops at step 1: the screen lists local media from the app's
 * t_local_files table, which only MediaScanTask fills, and nothing starts that task.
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
    public void releaseScreenFindsNoLocalMedia() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[2048]);
        Activity home = AppHarness.homeWithDevice();
        home.findViewById(R.id.cloud_space_tv_release_local_space).performClick();
        Activity release = AppHarness.follow(3000);
        assertEquals(ReleaseActivity.class, release.getClass());
        AppHarness.idle(1000);
        assertFalse(release.findViewById(R.id.release_step_1_btn_album).isEnabled());
        assertTrue(photo.isFile());
    }
}
