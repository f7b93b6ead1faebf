/*
 * Writes five bytes under one key through an editor, reads them back through a snapshot, then
 * checks that an aborted edit of a second key leaves no entry. The cache is opened in a temporary
 * folder, so each run starts with it empty.
 */
package com.cydeza.meicloud.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** What an editor commits is what a later snapshot reads; an aborted edit leaves nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiskCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writeThenRead() throws Exception {
        // The size limit of 1024 * 1024, which is 1048576, is far above the five bytes written.
        DiskCache cache = DiskCache.open(tmp.newFolder("bitmap"), 1, 1, 1024 * 1024);
        byte[] data = {1, 2, 3, 4, 5};
        DiskCache.Editor editor = cache.edit("thumb1");
        OutputStream os = editor.newOutputStream(0);
        os.write(data);
        editor.commit();
        os.close();
        cache.flush();

        DiskCache.Snapshot snapshot = cache.get("thumb1");
        InputStream in = snapshot.getInputStream(0);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        int b;
        // read returns -1 at the end of the entry, so the loop copies all five bytes, one per
        // call.
        while ((b = in.read()) != -1) {
            read.write(b);
        }
        snapshot.close();
        assertArrayEquals(data, read.toByteArray());

        DiskCache.Editor aborted = cache.edit("thumb2");
        aborted.newOutputStream(0).write(data);
        aborted.abort();
        // get gives null for a key that has no committed value.
        assertNull(cache.get("thumb2"));
    }
}
