/*
 * Drives first setup from the home screen: the private-space tab, the device entry, then
 * InitUploadSettingActivity. It checks that album backup starts on for the device serial, turns
 * the sync-backup switch off and confirms, then checks that the preference is off and that the
 * session marks setup done for this user and device.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.InitUploadSettingActivity;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: auto-backup settings; album backup switched off at first setup and saved. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupSettingsJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void albumBackupSwitchedOffIsSaved() {
        Activity home = AppHarness.home();
        home.findViewById(R.id.home_radio_view_pri_space).performClick();
        // The tab fills in asynchronously, so this polls up to 50 times for root_view; if it never
        // appears, the click below throws NullPointerException.
        for (int i = 0; i < 50 && home.findViewById(R.id.root_view) == null; i++) {
            AppHarness.idle(100);
        }
        home.findViewById(R.id.root_view).performClick();
        Activity setup = AppHarness.follow(3000);
        assertEquals(InitUploadSettingActivity.class, setup.getClass());
        String sn = StandIns.device.sn;
        // Backup starts on, so the assertFalse below shows that the switch click changed it.
        assertTrue(PreferenceUtils.isAlbumBackupOpened(sn));

        setup.findViewById(R.id.init_upload_setting_sbtn_syncbackup).performClick();
        setup.findViewById(R.id.init_upload_setting_btn_entershellcloud).performClick();

        // The confirm click finishes the screen at once, so the checks need no idle first.
        assertTrue(setup.isFinishing());
        assertFalse(PreferenceUtils.isAlbumBackupOpened(sn));
        long uid = SessionManager.getInstance().getUid();
        assertTrue(SessionManager.getInstance().isInitUploadSettingSuccess(uid, sn));
    }
}
