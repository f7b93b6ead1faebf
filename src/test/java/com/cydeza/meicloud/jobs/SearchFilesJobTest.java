/*
 * Searches the device's files by keyword. One file is written inside a subfolder and another at
 * the top level, and the disk list is opened. From the list's search header, the query "budget" is
 * submitted through the keyboard's search action. The subfolder file must appear and the other
 * file must not.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.folder.FolderSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Job 11: search files by keyword. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SearchFilesJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void keywordFindsTheMatchingFile() throws Exception {
        // The matching file sits inside Docs, so the search must reach beyond the top-level list.
        new File(AppHarness.DEVICE_FOLDER, "Docs").mkdirs();
        Files.write(new File(AppHarness.DEVICE_FOLDER, "Docs/budget-2026.txt").toPath(), "x".getBytes());
        Files.write(new File(AppHarness.DEVICE_FOLDER, "notes.txt").toPath(), "y".getBytes());
        Activity files = BrowseFilesJobTest.openDisk(AppHarness.homeWithDevice());
        // Waiting on the top-level file makes sure the list has loaded before search is opened.
        BrowseFilesJobTest.waitRow(files, "notes.txt");
        files.findViewById(R.id.fileall_head_ll_search).performClick();
        Activity search = AppHarness.follow(3000);
        assertEquals(FolderSearchActivity.class, search.getClass());
        EditText input = search.findViewById(R.id.editText);
        input.setText("budget");
        // onEditorAction passes IME_ACTION_SEARCH to the field's editor-action listener, the same
        // path as pressing search on the keyboard.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        BrowseFilesJobTest.waitRow(search, "budget-2026.txt");
        assertFalse(AppHarness.visibleTexts(search).contains("notes.txt"));
    }
}
