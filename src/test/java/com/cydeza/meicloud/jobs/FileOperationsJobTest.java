/*
 * Drives the device-file screens end to end under Robolectric, with the services started by
 * AppHarness.startStandIns. Two files are written into AppHarness.DEVICE_FOLDER, the file list is
 * opened from home, and each action goes through a row's "more" menu, an input dialog or a popup,
 * with the result checked on disk. The steps share one folder, so their order matters: report.txt
 * is renamed to summary.txt and then moved into the new Trips folder, while old.txt is opened in
 * details, made a favourite and finally deleted. act and pick are package-visible and reused by
 * other job tests.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.FavoritesActivity;
import com.cydeza.meicloud.activity.FileDetailActivity;
import com.cydeza.meicloud.activity.SelectFolderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Job 13: new folder, rename, move, delete, details and favourites on the device's files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FileOperationsJobTest {
    /**
     * Files written here are the ones the app lists for the device, so on-disk checks and UI rows
     * refer to the same files.
     */
    private static final File DISK = AppHarness.DEVICE_FOLDER;

    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    /**
     * Polls up to 50 times, idling 100 ms each, so it waits about 5 s at most. The final assertion
     * fails the test if the condition never came true.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            AppHarness.idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps a file row's "more" button and picks the action from the menu. */
    static void act(Activity files, String name, int action) {
        // Waits for the named row through BrowseFilesJobTest.waitRow before tapping its more
        // button, which opens the file menu dialog that pick reads.
        BrowseFilesJobTest.waitRow(files, name).findViewById(R.id.item_file_iv_more).performClick();
        pick(action);
    }

    /** Picks the action from the file menu that is showing. */
    static void pick(int action) {
        // Cells are built by calling the adapter's getView directly, so the grid needs no layout
        // pass. A cell matches on its view id, and the click passes the index as both position and
        // row id.
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.filemore_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (cell.getId() == action) {
                grid.performItemClick(cell, i, i);
                return;
            }
        }
        // Reached only when no cell carries the id, so a menu that lacks the action fails loudly
        // instead of clicking nothing.
        throw new AssertionError("no menu item " + action);
    }

    /**
     * Shared by the new-folder and rename dialogs, which both use the input_text field and the
     * confirm button.
     */
    private static void enter(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.input_text)).setText(text);
        dialog.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void folderRenameMoveDetailsFavouriteDelete() throws Exception {
        Files.write(new File(DISK, "report.txt").toPath(), "r".getBytes());
        Files.write(new File(DISK, "old.txt").toPath(), "o".getBytes());
        Activity home = AppHarness.homeWithDevice();
        Activity files = BrowseFilesJobTest.openDisk(home);
        BrowseFilesJobTest.waitRow(files, "report.txt");

        files.findViewById(R.id.fileall_head_iv_addfolder).performClick();
        enter(ShadowDialog.getLatestDialog(), "Trips");
        // Folder creation runs in the background, so the test polls the disk until Trips exists as
        // a directory.
        await(() -> new File(DISK, "Trips").isDirectory());
        AppHarness.idle(500);
        files.onBackPressed();

        act(files, "report.txt", R.id.filemore_rename);
        // Only "summary" is typed, yet summary.txt is expected, so the rename keeps the old name's
        // extension.
        enter(ShadowDialog.getLatestDialog(), "summary");
        await(() -> new File(DISK, "summary.txt").isFile());

        act(files, "summary.txt", R.id.filemore_move);
        // Picking "move" opens SelectFolderActivity; the test taps the device folder's row and
        // then Trips to reach the target.
        Activity select = AppHarness.follow(3000);
        assertEquals(SelectFolderActivity.class, select.getClass());
        BrowseFilesJobTest.waitRow(select, DISK.getName()).performClick();
        BrowseFilesJobTest.waitRow(select, "Trips").performClick();
        AppHarness.idle(500);
        select.findViewById(R.id.selectfolder_btn_confirm).performClick();
        // Robolectric does not pass activity results between screens by itself, so the select
        // screen's result code and intent are handed to the files screen here; the move starts
        // only after this.
        shadowOf(files).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        await(() -> new File(DISK, "Trips/summary.txt").isFile());

        act(files, "old.txt", R.id.filemore_detail);
        Activity detail = AppHarness.follow(3000);
        assertEquals(FileDetailActivity.class, detail.getClass());
        BrowseFilesJobTest.waitRow(detail, "old.txt");

        // After the favourite action, home's favourites entry is expected to list old.txt, reached
        // through a separate screen.
        act(files, "old.txt", R.id.filemore_collect);
        AppHarness.idle(1000);
        home.findViewById(R.id.cloud_space_ll_favorites).performClick();
        Activity favourites = AppHarness.follow(3000);
        assertEquals(FavoritesActivity.class, favourites.getClass());
        BrowseFilesJobTest.waitRow(favourites, "old.txt");

        act(files, "old.txt", R.id.filemore_delete);
        // Delete asks for confirmation in a popup window, not a dialog, so it is taken as the
        // application's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popwindow_tv_delete).performClick();
        await(() -> !new File(DISK, "old.txt").exists());
        // report.txt was renamed and then moved into Trips, so nothing by that name may remain in
        // the folder root.
        assertFalse(new File(DISK, "report.txt").exists());
    }
}
