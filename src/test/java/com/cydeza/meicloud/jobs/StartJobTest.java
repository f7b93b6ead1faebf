/*
 * Launches the app cold and checks that the splash screen's permission request asks exactly for
 * the must_permissions_list array. It grants the permissions through the harness and follows to
 * the login screen within a 10 s budget. Afterwards it checks two side effects of the start:
 * StoragePaths.path has been set, and the KEY_IS_SYNC_UPLOADED_LIST preference was written.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;
import com.cydeza.meicloud.activity.splash.SplashActivity;
import com.cydeza.meicloud.constant.StoragePaths;
import com.cydeza.meicloud.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start asks for permissions, sets up the databases, checks for an update, then opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void firstStartAsksForPermissionsThenReachesLogin() {
        Activity splash = AppHarness.launch();
        assertEquals(SplashActivity.class, splash.getClass());
        // assertArrayEquals also checks order, so the request must match the resource array entry
        // by entry.
        assertArrayEquals(splash.getResources().getStringArray(R.array.must_permissions_list),
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        AppHarness.allowPermissions(splash);
        Activity login = AppHarness.follow(10000);
        assertEquals(LoginActivity.class, login.getClass());
        assertNotNull(StoragePaths.path);
        // The default passed here is true, so reading false proves the start stored the flag
        // explicitly.
        assertFalse(AppPreferences.getInstance(login).getBoolean("KEY_IS_SYNC_UPLOADED_LIST", true));
    }
}
