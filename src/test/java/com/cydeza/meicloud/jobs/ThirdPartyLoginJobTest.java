/*
 * Runs QQ sign-in end to end under Robolectric. The harness starts before each test and stops
 * after it. The test taps the QQ icon on the login screen and follows the screens until home. It
 * then checks the signed-in user against the QQ account on the phone and against the name the
 * cloud stored.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.tencent.qq.QQ;

/** Job 3: QQ login with an account the cloud doesn't know yet registers it and reaches home. */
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
    public void qqRegistersTheNewAccountAndReachesHome() {
        Activity login = AppHarness.toLogin();
        login.findViewById(R.id.login_iv_qq).performClick();
        Activity home = AppHarness.follow(10000);
        assertEquals(HomeActivity.class, home.getClass());
        // PlatformDb gives a user id and a name only while the QQ account is marked signed in, so
        // these checks also need the login to leave it signed in.
        PlatformDb qq = new QQ().getDb();
        UserDetailBean user = SessionManager.getInstance().getUserDetail();
        // For a QQ user id of ABC, the session's userid must read 1qq_idABC.
        assertEquals("1qq_id" + qq.getUserId(), user.userid);
        assertEquals(3, user.accounttype);
        assertEquals(qq.getUserName(), StandIns.cloud.userName(user.meiid));
    }
}
