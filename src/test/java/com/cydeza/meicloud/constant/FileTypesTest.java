/*
 * Checks that FileTypes.getFileType gives the same codes for names whose extensions contain a
 * lowercase i when the default locale is Turkish. In that locale, default case mapping turns i
 * into a dotted capital İ rather than I.
 */
package com.cydeza.meicloud.constant;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** The file type that lists and the upload screens read from a name's extension. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileTypesTest {
    @Test
    public void extensionsWithAnIAreKnownOnATurkishPhone() {
        Locale before = Locale.getDefault();
        // The default locale is JVM-wide and outlives this test, so the finally block puts the old
        // one back even when an assertion fails.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(1, FileTypes.getFileType("party.gif"));
            assertEquals(6, FileTypes.getFileType("photos.zip"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
