/*
 * Drives the file browser end to end: it writes files into AppHarness.DEVICE_FOLDER, opens "All
 * files" from the home screen, enters the disk and checks the rows, a photo's picture and a
 * subfolder. The helpers row, waitRow and openDisk are static and package-visible, and
 * CreateGroupJobTest and FileOperationsJobTest reuse them. waitRow polls row against the window's
 * decor view while the looper idles. openDisk leaves the caller inside the disk's listing.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.FileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Job 10: browse private-cloud files by category and folder, a photo shown with its picture. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BrowseFilesJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    /** The clickable view holding the text, or null. */
    static View row(View view, String text) {
        // Invisible views are pruned with their whole subtree, so text in a hidden layout never
        // matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact, whole-text equality, not a prefix or substring.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View v = view;
            // Climbs to the nearest ancestor that has a click listener, so the caller gets the
            // tappable row rather than its label. If no ancestor has one, the climb stops at the
            // topmost View parent.
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v;
        }
        // The search is depth-first in child order, so the first match in layout order wins when
        // the text appears twice.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View waitRow(Activity activity, String text) {
        // 50 rounds of 100 ms idling gives up to about 5 s of looper time. On failure, the message
        // lists every visible text to show what was on screen instead.
        for (int i = 0; i < 50; i++) {
            AppHarness.idle(100);
            View v = row(activity.getWindow().getDecorView(), text);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError(text + " not shown in " + AppHarness.visibleTexts(activity));
    }

    /** Opens "All files" from My cloud and enters the device's disk. */
    static Activity openDisk(Activity home) {
        home.findViewById(R.id.cloud_space_ll_file).performClick();
        // The click starts a new activity, and follow waits up to 3000 ms for it.
        Activity files = AppHarness.follow(3000);
        assertEquals(FileActivity.class, files.getClass());
        // The disk appears as a row named after the device folder. Tapping it enters the disk's
        // listing.
        waitRow(files, AppHarness.DEVICE_FOLDER.getName()).performClick();
        return files;
    }

    @Test
    public void deviceFilesAreListedWithAPhotosPictureAndAFolderOpens() throws Exception {
        new File(AppHarness.DEVICE_FOLDER, "Docs").mkdirs();
        Files.write(new File(AppHarness.DEVICE_FOLDER, "Docs/inner.txt").toPath(), "x".getBytes());
        Files.write(new File(AppHarness.DEVICE_FOLDER, "report.txt").toPath(), "hello".getBytes());
        // A 37 by 23 picture has unequal sides, so the size check below can match only if this
        // picture's own bitmap was decoded into the row's icon.
        ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", new File(AppHarness.DEVICE_FOLDER, "photo.png"));
        Activity files = openDisk(AppHarness.homeWithDevice());
        waitRow(files, "report.txt");
        ImageView icon = waitRow(files, "photo.png").findViewById(R.id.item_file_iv_icon);
        Bitmap shown = null;
        // The icon's drawable is replaced asynchronously, so the loop polls until it becomes a
        // BitmapDrawable, for up to 50 rounds of 100 ms.
        for (int i = 0; i < 50 && shown == null; i++) {
            AppHarness.idle(100);
            shown = icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) icon.getDrawable()).getBitmap() : null;
        }
        // Width and height are compared as one "WxH" string. When no bitmap came, the null shows
        // up in the failure message.
        assertEquals("37x23", shown == null ? null : shown.getWidth() + "x" + shown.getHeight());
        waitRow(files, "Docs").performClick();
        waitRow(files, "inner.txt");
        // The folder's name must still be among the visible texts after entering it.
        assertTrue(AppHarness.visibleTexts(files).contains("Docs"));
    }
}
