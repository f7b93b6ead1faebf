/*
 * Exercises three device screens, each opened directly from the home screen that
 * AppHarness.homeWithDevice returns. In SoundSettingActivity, a switch click must change
 * StandIns.device's LED state. WifiDetailActivity must show a WifiBean passed in its "wifibean"
 * extra. YunbandManagerActivity must list the device by StandIns.device.name.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.SoundSettingActivity;
import com.cydeza.meicloud.activity.personalcenter.WifiDetailActivity;
import com.cydeza.meicloud.activity.personalcenter.YunbandManagerActivity;
import com.cydeza.meicloud.bean.WifiBean;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 33: device extras: sound and LEDs, Wi-Fi detail, device connect. */
@RunWith(RobolectricTestRunner.class)
public class DeviceExtrasJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void ledSwitchReachesTheDeviceAndWifiAndDeviceScreensShowIt() {
        Activity home = AppHarness.homeWithDevice();
        Activity sound = AppHarness.start(new Intent(home, SoundSettingActivity.class));
        // The sound screen loads its state asynchronously, so the test idles before tapping the
        // switch.
        AppHarness.idle(1000);
        sound.findViewById(R.id.soundsetting_switchbutton_redled).performClick();
        AppHarness.idle(1500);
        // After the switch click and a 1.5 s idle, StandIns.device.led(1) must read 1.
        assertEquals(1, StandIns.device.led(1));
        // Blink with its open and close times left empty sends nothing and does not crash.
        sound.findViewById(R.id.soundsetting_btn_blink).performClick();

        WifiBean wifi = new WifiBean();
        wifi.ssid = "HomeNet";
        wifi.ip = "192.168.9.20";
        // The WifiBean is passed in directly, so the detail screen shows only what the bean holds.
        // Both the ssid and the ip must be visible.
        Activity detail = AppHarness.start(new Intent(home, WifiDetailActivity.class).putExtra("wifibean", wifi));
        assertTrue(AppHarness.visibleTexts(detail).containsAll(java.util.Arrays.asList("HomeNet", "192.168.9.20")));

        Activity devices = AppHarness.start(new Intent(home, YunbandManagerActivity.class));
        AppHarness.idle(1000);
        // The visible texts are put in the failure message.
        assertTrue(AppHarness.visibleTexts(devices).toString(), AppHarness.visibleTexts(devices).contains(StandIns.device.name));
    }
}
