/*
 * Checks the upload picker's Photos tab. PhoneMedia is installed and given one photo under
 * DCIM/Camera, and the panel's first cell must open UploadPhotoActivity. There the photo's grid
 * cell is found by its FileInfo tag and clicked, and the device folder is confirmed through
 * UploadJobTest.chooseDeviceFolder. backUpOnPhotosTab also waits for the upload, so the test only
 * compares the bytes that arrived on the device.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.PhoneMedia;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.upload.UploadPhotoActivity;
import com.cydeza.meicloud.bean.FileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 15, the upload picker's Photos tab (UploadPhotoActivity): it lists the phone's photos from
 * the app's media scan; a photo picked there ends up on the device. (A class of its own: the app's
 * singletons want a fresh JVM per test.)
 */
@RunWith(RobolectricTestRunner.class)
public class UploadPhotoJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void photoPickedOnPhotosTabEndsUpOnTheDevice() throws Exception {
        PhoneMedia.install();
        byte[] content = "a camera photo".getBytes();
        File photo = PhoneMedia.addPhoto("DCIM/Camera/IMG_0001.jpg", content);
        Activity home = AppHarness.homeWithDevice();

        backUpOnPhotosTab(home, photo);

        assertArrayEquals(content, Files.readAllBytes(new File(AppHarness.DEVICE_FOLDER, photo.getName()).toPath()));
    }

    /** From home: the upload panel's Photos, the photo picked, the device folder chosen; waits for the upload. */
    static void backUpOnPhotosTab(Activity home, File photo) {
        home.findViewById(R.id.cloud_space_ll_upload).performClick();
        AppHarness.idle(300);
        GridView panel = home.findViewById(R.id.include_add_gridview);
        // Position and id 0 select the panel's first cell, which must open UploadPhotoActivity.
        panel.performItemClick(panel.getChildAt(0), 0, 0);
        Activity picker = AppHarness.follow(3000);
        assertEquals(UploadPhotoActivity.class, picker.getClass());
        AppHarness.idle(1000);
        // Cells are found by the photo's absolute path stored in their FileInfo tag. The search
        // starts at the decor view so the whole window is covered.
        cellOf(picker.getWindow().getDecorView(), photo.getAbsolutePath()).performClick();
        picker.findViewById(R.id.select_photo_btn_selected).performClick();
        UploadJobTest.chooseDeviceFolder();
        File uploaded = new File(AppHarness.DEVICE_FOLDER, photo.getName());
        // Waits at most 50 rounds plus a final idle; callers read the device file right after this
        // returns.
        for (int i = 0; i < 50 && !uploaded.isFile(); i++) {
            AppHarness.idle(100);
        }
        AppHarness.idle(1000);
    }

    /**
     * Depth-first search returning the first view, in child order, whose tag is a FileInfo with
     * localpath equal to path and that has a click listener. The listener check makes performClick
     * reach a handler. Views that are not ViewGroups end the loop at once, and null means nothing
     * below view matched.
     */
    private static View cellOf(View view, String path) {
        if (view.getTag() instanceof FileInfo && path.equals(((FileInfo) view.getTag()).localpath) && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View cell = cellOf(((ViewGroup) view).getChildAt(i), path);
            if (cell != null) {
                return cell;
            }
        }
        return null;
    }
}
