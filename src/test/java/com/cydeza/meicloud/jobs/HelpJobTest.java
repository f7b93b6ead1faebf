package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.CustomerTempActivity;
import com.cydeza.meicloud.activity.personalcenter.AboutActivity;
import com.cydeza.meicloud.activity.personalcenter.UserfeedBackActivity;
import com.cydeza.meicloud.activity.setting.HelpActivity;
import com.cydeza.meicloud.activity.setting.IssueAnswerActivity;
import com.cydeza.meicloud.ui.issueanswer.IssueAnswer0Fragment;
import com.cydeza.stub.StandIns;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 32: help, feedback, about, customer service. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void helpAnswersFeedbackReachesTheCloudAboutAndCustomerServiceOpen() {
        Activity home = AppHarness.home();
        home.findViewById(R.id.home_title_rl_customer).performClick();
        assertEquals(CustomerTempActivity.class, AppHarness.follow(3000).getClass());

        home.findViewById(R.id.home_radio_view_self).performClick();
        AppHarness.idle(300);
        menuRow(home, R.id.about).performClick();
        Activity about = AppHarness.follow(3000);
        assertEquals(AboutActivity.class, about.getClass());
        // The version is read from PackageManager at run time, so the check holds for whatever
        // versionName the build sets.
        assertTrue(AppHarness.visibleTexts(about).contains("V" + versionName(about)));

        menuRow(home, R.id.help).performClick();
        Activity help = AppHarness.follow(3000);
        assertEquals(HelpActivity.class, help.getClass());
        ListView issues = help.findViewById(R.id.help_listview);
        // An item click needs a view, so one is built from the adapter for position 0 and passed
        // with id 0.
        issues.performItemClick(issues.getAdapter().getView(0, null, issues), 0, 0);
        Activity answer = AppHarness.follow(3000);
        assertEquals(IssueAnswerActivity.class, answer.getClass());
        assertTrue(((IssueAnswerActivity) answer).getSupportFragmentManager()
                .findFragmentById(R.id.issue_answer_fl_container) instanceof IssueAnswer0Fragment);
        assertTrue(AppHarness.visibleTexts(answer).contains(answer.getString(R.string.issue_answer_0_0)));

        help.findViewById(R.id.help_tv_feedback).performClick();
        Activity feedback = AppHarness.follow(3000);
        assertEquals(UserfeedBackActivity.class, feedback.getClass());
        AppHarness.type(feedback, R.id.userfeedback_input, "The album tab is slow");
        feedback.findViewById(R.id.userfeedback_submit).performClick();
        // The dialog showing before submit is kept so the wait below can tell when a new one
        // appears. The comparison is by reference, so the loop ends on any different dialog or
        // after 5 s.
        Dialog before = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end) {
            AppHarness.idle(100);
        }
        List<JsonObject> sent = StandIns.cloud.feedback();
        assertEquals(1, sent.size());
        assertEquals("The album tab is slow", sent.get(0).get("content").getAsString());
        Dialog done = ShadowDialog.getLatestDialog();
        done.findViewById(R.id.feedbacksuccess_confirm).performClick();
        assertTrue(feedback.isFinishing());
    }

    private static View menuRow(Activity home, int id) {
        ListView menu = home.findViewById(R.id.self_listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each menu row is built from the adapter and matched by its R.id.id tag.
            // Integer.valueOf boxes the id so equals can compare it with the tag object. A row
            // without item_btn_rl_root is skipped.
            View row = menu.getAdapter().getView(i, null, menu).findViewById(R.id.item_btn_rl_root);
            if (row != null && Integer.valueOf(id).equals(row.getTag(R.id.id))) {
                return row;
            }
        }
        // Reaching here fails the test and names the id that was not found.
        throw new AssertionError("no menu row " + id);
    }

    private static String versionName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // getPackageInfo declares a checked exception, so it is rethrown unchecked and callers
            // need no try.
            throw new IllegalStateException(e);
        }
    }
}
