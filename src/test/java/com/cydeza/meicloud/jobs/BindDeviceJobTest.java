/*
 * Creates a new account with no device, logs in on Wi-Fi, and walks from the empty private space
 * through QrBindActivity to manual activation, where it types the device serial. Once the setup
 * screen opens, it checks the binding on both sides. The cloud must accept a request for that
 * serial made as the account, and the local bound-device table must list one device whose mainsn
 * is that serial.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.InitUploadSettingActivity;
import com.cydeza.meicloud.activity.setting.ManualActivateActivity;
import com.cydeza.meicloud.activity.setting.QrBindActivity;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.stub.StandIns;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 7: bind a device by its serial (QrBindActivity, ManualActivateActivity). */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
        // Every media source gets an empty MediaInfo, so MediaPlayer use on these screens does not
        // fail because a source is unknown.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void typedSerialBindsTheDeviceAndItIsListed() {
        AppHarness.onWifi();
        // The account stores PasswordEncoder's form of the password, while the login below types
        // the plain one.
        long meiid = StandIns.cloud.addAccount("new@mail.example", PasswordEncoder.encode("secret1"), "Newbie");
        Activity home = AppHarness.logIn(AppHarness.toLogin(), "new@mail.example", "secret1");
        home.findViewById(R.id.home_radio_view_pri_space).performClick();
        // Gives the tab time to show the no-device view whose bind button is clicked next.
        AppHarness.idle(500);
        home.findViewById(R.id.no_device_tv_bind).performClick();
        Activity qr = AppHarness.follow(3000);
        assertEquals(QrBindActivity.class, qr.getClass());
        qr.findViewById(R.id.qrbind_ll_manualactivate).performClick();
        Activity manual = AppHarness.follow(3000);
        assertEquals(ManualActivateActivity.class, manual.getClass());
        AppHarness.type(manual, R.id.manual_activate_et_sn, StandIns.device.sn);
        manual.findViewById(R.id.manual_activate_btn_confirm).performClick();
        // The bind request has 10000 to complete before the setup screen must appear.
        assertEquals(InitUploadSettingActivity.class, AppHarness.follow(10000).getClass());

        // A code of 0 from request 138 for this serial, made as the new account, is the cloud-side
        // check.
        assertEquals(0, StandIns.cloud.callAs(meiid, 138, "yunbangsn", StandIns.device.sn).get("code").getAsInt());
        // Idles before the local read so that pending work can write the bound device first.
        AppHarness.idle(1000);
        // Queried by the session uid, which after the login above belongs to the new account.
        List<YunbangEntity> bound = BindYunbangManager.getInstance().queryByMasterMeiid(SessionManager.getInstance().getUid());
        assertEquals(1, bound.size());
        assertEquals(StandIns.device.sn, bound.get(0).mainsn);
    }
}
