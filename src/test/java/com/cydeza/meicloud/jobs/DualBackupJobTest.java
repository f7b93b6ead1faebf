/*
 * Pairs two disks for dual backup and ends the pair. The first disk's file must be copied onto
 * AppHarness.SECOND_DISK. The check screen must show the second disk and 100% progress. Ending the
 * pair must leave the empty view and no progress text. AddBackupActivity and CheckBackupActivity
 * are reached from DualBackupActivity. Their results show in message dialogs that infoDialog waits
 * for.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.AddBackupActivity;
import com.cydeza.meicloud.activity.setting.CheckBackupActivity;
import com.cydeza.meicloud.activity.setting.DualBackupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Job 18: dual backup; two disks paired, the first copied onto the second, the pair listed and ended. */
@RunWith(RobolectricTestRunner.class)
public class DualBackupJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void pairCopiesTheFirstDiskAndEnds() throws Exception {
        Activity home = AppHarness.homeWithDevice();
        // The file is written after the home screen is up and before the pair is made, so it must
        // be copied by the backup itself.
        Files.writeString(new File(AppHarness.DEVICE_FOLDER, "plan.txt").toPath(), "dual");
        Activity dual = AppHarness.start(new Intent(home, DualBackupActivity.class));

        dual.findViewById(R.id.dual_backup_rl_add_backup).performClick();
        Activity add = AppHarness.follow(3000);
        assertEquals(AddBackupActivity.class, add.getClass());
        ListView disks = add.findViewById(R.id.add_backup_listview);
        View confirm = add.findViewById(R.id.add_backup_btn_confirm);
        pick(disks, AppHarness.DEVICE_FOLDER.getName());
        // With one disk picked, confirm stays disabled. It is enabled only once a second disk is
        // picked.
        assertFalse(confirm.isEnabled());
        pick(disks, AppHarness.SECOND_DISK.getName());
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        Dialog done = infoDialog();
        // The success dialog shows before the copy is checked, so the copy itself may still be
        // arriving.
        assertEquals(add.getString(R.string.setting_backup_success), text(done, R.id.dialog_info_tv_info));
        File copy = new File(AppHarness.SECOND_DISK, "plan.txt");
        // Waits up to 3 s for the copied file to appear on the second disk.
        for (int i = 0; i < 30 && !copy.isFile(); i++) {
            AppHarness.idle(100);
        }
        assertEquals("dual", Files.readString(copy.toPath()));
        done.findViewById(R.id.dialog_info_tv_iknow).performClick();
        assertTrue(add.isFinishing());

        dual.findViewById(R.id.dual_backup_rl_check_backup_status).performClick();
        Activity check = AppHarness.follow(3000);
        assertEquals(CheckBackupActivity.class, check.getClass());
        View menu = null;
        // The backup entry loads asynchronously, so the test polls up to 3 s for its menu button.
        for (int i = 0; i < 30 && menu == null; i++) {
            AppHarness.idle(100);
            menu = check.findViewById(R.id.item_check_backup_iv_menu);
        }
        assertEquals(AppHarness.SECOND_DISK.getName(), ((TextView) check.findViewById(R.id.item_check_backup_tv_disk_name_right)).getText().toString());
        // The progress text is the backup_info_1 format filled with "100%".
        assertEquals(check.getString(R.string.backup_info_1, "100%"), ((TextView) check.findViewById(R.id.check_backup_tv_progress)).getText().toString());

        menu.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_backup_menu_tv_relieve).performClick();
        // Ending the pair must show the relieve_backup_success message.
        assertEquals(check.getString(R.string.relieve_backup_success), text(infoDialog(), R.id.dialog_info_tv_info));
        View empty = check.findViewById(R.id.check_backup_tv_empty);
        // The list empties asynchronously, so the test polls up to 3 s for the empty view to
        // become visible.
        for (int i = 0; i < 30 && empty.getVisibility() != View.VISIBLE; i++) {
            AppHarness.idle(100);
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Ending the pair also clears the progress text to an empty string.
        assertEquals("", ((TextView) check.findViewById(R.id.check_backup_tv_progress)).getText().toString());
    }

    /** The message dialog (InfoDialog2) on screen, once it shows. */
    private static Dialog infoDialog() {
        // Checks the latest dialog for up to 30 rounds of 100 ms. It must be showing and contain
        // dialog_info_tv_info, so a menu or other dialog is passed over.
        for (int i = 0; i < 30; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.dialog_info_tv_info) != null) {
                return d;
            }
            AppHarness.idle(100);
        }
        throw new AssertionError("no message dialog");
    }

    /** Taps the disk row that shows a name, once the disk list has come. */
    private static void pick(ListView disks, String name) {
        for (int i = 0; i < 30; i++) {
            // Only rows currently laid out as children are searched. A disk row scrolled out of
            // view would not be found.
            for (int c = 0; c < disks.getChildCount(); c++) {
                View row = disks.getChildAt(c);
                TextView label = row.findViewById(R.id.item_select_disk_tv_name);
                if (label != null && name.contentEquals(label.getText())) {
                    // The click goes through the list's item listener, with the row's adapter
                    // position and an id of 0.
                    disks.performItemClick(row, disks.getPositionForView(row), 0);
                    return;
                }
            }
            AppHarness.idle(100);
        }
        throw new AssertionError("no disk " + name);
    }

    /**
     * Assumes the id names a TextView in the dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
