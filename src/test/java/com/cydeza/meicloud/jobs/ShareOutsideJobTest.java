package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Job 23: share a device file outside the app: it is downloaded, then handed to the system share sheet. */
@RunWith(RobolectricTestRunner.class)
public class ShareOutsideJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void sharedFileIsDownloadedAndHandedToTheShareSheet() throws Exception {
        Files.write(new File(AppHarness.DEVICE_FOLDER, "report.txt").toPath(), "hello".getBytes());
        Activity files = BrowseFilesJobTest.openDisk(AppHarness.homeWithDevice());
        ShareIntoSpaceJobTest.act(files, "report.txt", R.id.filemore_share);
        Intent chooser = null;
        // Polls up to 100 rounds, idling between checks, because the chooser starts only after the
        // file has been fetched. getNextStartedActivity consumes the queued intent, so the loop
        // stops at the first one returned.
        for (int i = 0; i < 100 && chooser == null; i++) {
            AppHarness.idle(100);
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's path is read as a local file, so the share must point at a copy on the phone
        // holding the same five bytes.
        assertEquals("hello", new String(Files.readAllBytes(new File(stream.getPath()).toPath())));
    }
}
