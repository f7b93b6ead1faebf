/*
 * Uploads a phone file to the device through the UI and checks that its bytes arrive in the device
 * folder. The flow lives in two static helpers shared with other job tests. uploadFromPhone seeds
 * the phone's Docs folder, registers the phone storage as a volume, opens the upload panel from
 * home and picks the file in UploadFileActivity. It then hands over to chooseDeviceFolder, which
 * confirms the device folder on BackupLocationActivity. Neither helper waits for the transfer, so
 * callers poll for the result themselves.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.widget.GridView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.upload.BackupLocationActivity;
import com.cydeza.meicloud.activity.upload.UploadFileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;

/** Job 15: upload a phone file to the device (UploadFileActivity, BackupLocationActivity). */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void phoneFileEndsUpOnTheDevice() throws Exception {
        byte[] content = "meeting notes".getBytes();
        Activity home = AppHarness.homeWithDevice();
        uploadFromPhone(home, "notes.txt", content);

        File uploaded = new File(AppHarness.DEVICE_FOLDER, "notes.txt");
        // Polls up to 200 rounds because the upload finishes asynchronously after the location is
        // confirmed; if the file never appears, readAllBytes throws.
        for (int i = 0; i < 200 && !uploaded.isFile(); i++) {
            AppHarness.idle(100);
        }
        assertArrayEquals(content, Files.readAllBytes(uploaded.toPath()));
    }

    /** A file written to the phone's Docs folder, picked from the upload panel and sent to the device's disk. */
    static void uploadFromPhone(Activity home, String name, byte[] content) throws Exception {
        File phone = Environment.getExternalStorageDirectory();
        new File(phone, "Docs").mkdirs();
        Files.write(new File(phone, "Docs/" + name).toPath(), content);
        // The phone storage is exposed as a mounted volume so its root, named by absolute path,
        // can be tapped first in the picker.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("phone", phone, "Phone", android.os.Process.myUserHandle(), "mounted").build());
        home.findViewById(R.id.cloud_space_ll_upload).performClick();
        AppHarness.idle(300);
        GridView panel = home.findViewById(R.id.include_add_gridview);
        // The panel cell at position and id 2 opens the file picker, as the class check below
        // requires; UploadPhotoJobTest uses position 0 for photos.
        panel.performItemClick(panel.getChildAt(2), 2, 2);
        Activity picker = AppHarness.follow(3000);
        assertEquals(UploadFileActivity.class, picker.getClass());
        AppHarness.idle(300);
        // The path is walked as phone root, then Docs, then the file, with an idle after each tap
        // before the next row is looked up.
        AppHarness.tap(picker, phone.getAbsolutePath());
        AppHarness.idle(300);
        AppHarness.tap(picker, "Docs");
        AppHarness.idle(300);
        AppHarness.tap(picker, name);
        // The selection is confirmed here, and the backup location screen it opens is handled by
        // chooseDeviceFolder.
        picker.findViewById(R.id.uploadfile_btn_selected).performClick();
        chooseDeviceFolder();
    }

    /** On the backup location screen the picker opens: the device's disk chosen and confirmed. */
    static void chooseDeviceFolder() {
        Activity location = AppHarness.follow(3000);
        assertEquals(BackupLocationActivity.class, location.getClass());
        AppHarness.idle(1000);
        // The device folder is tapped by its bare name, as the location screen lists it.
        AppHarness.tap(location, AppHarness.DEVICE_FOLDER.getName());
        AppHarness.idle(1000);
        location.findViewById(R.id.backup_location_btn_confirm).performClick();
    }
}
