package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.WXActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 16: WeChat files backup. It stops at the WeChat screen: its lists read the app's t_wx_files
 * table, which only MediaScanTask fills, and nothing starts that task.
 */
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
    public void weChatScreenOffersBackup() throws Exception {
        File doc = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/Download/plan.pdf");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), "plan".getBytes());
        Activity home = AppHarness.homeWithDevice();
        home.findViewById(R.id.cloud_space_ll_wx).performClick();
        Activity wx = AppHarness.follow(3000);
        assertEquals(WXActivity.class, wx.getClass());
        AppHarness.idle(1000);
        assertEquals(View.VISIBLE, wx.findViewById(R.id.wx_rl_backup).getVisibility());
    }
}
