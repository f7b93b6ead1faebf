/*
 * Registers a new account end to end. From login it opens registration and checks the
 * user-agreement link, then requests a code. A deliberately wrong code must be refused with a
 * toast and no new screen. The right code must lead to the profile screen, and confirming a name
 * must return to login. A fresh launch must then reach home without any typing, and all five home
 * tabs must have fragments.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;
import com.cydeza.meicloud.activity.UserprotocolActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.activity.register.ComplementUserActivity;
import com.cydeza.meicloud.activity.register.RegisterActivity;
import com.cydeza.meicloud.adapter.HomePagerAdapter;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.stub.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 4: register with a verification code (a wrong one refused); the next start logs the new account in by itself. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {
    private static final String ID = "new@mail.example";

    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void registeredAccountLogsInByItselfOnTheNextStart() {
        Activity login = AppHarness.toLogin();
        login.findViewById(R.id.login_registuser).performClick();
        Activity register = AppHarness.follow(3000);
        assertEquals(RegisterActivity.class, register.getClass());
        register.findViewById(R.id.register_userprotocol).performClick();
        // Only the agreement screen's class is checked; the register activity is still used for
        // the next steps.
        assertEquals(UserprotocolActivity.class, AppHarness.follow(3000).getClass());

        AppHarness.type(register, R.id.register_username, ID);
        register.findViewById(R.id.register_getverificat).performClick();
        long end = System.currentTimeMillis() + 5000;
        while (CloudServer.lastCode(ID) == null && System.currentTimeMillis() < end) {
            AppHarness.idle(100);
        }
        AppHarness.idle(300);
        // lastCode may still be null if no code arrived within the 5-second wait; code.equals
        // below would then throw and fail the test.
        String code = CloudServer.lastCode(ID);
        AppHarness.type(register, R.id.register_password, "secret12");
        // The wrong code is chosen to differ from the real one: "111111" when the stored code is
        // "000000", otherwise "000000".
        AppHarness.type(register, R.id.register_verificat, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.register_submit).performClick();
        // A refused code must start no screen within 1.5 seconds, and the latest toast must be
        // register_tip5.
        assertNull(AppHarness.follow(1500));
        assertEquals(register.getString(R.string.register_tip5), ShadowToast.getTextOfLatestToast());
        AppHarness.type(register, R.id.register_verificat, code);
        register.findViewById(R.id.register_submit).performClick();
        Activity complement = AppHarness.follow(5000);
        assertEquals(ComplementUserActivity.class, complement.getClass());

        AppHarness.type(complement, R.id.complement_user_et_name, "Newbie");
        complement.findViewById(R.id.complement_user_btn_confirm).performClick();
        assertEquals(LoginActivity.class, AppHarness.follow(5000).getClass());
        // The name is saved on the newest local user row.
        assertEquals("Newbie", UserDetailDao.getInstance().findLatest().username);

        // A new launch, once permissions are granted, is expected to reach home by itself within
        // 10 seconds using the saved account.
        Activity splash = AppHarness.launch();
        AppHarness.allowPermissions(splash);
        Activity home = AppHarness.follow(10000);
        assertEquals(HomeActivity.class, home.getClass());
        HomePagerAdapter tabs = (HomePagerAdapter) ((ViewPager) home.findViewById(R.id.home_viewpager)).getAdapter();
        assertEquals(5, tabs.getCount());
        // The pause gives the pager time to create its fragments before each one is checked.
        AppHarness.idle(500);
        for (int i = 0; i < 5; i++) {
            assertNotNull(tabs.getFragment(i));
        }
    }
}
