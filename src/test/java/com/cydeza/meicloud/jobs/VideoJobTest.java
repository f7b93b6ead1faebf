package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.VideoPlayActivity;
import com.cydeza.meicloud.activity.meicast.VideoCastActviity;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Job 31: play a video, local or from the device, and cast one from its file menu. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
        // Set before any screen opens, so every HDMI state query from the file menu sees this
        // value.
        StandIns.device.hdmiState = 1;
        // Every source lasts 90 s; a player used in a state where it may not be (start() before any
        // source) reports an error as the platform's player does, instead of the shadow carrying on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void localAndDeviceVideosPlayWithTheirDurationAndAVideoIsCast() throws Exception {
        Files.write(new File(AppHarness.DEVICE_FOLDER, "film.mp4").toPath(), new byte[64]);
        Activity home = AppHarness.homeWithDevice();
        File clip = new File(home.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[64]);
        // With a local path given, the player's path extra must equal that path unchanged.
        FileUtils.playVideo(home, "clip.mp4", clip.getPath(), null, "clip.mp4", "/video/clip.mp4", StandIns.device.sn);
        Activity local = AppHarness.follow(3000);
        assertEquals(VideoPlayActivity.class, local.getClass());
        assertEquals(clip.getPath(), local.getIntent().getStringExtra("path"));
        assertPlaysFor90s(local);
        local.finish();

        // With a null local path, the player gets a stream URL instead, built from the IP the
        // session found for the device serial.
        FileUtils.playVideo(home, "film.mp4", null, null, "film.mp4", "/disk/film.mp4", StandIns.device.sn);
        Activity stream = AppHarness.follow(3000);
        assertEquals(VideoPlayActivity.class, stream.getClass());
        String url = stream.getIntent().getStringExtra("path");
        assertTrue(url, url.startsWith("http://" + SessionManager.getInstance().findUdpEntity(StandIns.device.sn).getYunbangIp() + ":8899/?mediaType=video"));
        assertPlaysFor90s(stream);
        stream.finish();

        Activity files = BrowseFilesJobTest.openDisk(home);
        View castItem = castItem(files);
        // castItem returns null when the first menu does not offer the projection cell yet; the
        // retry opens a fresh menu.
        if (castItem == null) {
            // the menu asks the device for its HDMI state each time it opens, and offers casting once it knows
            ShadowDialog.getLatestDialog().dismiss();
            AppHarness.idle(500);
            castItem = castItem(files);
        }
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.filemore_gridview)).performItemClick(castItem, 0, 0);
        Activity cast = AppHarness.follow(5000);
        assertEquals(VideoCastActviity.class, cast.getClass());
        TextView info = cast.findViewById(R.id.videocast_tv_info);
        // Cast playback must reach the bein_play text before play is tapped; a second tap state
        // then shows pauseing.
        waitFor(() -> cast.getString(R.string.bein_play).contentEquals(info.getText()));
        cast.findViewById(R.id.videocast_iv_play).performClick();
        waitFor(() -> cast.getString(R.string.pauseing).contentEquals(info.getText()));
        assertEquals(cast.getString(R.string.pauseing), info.getText().toString());
        // Exiting projection must finish the cast screen, which also produces the ended command
        // checked below.
        cast.findViewById(R.id.videocast_btn_exit_projection).performClick();
        waitFor(cast::isFinishing);
        assertTrue(cast.isFinishing());
        // besides the state polls (6): cast started, paused, ended
        assertEquals(Arrays.asList(1, 4, 0), StandIns.device.castCommands().stream().filter(c -> c != 6).collect(Collectors.toList()));
    }

    /** The system creates the player's surface; the player prepares, plays and shows the length. */
    private static void assertPlaysFor90s(Activity player) {
        SurfaceView view = player.findViewById(R.id.videoplay_surfaceview);
        // Each callback registered on the fake holder gets surfaceCreated with the view's holder,
        // and only then can the player go on.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        TextView total = player.findViewById(R.id.videoplay_alltime);
        // The provider's 90000 ms formats as 00:01:30 once the player has prepared.
        waitFor(() -> "00:01:30".equals(total.getText().toString()));
        assertEquals("00:01:30", total.getText().toString());
    }

    /**
     * Opens film.mp4's more menu and scans freshly built adapter cells for the
     * filemore_hdmi_projection id; null means the menu lacks that entry. Each call opens a new
     * dialog, so the latest dialog is the one just opened.
     */
    private static View castItem(Activity files) {
        BrowseFilesJobTest.waitRow(files, "film.mp4").findViewById(R.id.item_file_iv_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        GridView grid = menu.findViewById(R.id.filemore_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (cell.getId() == R.id.filemore_hdmi_projection) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Loops until done holds or about 5 s of wall-clock time pass. Each round idles the harness
     * and advances the main looper by 1 s of fake time so the app's posted timers fire. It never
     * fails on its own, so callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHarness.idle(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
