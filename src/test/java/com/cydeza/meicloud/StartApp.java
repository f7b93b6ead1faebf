/*
 * Launches the app's first activity, grants the permissions it requests, then follows each
 * activity it starts until no more come, and reports the last one reached. The harness services
 * are started first and always stopped in finally, even when launch or a wait throws.
 */
package com.cydeza.meicloud;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: the app under its host here, Robolectric, with the stand-ins up.
 * Not a test (its name keeps it out of the test run); prints the screen reached and its texts and
 * writes its screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness.startStandIns();
        try {
            Activity activity = AppHarness.launch();
            AppHarness.allowPermissions(activity);
            // The first wait gets 10000 and later ones 5000; follow returning null ends the loop,
            // so activity keeps the last screen reached.
            for (Activity next = AppHarness.follow(10000); next != null; next = AppHarness.follow(5000)) {
                activity = next;
            }
            File shot = AppHarness.screenshot(activity, new File("target/start-screen.png"));
            System.out.println("Activity reached: " + activity.getClass().getName());
            for (String text : AppHarness.visibleTexts(activity)) {
                System.out.println("  " + text);
            }
            System.out.println("Screenshot: " + shot.getPath());
        } finally {
            AppHarness.stopStandIns();
        }
    }
}
