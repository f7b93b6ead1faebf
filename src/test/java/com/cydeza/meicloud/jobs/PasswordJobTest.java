package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.activity.personalcenter.ChangePasswordActivity;
import com.cydeza.meicloud.activity.register.ResetpasswordActivity;
import com.cydeza.meicloud.activity.setting.AccountSafeActivity;
import com.cydeza.stub.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: reset a forgotten password with a verification code, then change it from account security. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobTest {
    /**
     * The account seeded in setUp; the same value is typed on every screen, so the cloud code
     * lookup and the final login refer to one user.
     */
    private static final String ID = "user@mail.example";

    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
        AppHarness.addUser(ID, "secret1");
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void resetThenChangeAndLogInWithTheNewPassword() {
        Activity login = AppHarness.toLogin();
        login.findViewById(R.id.login_forgetword).performClick();
        Activity reset = AppHarness.follow(3000);
        assertEquals(ResetpasswordActivity.class, reset.getClass());
        AppHarness.type(reset, R.id.register_username, ID);
        reset.findViewById(R.id.register_getverificat).performClick();
        long end = System.currentTimeMillis() + 5000;
        while (CloudServer.lastCode(ID) == null && System.currentTimeMillis() < end) {
            AppHarness.idle(100);
        }
        // The extra idle lets the app finish handling the code request before the fields are
        // filled.
        AppHarness.idle(300);
        AppHarness.type(reset, R.id.register_verificat, CloudServer.lastCode(ID));
        AppHarness.type(reset, R.id.register_password, "secret22");
        reset.findViewById(R.id.register_submit).performClick();
        Activity home = AppHarness.follow(10000);
        assertEquals(HomeActivity.class, home.getClass());

        home.findViewById(R.id.home_radio_view_self).performClick();
        AppHarness.idle(300);
        // The account row is found by its tag rather than its position in the list.
        row(home.findViewById(R.id.self_listview), R.id.account).performClick();
        Activity safe = AppHarness.follow(3000);
        assertEquals(AccountSafeActivity.class, safe.getClass());
        // The pause lets the account-security list lay out its rows before one is searched for.
        AppHarness.idle(500);
        row(safe.findViewById(R.id.account_safe_listview), R.id.alter_password).performClick();
        Activity change = AppHarness.follow(3000);
        assertEquals(ChangePasswordActivity.class, change.getClass());
        AppHarness.type(change, R.id.changepassword_original, "secret22");
        AppHarness.type(change, R.id.changepassword_new, "secret33");
        AppHarness.type(change, R.id.changepassword_newagain, "secret33");
        change.findViewById(R.id.changepassword_submit).performClick();
        // A successful change is expected to sign the user out and return to login.
        login = AppHarness.follow(5000);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(HomeActivity.class, AppHarness.logIn(login, ID, "secret33").getClass());
    }

    /**
     * Searches only the rows already laid out in the list, so a row scrolled off screen is not
     * found. A row matches when its item_btn_rl_root view carries the wanted id as the tag under
     * key R.id.id. Integer.valueOf(id).equals gives false for a null tag and compares boxed ints
     * by value. If nothing matches, an AssertionError naming the id fails the test.
     */
    private static View row(ListView list, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.item_btn_rl_root);
            if (row != null && Integer.valueOf(id).equals(row.getTag(R.id.id))) {
                return row;
            }
        }
        throw new AssertionError("no row " + id);
    }
}
