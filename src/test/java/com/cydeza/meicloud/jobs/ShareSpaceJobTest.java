/*
 * Creates a share space named Trip, waits out the tab's re-sync to see it listed, and opens it. It
 * then adds report.txt from the device folder and notes.txt and plan.txt from a phone storage
 * volume registered with Robolectric's StorageManager. Further checks cover renaming the space to
 * Holiday and saving report.txt to the phone. Each picker screen returns its result by hand
 * through receiveResult, in the order the screens were opened. Added files are checked on disk
 * under the device folder's .groups directory and in the space's visible texts.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.group.CreateShareSpaceActivity;
import com.cydeza.meicloud.constant.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Job 22: share spaces: create one on the device, see it listed, open it, add a device file and two phone files. */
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
    public void createdSpaceIsListedOpenedAndGetsADeviceFileAndTwoPhoneFiles() throws Exception {
        Files.write(new File(AppHarness.DEVICE_FOLDER, "report.txt").toPath(), "hello".getBytes());
        // Robolectric's external storage directory serves as the phone; it is registered as a
        // mounted volume so the app's phone browser lists it under its absolute path.
        File phone = Environment.getExternalStorageDirectory();
        byte[] content = "meeting notes".getBytes();
        new File(phone, "Docs").mkdirs();
        Files.write(new File(phone, "Docs/notes.txt").toPath(), content);
        Files.write(new File(phone, "Docs/plan.txt").toPath(), "day one".getBytes());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("phone", phone, "Phone", android.os.Process.myUserHandle(), "mounted").build());
        Activity home = AppHarness.homeWithDevice();
        home.findViewById(R.id.home_radio_view_share_space).performClick();
        home.findViewById(R.id.include_share_space_head_btn_create).performClick();
        Activity create = AppHarness.follow(3000);
        assertEquals(CreateShareSpaceActivity.class, create.getClass());
        AppHarness.idle(300);
        // The create button stays disabled until a name is typed.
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
        // The first upload mode picks from the device's files.
        modes.getAdapter().getView(0, null, modes).performClick();
        Activity pick = AppHarness.follow(3000);
        BrowseFilesJobTest.waitRow(pick, AppHarness.DEVICE_FOLDER.getName()).performClick();
        BrowseFilesJobTest.waitRow(pick, "report.txt").performClick();
        pick.findViewById(R.id.operate_btn_confirm).performClick();
        shadowOf(space).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // Takes the first entry of .groups, so this relies on the new space being the only one
        // there.
        File added = new File(new File(AppHarness.DEVICE_FOLDER, ".groups").listFiles()[0], "report.txt");
        for (int i = 0; i < 50 && !added.exists(); i++) {
            AppHarness.idle(100);
        }
        assertTrue(added.exists());
        AppHarness.idle(1500);
        // The add_success toast comes after the file is on disk, hence the extra idle before
        // checking it.
        assertEquals(space.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHarness.visibleTexts(space).contains("report.txt"));

        space.findViewById(R.id.share_space_files_iv_upload).performClick();
        AppHarness.idle(300);
        modes = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_upload_mode_listview);
        modes.getAdapter().getView(modes.getAdapter().getCount() - 2, null, modes).performClick(); // from the phone
        Activity kinds = AppHarness.follow(3000);
        AppHarness.idle(300);
        // Choosing "all" opens the phone file browser, which is navigated by tapping visible
        // texts: the volume's path, then Docs, then both files.
        AppHarness.tap(kinds, kinds.getString(R.string.all));
        Activity phoneFiles = AppHarness.follow(3000);
        AppHarness.idle(300);
        AppHarness.tap(phoneFiles, phone.getAbsolutePath());
        AppHarness.idle(300);
        AppHarness.tap(phoneFiles, "Docs");
        AppHarness.idle(300);
        AppHarness.tap(phoneFiles, "notes.txt");
        AppHarness.tap(phoneFiles, "plan.txt");
        phoneFiles.findViewById(R.id.operate_btn_confirm).performClick();
        for (int i = 0; i < 50 && !phoneFiles.isFinishing(); i++) {
            AppHarness.idle(100);
        }
        // Results go back one screen at a time: the phone browser's to the kinds screen, then the
        // kinds screen's to the space, which starts the upload.
        shadowOf(kinds).receiveResult(phoneFiles.getIntent(), shadowOf(phoneFiles).getResultCode(), shadowOf(phoneFiles).getResultIntent());
        shadowOf(space).receiveResult(kinds.getIntent(), shadowOf(kinds).getResultCode(), shadowOf(kinds).getResultIntent());
        // An upload thread that misses its wake-up sleeps out its 5 s wait, once for each file at worst.
        for (int i = 0; i < 200 && !space.getString(R.string.upload_completed).equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppHarness.idle(100);
        }
        assertEquals(space.getString(R.string.upload_completed), ShadowToast.getTextOfLatestToast());
        // notes.txt must arrive byte for byte in the same space folder that holds report.txt.
        assertArrayEquals(content, Files.readAllBytes(new File(added.getParentFile(), "notes.txt").toPath()));
        List<String> both = Arrays.asList("notes.txt", "plan.txt");
        for (int i = 0; i < 50 && !AppHarness.visibleTexts(space).containsAll(both); i++) {
            AppHarness.idle(100);
        }
        assertTrue(AppHarness.visibleTexts(space).containsAll(both));

        space.findViewById(R.id.share_space_iv_more).performClick();
        Activity detail = AppHarness.follow(3000);
        detail.findViewById(R.id.share_space_detail_rl_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.input_text)).setText("Holiday");
        rename.findViewById(R.id.confirm).performClick();
        AppHarness.idle(1500);
        // The rename is checked on the detail screen's name text after the confirm and an idle.
        assertEquals("Holiday", ((TextView) detail.findViewById(R.id.share_space_detail_tv_name)).getText().toString());

        // Save report.txt to this phone: swipe down to its row, tap its "more", then the menu's save, then "this phone".
        ListView list = space.findViewById(R.id.file_listview);
        list.scrollListBy(list.getHeight()); // the two phone files fill the screen above it
        FileOperationsJobTest.act(space, "report.txt", R.id.filemore_download);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_download_mode_ll_local).performClick();
        // The expected toast names StoragePaths.shellCloudExternalDir as the save destination
        // through the download_to string.
        String savedTo = space.getString(R.string.download_to, StoragePaths.shellCloudExternalDir);
        // A transfer thread that misses its wake-up sleeps out its 5 s wait.
        for (int i = 0; i < 200 && !savedTo.equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppHarness.idle(100);
        }
        assertEquals(savedTo, ShadowToast.getTextOfLatestToast());
    }
}
