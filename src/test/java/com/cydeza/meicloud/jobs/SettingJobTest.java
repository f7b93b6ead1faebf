/*
 * Starts the settings screen directly by intent on top of the signed-in home screen. It turns
 * Wi-Fi-only backup off and checks the preference stored under the main device's serial. It then
 * signs out through the confirmation dialog. Sign-out must finish home, pass through splash to
 * login, and empty the stored password on the user's row.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;
import com.cydeza.meicloud.activity.setting.SettingActivity;
import com.cydeza.meicloud.activity.splash.SplashActivity;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 29: app settings (an orphan started by intent): Wi-Fi-only backup turned off and saved; sign out back to login. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void wifiOnlyBackupOffIsSavedAndSignOutReturnsToLogin() {
        Activity home = AppHarness.home();
        // The id and serial are read before sign-out so the preference and the user row can still
        // be checked by them afterwards.
        long meiid = SessionManager.getInstance().getUid();
        String sn = SessionManager.getInstance().getMainSn();
        Activity setting = AppHarness.start(new Intent(home, SettingActivity.class));
        // The option starts on; the following assertion reads the preference right after the
        // click, so the toggle must be saved at once.
        assertTrue(PreferenceUtils.isJustWifiBackup(sn));
        setting.findViewById(R.id.setting_sbtn_wifibackup).performClick();
        assertFalse(PreferenceUtils.isJustWifiBackup(sn));

        setting.findViewById(R.id.setting_rl_signout).performClick();
        // The latest dialog is the sign-out confirmation that was just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.signout_confirm).performClick();
        // Runs the main looper 500 ms ahead so the work posted by sign-out completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(home.isFinishing());
        // Robolectric does not destroy a finished activity by itself; calling onDestroy stands in
        // for the system before splash is expected.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home); // the system ends the finished home screen
        assertEquals(SplashActivity.class, AppHarness.follow(3000).getClass());
        assertEquals(LoginActivity.class, AppHarness.follow(10000).getClass());
        // The row must still exist, but its password must be empty; TextUtils.isEmpty accepts both
        // null and "".
        assertTrue(TextUtils.isEmpty(UserDetailDao.getInstance().findByMeiid(meiid).password));
    }
}
