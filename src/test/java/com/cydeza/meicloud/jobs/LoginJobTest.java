package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.activity.LoginActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: log in with account and password; a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
        AppHarness.addUser("user@mail.example", "secret1");
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void wrongPasswordIsRefusedThenTheRightOneReachesHome() {
        Activity login = AppHarness.toLogin();
        assertEquals(LoginActivity.class, login.getClass());
        // A refused login is expected to return null instead of a screen, so the same login
        // activity is reused for the second attempt.
        assertNull(AppHarness.logIn(login, "user@mail.example", "wrong99"));
        Activity home = AppHarness.logIn(login, "user@mail.example", "secret1");
        assertEquals(HomeActivity.class, home.getClass());
    }
}
