/*
 * Starting from the logged-in home screen, checks that change-password opens, then changes the
 * nickname and the account number and checks them in the app's UserDetailDao (the nickname also in
 * StandIns.cloud). It then changes the account e-mail through the check, password-verify and alter
 * screens, with a code read back from CloudServer. After the success screen, skipping finishes
 * home and leads through splash to login. There, logging in with the new e-mail and the same
 * password must reach HomeActivity.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.activity.personalcenter.ChangeAccountActivity;
import com.cydeza.meicloud.activity.personalcenter.ChangeNameActivity;
import com.cydeza.meicloud.activity.personalcenter.ChangePasswordActivity;
import com.cydeza.meicloud.activity.personalcenter.PersonalInfoActivity;
import com.cydeza.meicloud.activity.setting.AccountSafeActivity;
import com.cydeza.meicloud.activity.splash.SplashActivity;
import com.cydeza.meicloud.activity.setting.AlterUserIdActivity;
import com.cydeza.meicloud.activity.setting.AlterUserIdSuccessActivity;
import com.cydeza.meicloud.activity.setting.UserIdCheckActivity;
import com.cydeza.meicloud.activity.setting.VerifyUserActivity;
import com.cydeza.meicloud.adapter.HomePagerAdapter;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.stub.CloudServer;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 28: personal info (change the nickname) and account security (account number, the account's e-mail). */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoJobTest {
    /**
     * Used to request the verification code, to read that code back from CloudServer, and as the
     * login name at the end.
     */
    private static final String NEW_ID = "moved@mail.example";

    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void nicknameAndAccountEmailChangeInTheCloudAndTheApp() {
        Activity home = AppHarness.home();
        // The user id of the latest stored user detail; every later check looks up that user.
        long meiid = UserDetailDao.getInstance().findLatest().meiid;
        home.findViewById(R.id.home_radio_view_self).performClick();
        AppHarness.idle(300);
        // The personal-info screen opens from the title view of the fragment at index 4 of the
        // home pager, read after the self tab is selected.
        HomePagerAdapter tabs = (HomePagerAdapter) ((ViewPager) home.findViewById(R.id.home_viewpager)).getAdapter();
        tabs.getFragment(4).getView().findViewById(R.id.title_view).performClick();
        Activity info = AppHarness.follow(3000);
        assertEquals(PersonalInfoActivity.class, info.getClass());
        info.findViewById(R.id.personalinfo_changepassword).performClick();
        Activity password = AppHarness.follow(3000);
        assertEquals(ChangePasswordActivity.class, password.getClass());
        // Only that the password screen opens is checked; it is finished so the following taps go
        // back to the info screen.
        password.finish();
        info.findViewById(R.id.personalinfo_changename).performClick();
        Activity name = AppHarness.follow(3000);
        assertEquals(ChangeNameActivity.class, name.getClass());
        AppHarness.type(name, R.id.changename_nickname, "Renamed");
        name.findViewById(R.id.changename_save).performClick();
        // Saving finishes the screen asynchronously; the loop waits up to 5 s and does not assert,
        // so a timeout shows up as the value checks below failing.
        long end = System.currentTimeMillis() + 5000;
        while (!name.isFinishing() && System.currentTimeMillis() < end) {
            AppHarness.idle(100);
        }
        assertEquals("Renamed", StandIns.cloud.userName(meiid));
        assertEquals("Renamed", UserDetailDao.getInstance().findByMeiid(meiid).username);

        row(home.findViewById(R.id.self_listview), R.id.account).performClick();
        Activity safe = AppHarness.follow(3000);
        assertEquals(AccountSafeActivity.class, safe.getClass());
        AppHarness.idle(500);
        row(safe.findViewById(R.id.account_safe_listview), R.id.account).performClick();
        Activity account = AppHarness.follow(3000);
        assertEquals(ChangeAccountActivity.class, account.getClass());
        // The account-number screen reuses the change-name layout ids for its field and save
        // button.
        AppHarness.type(account, R.id.changename_nickname, "mei_user01");
        account.findViewById(R.id.changename_save).performClick();
        end = System.currentTimeMillis() + 5000;
        while (!account.isFinishing() && System.currentTimeMillis() < end) {
            AppHarness.idle(100);
        }
        assertEquals("mei_user01", UserDetailDao.getInstance().findByMeiid(meiid).account_number);
        row(safe.findViewById(R.id.account_safe_listview), R.id.email).performClick();
        Activity check = AppHarness.follow(3000);
        assertEquals(UserIdCheckActivity.class, check.getClass());
        check.findViewById(R.id.userid_check_btn_change).performClick();
        Activity verify = AppHarness.follow(3000);
        assertEquals(VerifyUserActivity.class, verify.getClass());
        // This password must match the account's password on the cloud side; the final login uses
        // it too.
        AppHarness.type(verify, R.id.verifyuser_et_pwd, "secret1");
        verify.findViewById(R.id.verifyuser_btn_next_step).performClick();
        Activity alter = AppHarness.follow(5000);
        assertEquals(AlterUserIdActivity.class, alter.getClass());
        AppHarness.type(alter, R.id.alter_userid_et_userid, NEW_ID);
        alter.findViewById(R.id.alter_userid_btn_getverificat).performClick();
        end = System.currentTimeMillis() + 5000;
        // The code exists only once the cloud side has handled the request, so the test polls for
        // it before typing it.
        while (CloudServer.lastCode(NEW_ID) == null && System.currentTimeMillis() < end) {
            AppHarness.idle(100);
        }
        AppHarness.idle(300);
        AppHarness.type(alter, R.id.alter_userid_et_verificat, CloudServer.lastCode(NEW_ID));
        alter.findViewById(R.id.alter_userid_btn_next_step).performClick();
        Activity success = AppHarness.follow(5000);
        assertEquals(AlterUserIdSuccessActivity.class, success.getClass());
        assertTrue(AppHarness.visibleTexts(success).contains(NEW_ID));
        AppHarness.idle(300);
        assertEquals(NEW_ID, UserDetailDao.getInstance().findByMeiid(meiid).email);
        success.findViewById(R.id.alter_userid_success_btn_skip).performClick();
        // Skipping on the success screen must finish home; Robolectric does not destroy a finished
        // activity on its own.
        assertTrue(home.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home); // the system ends the finished home screen
        assertEquals(SplashActivity.class, AppHarness.follow(3000).getClass());
        // Login follows splash after a delay, hence the longer 10 s wait.
        Activity login = AppHarness.follow(10000);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(HomeActivity.class, AppHarness.logIn(login, NEW_ID, "secret1").getClass());
    }

    /**
     * Unlike IntegralJobTest.item, this looks only at child views already laid out, so the row
     * must be on screen. It throws when no row root carries the id tag.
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
