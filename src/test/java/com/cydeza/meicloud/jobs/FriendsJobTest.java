package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.friend.AddFriendActivity;
import com.cydeza.meicloud.activity.friend.UserActivity;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 26: friends - add by ID, listed, profile. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void friendFoundByIdIsAddedListedAndItsProfileOpens() {
        long friend = StandIns.cloud.addAccount("friend@mail.example", PasswordEncoder.encode("secret2"), "Frida");
        Activity home = AppHarness.home();
        home.findViewById(R.id.home_radio_view_c_friend).performClick();
        AppHarness.idle(300);
        home.findViewById(R.id.fragment_friend_iv_add).performClick();
        Activity add = AppHarness.follow(3000);
        assertEquals(AddFriendActivity.class, add.getClass());
        add.findViewById(R.id.add_friend_ll_search).performClick();
        AppHarness.idle(300);
        AppHarness.type(add, R.id.tadd_friend_et, "friend@mail.example");
        add.findViewById(R.id.tadd_friend_rl_search).performClick();
        Activity user = AppHarness.follow(5000);
        assertEquals(UserActivity.class, user.getClass());
        // The friendship is checked in ChatDao, keyed by the signed-in uid and the friend's id,
        // rather than on screen. The loop ends as soon as the record exists or 5 s pass.
        user.findViewById(R.id.user_btn_add).performClick();
        long uid = SessionManager.getInstance().getUid();
        for (long end = System.currentTimeMillis() + 5000; ChatDao.getFriend(uid, friend) == null && System.currentTimeMillis() < end; ) {
            AppHarness.idle(100);
        }
        assertNotNull(ChatDao.getFriend(uid, friend));

        // Switching to another tab and back makes the friends tab show again, so its list can
        // reflect the new friend.
        home.findViewById(R.id.home_radio_view_self).performClick();
        home.findViewById(R.id.home_radio_view_c_friend).performClick();
        ListView list = home.findViewById(R.id.fragment_friend_list_view);
        View row = null;
        for (long end = System.currentTimeMillis() + 5000; row == null && System.currentTimeMillis() < end; ) {
            AppHarness.idle(100);
            // Rows are built straight from the adapter with no recycled view. A row matches when
            // its R.id.obj tag is a UserDetailBean whose meiid equals the friend's id. The adapter
            // count is re-read each pass because it can grow while waiting.
            for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
                View v = list.getAdapter().getView(i, null, list);
                if (v.getTag(R.id.obj) instanceof UserDetailBean && ((UserDetailBean) v.getTag(R.id.obj)).meiid == friend) {
                    row = v;
                }
            }
        }
        assertNotNull(row);
        row.performClick();
        Activity profile = AppHarness.follow(3000);
        assertEquals(UserActivity.class, profile.getClass());
        AppHarness.idle(500);
        assertTrue(AppHarness.visibleTexts(profile).contains("Frida"));
        // The test expects user_ll_friend to be visible on the profile once the account has been
        // added as a friend.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.user_ll_friend).getVisibility());
    }
}
