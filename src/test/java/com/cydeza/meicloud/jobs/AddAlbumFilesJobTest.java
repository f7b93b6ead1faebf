/*
 * Writes an 8 by 8 PNG into the harness's device folder, opens the home screen with a device, and
 * starts AddAlbumFilesActivity directly with an album extra. It polls until a photo item is
 * visible, checks it, presses complete, and waits for the activity to finish with result code 1
 * and an add_count of 1.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.AddAlbumFilesActivity;
import com.cydeza.meicloud.protocol.bmodel.AlbumListEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Job: add the device's photos to an album (AddAlbumFilesActivity, reached by intent only). */
@RunWith(RobolectricTestRunner.class)
public class AddAlbumFilesJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void aDevicePhotoIsCheckedAndAddedToTheAlbum() throws Exception {
        // Written before the home screen opens, so the photo is present when the activity lists
        // the device.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(AppHarness.DEVICE_FOLDER, "photo.png"));
        Activity home = AppHarness.homeWithDevice();
        AlbumListEntity album = new AlbumListEntity();
        album.albumid = "album1";
        Activity add = AppHarness.start(new Intent(home, AddAlbumFilesActivity.class).putExtra("album", album));
        View photo = null;
        // Loading is asynchronous, so this polls up to 150 times with idle(100) between tries and
        // stops once the photo item exists and is visible.
        for (int i = 0; i < 150 && (photo == null || photo.getVisibility() != View.VISIBLE); i++) {
            AppHarness.idle(100);
            photo = add.findViewById(R.id.view_photo_item_rl_root);
        }
        assertTrue(photo != null && photo.getVisibility() == View.VISIBLE);
        photo.performClick();
        add.findViewById(R.id.addalbumfiles_tv_complete).performClick();
        // Up to 50 rounds for the add to complete and close the screen; on timeout the result
        // checks below fail.
        for (int i = 0; i < 50 && !add.isFinishing(); i++) {
            AppHarness.idle(100);
        }
        assertEquals(1, shadowOf(add).getResultCode());
        // An add_count of 1 matches the single checked photo.
        assertEquals(1, shadowOf(add).getResultIntent().getIntExtra("add_count", 0));
    }
}
