/*
 * Invites a second account to the device. MemberActivity is opened directly and AddMemberActivity
 * is reached from its add row. The test searches by email, sends the invite, and checks the
 * success toast. It then checks, with call 138 made as the invited account, that the account now
 * gets code 0 for the device's serial number.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.personalcenter.AddMemberActivity;
import com.cydeza.meicloud.activity.setting.MemberActivity;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 9: device members and invitations (MemberActivity, AddMemberActivity). */
@RunWith(RobolectricTestRunner.class)
public class DeviceMembersJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void invitedAccountBecomesAMemberOfTheDevice() {
        // The returned id is used only for the final check, made as this account.
        long friend = StandIns.cloud.addAccount("friend@mail.example", PasswordEncoder.encode("secret2"), "Friend");
        Activity home = AppHarness.homeWithDevice();
        Activity members = AppHarness.start(new Intent(home, MemberActivity.class));
        members.findViewById(R.id.member_top_rl_addmember).performClick();
        Activity add = AppHarness.follow(3000);
        assertEquals(AddMemberActivity.class, add.getClass());
        // The account is found by the same email it was created with.
        AppHarness.type(add, R.id.addmember_et_userid, "friend@mail.example");
        add.findViewById(R.id.addmember_rl_search).performClick();
        // The search is asynchronous, so the test idles before the invite button is pressed.
        AppHarness.idle(1500);
        add.findViewById(R.id.addmember_btn_send_invite).performClick();
        AppHarness.idle(1500);
        // The newest toast must be the invite_success string.
        assertEquals(add.getString(R.string.invite_success), ShadowToast.getTextOfLatestToast());
        // Code 0 from call 138 for the device's serial number, made as the invited account, is
        // what "member" means here. DeviceManagementJobTest expects a nonzero code after
        // unbinding.
        assertEquals(0, StandIns.cloud.callAs(friend, 138, "yunbangsn", StandIns.device.sn).get("code").getAsInt());
    }
}
