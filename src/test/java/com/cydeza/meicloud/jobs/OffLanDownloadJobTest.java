/*
 * Checks that, with the device reachable only over mobile data, tapping a device file in the disk
 * list copies it onto the phone. A known file is written into the device folder and the list is
 * opened, then its row is tapped. External storage is polled until a file with the same name and
 * size appears, and its bytes must match exactly.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Environment;

import com.cydeza.meicloud.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Job 20 off the LAN: on mobile data a device file opened from the file list comes to the phone over P2P. */
@RunWith(RobolectricTestRunner.class)
public class OffLanDownloadJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void deviceFileDownloadsOverP2p() throws Exception {
        // 17 bytes repeated 10000 times gives 170000 bytes, so a partial transfer shows up as a
        // size mismatch.
        byte[] content = "quarterly report\n".repeat(10000).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(AppHarness.DEVICE_FOLDER, "report.txt").toPath(), content);
        Activity files = BrowseFilesJobTest.openDisk(AppHarness.homeWithDeviceOnMobile());
        BrowseFilesJobTest.waitRow(files, "report.txt").performClick();

        Path downloaded = null;
        // At most 200 rounds of idle(100); requiring the full length as well as the name skips a
        // copy that is still being written.
        for (int i = 0; i < 200 && downloaded == null; i++) {
            AppHarness.idle(100);
            // try-with-resources closes each walk's stream, so every pass releases its directory
            // handles.
            try (Stream<Path> all = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
                downloaded = all.filter(p -> p.endsWith("report.txt") && p.toFile().length() == content.length).findFirst().orElse(null);
            }
        }
        assertNotNull(downloaded);
        assertArrayEquals(content, Files.readAllBytes(downloaded));
    }
}
