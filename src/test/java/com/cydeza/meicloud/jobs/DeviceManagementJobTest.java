/*
 * Walks device management from the profile tab. It opens the device list and the device's manager
 * screen. From there the test checks the info screen's serial number, the storage line's format,
 * renaming the device and its disk, and finally unbinding. Unbinding goes through two dialogs and
 * must restart at SplashActivity and remove the binding both on StandIns.cloud and in
 * BindYunbangManager. The manager activity stays open throughout, and each sub-screen is reached
 * from its rows. Rows are found by view tags through row and find.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.AlterNameActivity;
import com.cydeza.meicloud.activity.splash.SplashActivity;
import com.cydeza.meicloud.activity.setting.DeviceInfoActivity;
import com.cydeza.meicloud.activity.setting.DeviceListActivity;
import com.cydeza.meicloud.activity.setting.DeviceManagerActivity;
import com.cydeza.meicloud.activity.setting.StorageSpaceActivity;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.stub.StandIns;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 8: device list and management: info, storage, rename (device and disk), unbind. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void infoStorageRenameAndUnbindReachTheDevice() {
        Activity home = AppHarness.homeWithDevice();
        home.findViewById(R.id.home_radio_view_self).performClick();
        AppHarness.idle(300);
        // The profile tab's rows carry their own resource id under the R.id.id tag, so the row is
        // chosen by that id.
        row(home, R.id.id, R.id.device_manager).performClick();
        Activity list = AppHarness.follow(3000);
        assertEquals(DeviceListActivity.class, list.getClass());
        AppHarness.idle(500);
        // Passing null picks the first row tagged with a YunbangEntity that has a mainsn, that is,
        // any bound device.
        row(list, R.id.obj, null).performClick();
        Activity manager = AppHarness.follow(3000);
        assertEquals(DeviceManagerActivity.class, manager.getClass());
        AppHarness.idle(1500);

        row(manager, R.id.id, R.id.info).performClick();
        Activity info = AppHarness.follow(3000);
        assertEquals(DeviceInfoActivity.class, info.getClass());
        assertTrue(AppHarness.visibleTexts(info).toString(), AppHarness.visibleTexts(info).contains(StandIns.device.sn));

        row(manager, R.id.id, R.id.space).performClick();
        Activity storage = AppHarness.follow(3000);
        assertEquals(StorageSpaceActivity.class, storage.getClass());
        // The storage screen must show the disk's name, a comma and space, then used and total
        // sizes in GB separated by a slash, for example "<disk name>, 1.5GB/32GB".
        assertTrue(AppHarness.visibleTexts(storage).toString().matches(".*" + AppHarness.DEVICE_FOLDER.getName() + ", [0-9.]+GB/[0-9.]+GB.*"));

        row(manager, R.id.id, R.id.name).performClick();
        Activity rename = AppHarness.follow(3000);
        assertEquals(AlterNameActivity.class, rename.getClass());
        AppHarness.type(rename, R.id.alter_name_et, "Den box");
        rename.findViewById(R.id.alter_name_btn_save).performClick();
        AppHarness.idle(1500);
        assertEquals("Den box", StandIns.device.name);
        // A successful save must finish the rename screen.
        assertTrue(rename.isFinishing());
        // The rename screen is reopened from its own intent with mode 1 and diskPath "/disk". In
        // that mode the save changes StandIns.device.diskName instead of the device name.
        Activity disk = AppHarness.start(new Intent(rename.getIntent()).putExtra("mode", 1).putExtra("diskPath", "/disk"));
        AppHarness.type(disk, R.id.alter_name_et, "Photos");
        disk.findViewById(R.id.alter_name_btn_save).performClick();
        AppHarness.idle(1500);
        assertEquals("Photos", StandIns.device.diskName);
        assertTrue(disk.isFinishing());

        ListView rows = manager.findViewById(R.id.device_manager_listview);
        // The unbind row is last, so the list is scrolled to its end and the looper is run for 100
        // ms. This lets the row be laid out before the view search.
        rows.setSelection(rows.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        row(manager, R.id.id, R.id.relieve_bind).performClick();
        // The first dialog only asks for confirmation. Its confirm button brings up the password
        // dialog, which becomes the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_unbind_info_tv_confirm).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.dialog_input_password_et_password)).setText("secret1");
        password.findViewById(R.id.dialog_input_password_tv_confirm).performClick();
        Intent next = null;
        // Unbinding is asynchronous, so the test polls the next started activity for up to 100
        // rounds of 50 ms.
        for (int i = 0; i < 100 && next == null; i++) {
            AppHarness.idle(50);
            next = shadowOf(manager.getApplication()).getNextStartedActivity();
        }
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        long uid = SessionManager.getInstance().getUid();
        // The same call 138 that returns code 0 for a member in DeviceMembersJobTest must now
        // return a nonzero code for this user.
        assertNotEquals(0, StandIns.cloud.callAs(uid, 138, "yunbangsn", StandIns.device.sn).get("code").getAsInt());
        // The local binding record for the user must be gone too.
        assertNull(BindYunbangManager.getInstance().queryByMasterMeiid(uid));
    }

    /** The first row view (item_btn_rl_root or root) whose tag under key equals want (any device when want is null). */
    private static View row(Activity activity, int key, Integer want) {
        View found = find(activity.getWindow().getDecorView(), key, want);
        if (found == null) throw new AssertionError("no row " + want);
        return found;
    }

    /**
     * The tag of a view is checked before its children, so this is a pre-order depth-first search,
     * and the outermost matching view is returned.
     */
    private static View find(View view, int key, Integer want) {
        Object tag = view.getTag(key);
        // want is a boxed Integer and is compared with equals, so an Integer tag with the same
        // value matches. When want is null, only YunbangEntity tags with a non-null mainsn count.
        if (want == null ? tag instanceof YunbangEntity && ((YunbangEntity) tag).mainsn != null : want.equals(tag)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key, want);
                if (found != null) return found;
            }
        }
        return null;
    }
}
