/*
 * Drives the app through a WeChat backup under Robolectric. It writes a small file into the WeChat
 * download folder on external storage, opens the WeChat screen from the home screen and then its
 * backup settings, and switches on the backup toggle. It then polls the device folder until a file
 * with the same name appears and checks its bytes, then checks the progress text. Finally it opens
 * the transfer list, clears the finished group and waits for that group to disappear. setUp and
 * tearDown wrap every test in AppHarness.startStandIns and stopStandIns.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.TransmitListActivity;
import com.cydeza.meicloud.activity.WXActivity;
import com.cydeza.meicloud.activity.setting.WXBackupActivity;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

/** Job 16: WeChat files backup, switched on in WXActivity; the WeChat file ends up on the device. */
@RunWith(RobolectricTestRunner.class)
public class WeChatBackupJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void weChatFileIsBackedUpToTheDevice() throws Exception {
        byte[] content = "plan for the week".getBytes();
        File doc = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/Download/plan.pdf");
        // Files.write does not create missing directories, so the parent folders are made first.
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), content);
        Activity home = AppHarness.homeWithDevice();
        home.findViewById(R.id.cloud_space_ll_wx).performClick();
        Activity wx = AppHarness.follow(3000);
        // follow returns the activity the click started; the class check fails early if the click
        // opened some other screen.
        assertEquals(WXActivity.class, wx.getClass());
        AppHarness.idle(1000);

        wx.findViewById(R.id.wx_rl_backup).performClick();
        Activity settings = AppHarness.follow(3000);
        assertEquals(WXBackupActivity.class, settings.getClass());
        AppHarness.idle(1000);
        ListView list = settings.findViewById(R.id.wx_backup_listview);
        // Only rows currently laid out as children are scanned; the toggle is chosen by its tag
        // under R.id.id matching R.id.backup_wx, not by position.
        for (int i = 0; i < list.getChildCount(); i++) {
            View toggle = list.getChildAt(i).findViewById(R.id.item_btn_sbtn);
            if (toggle != null && Integer.valueOf(R.id.backup_wx).equals(toggle.getTag(R.id.id))) {
                toggle.performClick();
            }
        }

        Optional<Path> uploaded = Optional.empty();
        // At most 200 polls of 100 ms idle each, about 20 seconds; if the file never appears,
        // uploaded.get() throws and the test fails.
        for (int i = 0; i < 200 && !uploaded.isPresent(); i++) {
            AppHarness.idle(100);
            // try-with-resources closes the directory stream that Files.walk keeps open.
            try (Stream<Path> files = Files.walk(AppHarness.DEVICE_FOLDER.toPath())) {
                uploaded = files.filter(p -> p.endsWith("plan.pdf")).findFirst();
            }
        }
        assertArrayEquals(content, Files.readAllBytes(uploaded.get()));
        AppHarness.idle(1000);
        TextView progress = wx.findViewById(R.id.backup_progress_tv_info);
        // The expected text is the completed string followed by "(1)", for the single file backed
        // up.
        assertEquals(wx.getString(R.string.backup_complted) + "(1)", progress.getText().toString());

        // The WeChat transfer list's finished group, cleared and confirmed, is gone.
        Activity transfers = AppHarness.start(new Intent(home, TransmitListActivity.class).putExtra("UploadPrior", 5));
        ListView rows = transfers.findViewById(R.id.upload_listview);
        // Waits up to 50 idles for the clear control to show; the later loop waits up to 50 idles
        // for it to go after confirming.
        for (int i = 0; i < 50 && finishedGroupClear(rows) == null; i++) {
            AppHarness.idle(100);
        }
        finishedGroupClear(rows).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_tv_confirm).performClick();
        for (int i = 0; i < 50 && finishedGroupClear(rows) != null; i++) {
            AppHarness.idle(100);
        }
        assertNull(finishedGroupClear(rows));
    }

    /**
     * Returns the first visible operate view whose tag, cast to Entity3160, has isSuccess set, or
     * null if none; a tag of another type throws ClassCastException.
     */
    private static View finishedGroupClear(ListView rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View operate = rows.getChildAt(i).findViewById(R.id.group_transmitlist_tv_operates);
            if (operate != null && operate.isShown() && ((Entity3160) operate.getTag()).isSuccess) return operate;
        }
        return null;
    }
}
