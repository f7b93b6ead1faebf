/*
 * Checks that Md5Utils gives the same lowercase hex digest for a string and for a file that holds
 * that string's UTF-8 bytes.
 */
package com.cydeza.meicloud.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** MD5 of text and of a file, as lowercase hex (RFC 1321 test vector). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Md5UtilsTest {
    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so
     * abc.txt does not outlive the run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void digestsMatchTheKnownValue() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
        File file = tmp.newFile("abc.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5(file));
    }
}
