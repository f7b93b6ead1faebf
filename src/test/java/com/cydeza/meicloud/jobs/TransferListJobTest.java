/*
 * Produces one finished download and one finished upload, then reads both back from the transfer
 * list screen. The download is started by tapping report.txt in the cloud file list and waited for
 * as a file under StoragePaths.shellCloudExternalDir. The upload reuses
 * UploadJobTest.uploadFromPhone and is waited for in the device folder. The task list is then
 * navigated by its literal tab labels.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.TaskListActivity;
import com.cydeza.meicloud.constant.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job 21: transfer lists; a finished download is listed under Download / Downloaded, a finished upload under Upload / Uploaded. */
@RunWith(RobolectricTestRunner.class)
public class TransferListJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void finishedDownloadAndUploadAreListed() throws Exception {
        Files.write(new File(AppHarness.DEVICE_FOLDER, "report.txt").toPath(), "quarterly report".getBytes());
        Activity home = AppHarness.homeWithDevice();
        home.findViewById(R.id.cloud_space_ll_file).performClick();
        Activity files = AppHarness.follow(3000);
        AppHarness.idle(1000);
        AppHarness.tap(files, AppHarness.DEVICE_FOLDER.getName());
        AppHarness.idle(1000);
        AppHarness.tap(files, "report.txt");
        File downloaded = new File(StoragePaths.shellCloudExternalDir, "report.txt");
        // Up to 200 rounds of idling, since the download runs asynchronously; the loop ends as
        // soon as the local copy is a regular file.
        for (int i = 0; i < 200 && !downloaded.isFile(); i++) {
            AppHarness.idle(100);
        }
        AppHarness.idle(500);
        UploadJobTest.uploadFromPhone(home, "notes.txt", "meeting notes".getBytes());
        // Same bounded wait for the upload, checked on the device side rather than on the phone.
        for (int i = 0; i < 200 && !new File(AppHarness.DEVICE_FOLDER, "notes.txt").isFile(); i++) {
            AppHarness.idle(100);
        }
        AppHarness.idle(1000);

        home.findViewById(R.id.cloud_space_iv_task).performClick();
        Activity tasks = AppHarness.follow(3000);
        assertEquals(TaskListActivity.class, tasks.getClass());
        AppHarness.idle(500);
        AppHarness.tap(tasks, "Download");
        AppHarness.idle(500);
        // Tab texts are matched literally, so the counter (1) requires exactly one finished
        // download to be recorded.
        AppHarness.tap(tasks, "Downloaded(1)");
        AppHarness.idle(1000);
        assertTrue(AppHarness.visibleTexts(tasks).contains("report.txt"));
        AppHarness.tap(tasks, "Upload");
        AppHarness.idle(500);
        // Likewise Uploaded(1) requires exactly one finished upload, the notes.txt sent above.
        AppHarness.tap(tasks, "Uploaded(1)");
        AppHarness.idle(1000);
        assertTrue(AppHarness.visibleTexts(tasks).contains("notes.txt"));
    }
}
