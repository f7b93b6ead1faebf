/*
 * Encodes a shared-folder message from six values with GroupMessageUtils and decodes it into a
 * GroupParentFilesBean. Each field must come back unchanged.
 */
package com.cydeza.meicloud.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cydeza.meicloud.bean.GroupParentFilesBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A shared-folder chat message reads back what was written into it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupMessageUtilsTest {
    @Test
    public void groupFilesRoundTrip() {
        // Both times are epoch milliseconds, and the added time is 100000 ms before the modified
        // time, so a swap of the two fields would fail the test.
        String content = GroupMessageUtils.encodeGroupFiles(1001L, "share-7", "/icons/a.png", 12,
                1457139600000L, 1457139700000L);
        GroupParentFilesBean bean = GroupMessageUtils.decodeGroupFiles(content);
        assertEquals(1001L, bean.meiid);
        assertEquals("share-7", bean.share_id);
        assertEquals("/icons/a.png", bean.icon_path);
        assertEquals(12, bean.file_count);
        assertEquals(1457139600000L, bean.date_added);
        assertEquals(1457139700000L, bean.date_modified);
    }
}
