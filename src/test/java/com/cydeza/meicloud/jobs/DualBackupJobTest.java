package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.CheckBackupActivity;
import com.cydeza.meicloud.activity.setting.DualBackupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 18: dual backup; the device answers that mirroring is not supported, and the screen says so. */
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
    public void backupStatusReportsNotSupported() {
        Activity home = AppHarness.homeWithDevice();
        Activity dual = AppHarness.start(new Intent(home, DualBackupActivity.class));
        dual.findViewById(R.id.dual_backup_rl_check_backup_status).performClick();
        Activity check = AppHarness.follow(3000);
        assertEquals(CheckBackupActivity.class, check.getClass());
        for (int i = 0; i < 30 && ShadowToast.getTextOfLatestToast() == null; i++) {
            AppHarness.idle(100);
        }
        assertEquals(check.getString(R.string.NO_SUPPORT_FUNCTION), ShadowToast.getTextOfLatestToast());
    }
}
