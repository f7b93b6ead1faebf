/*
 * Downloads a device file to the phone and opens it. The file is written into the device folder,
 * and the test then taps through "All files", the disk row and the file row. It searches the
 * external storage directory until a file named report.txt appears with the same bytes. Last, it
 * drains the started activities and counts the ACTION_VIEW intents, expecting exactly one.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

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
import java.nio.file.Path;
import java.util.stream.Stream;

/** Job 20: download to the phone; a device file opened from the file list lands on the phone. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void deviceFileEndsUpOnThePhone() throws Exception {
        byte[] content = "quarterly report".getBytes();
        Files.write(new File(AppHarness.DEVICE_FOLDER, "report.txt").toPath(), content);
        Activity home = AppHarness.homeWithDevice();
        home.findViewById(R.id.cloud_space_ll_file).performClick();
        Activity files = AppHarness.follow(3000);
        AppHarness.idle(1000);
        AppHarness.tap(files, AppHarness.DEVICE_FOLDER.getName());
        AppHarness.idle(1000);
        // Tapping a file row, rather than its more button, starts the download.
        AppHarness.tap(files, "report.txt");

        // The download thread polls its lock every 5 s, so a reply that comes before it waits costs up to 5 s.
        Path downloaded = null;
        // 200 rounds of 100 ms allow up to 20 s of idling, well beyond the 5 s lock poll.
        for (int i = 0; i < 200 && downloaded == null; i++) {
            AppHarness.idle(100);
            // The whole external storage tree is walked, so the file is found wherever the app
            // saves it. Path.endsWith compares whole name elements, so a name such as
            // "myreport.txt" does not match. The try block closes the walk's stream each round.
            try (Stream<Path> all = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
                downloaded = all.filter(p -> p.endsWith("report.txt")).findFirst().orElse(null);
            }
        }
        assertNotNull(downloaded);
        assertArrayEquals(content, Files.readAllBytes(downloaded));

        // The finished download opens the file once.
        AppHarness.idle(3000);
        int opened = 0;
        // getNextStartedActivity removes each intent it returns, so the loop drains every intent
        // started so far and counts the view intents among them.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) opened++;
        }
        assertEquals(1, opened);
    }
}
