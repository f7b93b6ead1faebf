/*
 * Checks P2P video playback when the device is on mobile data. A 200000-byte film.mp4 is placed in
 * the device folder and its row is tapped, which must open the preview. The preview's play button
 * must then open the P2P player. The test stands in for the system by firing surfaceCreated on the
 * player's surface. It passes once the player finishes itself.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.P2PVideoPlayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job 31 off the LAN: on mobile data a device video tapped in the file list plays to its end in the P2P player. */
@RunWith(RobolectricTestRunner.class)
public class OffLanVideoJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void deviceVideoPlaysToItsEndInTheP2pPlayer() throws Exception {
        // The file holds 200000 zero bytes; the test checks the navigation and the player closing,
        // not any decoded picture.
        Files.write(new File(AppHarness.DEVICE_FOLDER, "film.mp4").toPath(), new byte[200000]);
        Activity files = BrowseFilesJobTest.openDisk(AppHarness.homeWithDeviceOnMobile());
        BrowseFilesJobTest.waitRow(files, "film.mp4").performClick();
        Activity preview = AppHarness.follow(3000);
        assertEquals(BrowseFileActivity.class, preview.getClass());
        preview.findViewById(R.id.singlepreview_play).performClick();
        Activity player = AppHarness.follow(3000);
        assertEquals(P2PVideoPlayActivity.class, player.getClass());
        // the system creates the player's surface; the stream plays to its end, which closes the screen
        SurfaceView view = player.findViewById(R.id.videoplay_surfaceview);
        // Robolectric's fake surface holder never creates a surface by itself, so each callback
        // the player registered is invoked by hand with the view's holder.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        // Waits at most 100 rounds of idle(100) for the player to call finish.
        for (int i = 0; i < 100 && !player.isFinishing(); i++) {
            AppHarness.idle(100);
        }
        assertTrue(player.isFinishing());
    }
}
