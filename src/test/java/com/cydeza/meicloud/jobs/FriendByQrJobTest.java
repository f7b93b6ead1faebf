/*
 * Feeds two decoded QR texts through the friends tab's scanner. A plain URL must produce the
 * qr_code_error toast. A JSON object carrying the other account's id must open UserActivity
 * showing that account's name. The scan helper stands in for the camera by calling the scanner
 * screen's decode callback directly, then carries its result back to home.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.CommonQrActivity;
import com.cydeza.meicloud.activity.friend.UserActivity;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.stub.StandIns;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 26: friends - a scanned QR that is not a user's is refused; a user's QR opens that user's profile. */
@RunWith(RobolectricTestRunner.class)
public class FriendByQrJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void foreignQrIsRefusedAndAUsersQrOpensTheProfile() {
        long other = StandIns.cloud.addAccount("other@mail.example", PasswordEncoder.encode("secret2"), "Otto");
        Activity home = AppHarness.home();
        home.findViewById(R.id.home_radio_view_c_friend).performClick();
        AppHarness.idle(300);

        scan(home, "https://example.org/not-a-user");
        assertEquals(home.getString(R.string.qr_code_error), ShadowToast.getTextOfLatestToast());

        scan(home, "{\"meiid\":" + other + "}");
        Activity user = AppHarness.follow(5000);
        assertEquals(UserActivity.class, user.getClass());
        AppHarness.idle(300);
        assertTrue(AppHarness.visibleTexts(user).contains("Otto"));
    }

    /** Taps the QR icon and hands the scanner's decode to the screen as its camera loop would. */
    private static void scan(Activity home, String text) {
        home.findViewById(R.id.fragment_friend_iv_qr).performClick();
        CommonQrActivity qr = (CommonQrActivity) AppHarness.follow(3000);
        // The Result holds only the text: raw bytes and result points are null, and the second
        // argument is null too.
        qr.onQrCodeScanned(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        // Robolectric does not route a finished activity's result back on its own, so the QR
        // screen's result code and data are handed to home by hand.
        shadowOf(home).receiveResult(qr.getIntent(), shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        AppHarness.idle(300);
    }
}
