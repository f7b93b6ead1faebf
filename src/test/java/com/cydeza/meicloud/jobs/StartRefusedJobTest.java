/*
 * Checks that refusing the start's permissions holds the app at the splash screen. The last
 * permission request is answered by hand with PERMISSION_DENIED for every entry. No next activity
 * may follow, and the latest dialog must be showing with the must_permission_apply_info text.
 * Dismissing that dialog and granting through the harness must then lead to the login screen.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Job 1, its rule: the start goes no further while a required permission is refused; asking again and allowing goes on. */
@RunWith(RobolectricTestRunner.class)
public class StartRefusedJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void refusedPermissionsHoldTheStartUntilAllowed() {
        Activity splash = AppHarness.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // One denied result per requested permission, sized from the request itself so
        // onRequestPermissionsResult receives arrays of matching length.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // follow must yield null within 1 s here, meaning the refused start opened no further
        // screen.
        assertNull(AppHarness.follow(1000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.must_permission_apply_info),
                ((TextView) dialog.findViewById(R.id.dialog_info_tv_info)).getText().toString());

        // The dialog is dismissed through its own button before granting, so the retry starts from
        // the dialog being closed.
        dialog.findViewById(R.id.dialog_info_tv_iknow).performClick();
        AppHarness.allowPermissions(splash);
        assertEquals(LoginActivity.class, AppHarness.follow(10000).getClass());
    }
}
