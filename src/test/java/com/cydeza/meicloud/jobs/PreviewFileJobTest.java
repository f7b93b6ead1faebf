/*
 * Checks the file preview. Tapping an image must open the preview on that image. Deleting from the
 * preview must remove only that file from the device folder and broadcast a delete action for its
 * disk path. The preview must then show the remaining image. The tall screen qualifier keeps both
 * rows laid out at once.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.bean.MbkConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Job 12: preview a file, and delete it from the preview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PreviewFileJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void opensOnTheTappedFileAndDeletesIt() throws Exception {
        // Two images are created so the preview still has a file to show after the delete; each
        // holds a distinct single byte.
        File first = new File(AppHarness.DEVICE_FOLDER, "beach.jpg"), second = new File(AppHarness.DEVICE_FOLDER, "sunset.jpg");
        Files.write(first.toPath(), new byte[]{1});
        Files.write(second.toPath(), new byte[]{2});
        Activity files = BrowseFilesJobTest.openDisk(AppHarness.homeWithDevice());
        // Waiting for the first row as well makes sure the list is complete before the second row
        // is tapped.
        BrowseFilesJobTest.waitRow(files, "beach.jpg");
        BrowseFilesJobTest.waitRow(files, "sunset.jpg").performClick();
        Activity preview = AppHarness.follow(3000);
        assertEquals(BrowseFileActivity.class, preview.getClass());
        assertTrue(AppHarness.visibleTexts(preview).contains("sunset.jpg"));
        preview.findViewById(R.id.browse_file_iv_delete).performClick();
        // At most 50 rounds of idle(100) for the file to disappear, then a further pause for the
        // screen to update.
        for (int i = 0; i < 50 && second.exists(); i++) {
            AppHarness.idle(100);
        }
        AppHarness.idle(300);
        assertFalse(second.exists());
        assertTrue(first.exists());
        boolean sent = false;
        // Scans every broadcast the application sent; sent becomes true if any one has the delete
        // action together with the path "/disk/sunset.jpg".
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= MbkConstants.ACTION_DELETE_FILE.equals(b.getAction()) && "/disk/sunset.jpg".equals(b.getStringExtra("filepath"));
        }
        assertTrue(sent);
        // After the delete, the preview must show the other file.
        assertTrue(AppHarness.visibleTexts(preview).contains("beach.jpg"));
    }
}
