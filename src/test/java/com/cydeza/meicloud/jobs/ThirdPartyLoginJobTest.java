package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: QQ and WeChat login through the ShareSDK stand-in end on its failure path; the login screen stays. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void qqAndWechatFailAndStayOnLogin() {
        Activity login = AppHarness.toLogin();
        assertEquals(LoginActivity.class, login.getClass());
        login.findViewById(R.id.login_iv_qq).performClick();
        assertNull(AppHarness.follow(1000));
        login.findViewById(R.id.login_iv_wx).performClick();
        assertNull(AppHarness.follow(1000));
        assertFalse(login.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
