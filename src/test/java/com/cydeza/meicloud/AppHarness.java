/*
 * Drives the whole app from Robolectric tests on the test thread. startStandIns must come first:
 * it takes a machine-wide lock, empties the device folders and starts StandIns; a test then shapes
 * the network with onWifi or onMobile, adds an account, and moves through screens with toLogin,
 * logIn and pickDevice, each returning the next Activity. idle and follow drain the main looper
 * and sleep in turns so background replies get posted, and follow builds whichever activity the
 * app started, because Robolectric only records startActivity calls. tap, type, visibleTexts and
 * screenshot act on or read the current screen.
 */
package com.cydeza.meicloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.stub.StandIns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does the host's part for the start command and the job tests: starts the stand-ins, launches the
 * activity the manifest's launcher intent names (Robolectric has made MeiApp from the manifest),
 * answers permission requests as a user tapping Allow, and turns the main looper while the app
 * works, starting each activity the app asks for.
 */
public final class AppHarness {
    /**
     * Relative to the working directory.
     */
    public static final File DEVICE_FOLDER = new File("target/stand-in-device");
    /**
     * Taken from StandIns for this folder; startStandIns empties both.
     */
    public static final File SECOND_DISK = StandIns.secondDisk(DEVICE_FOLDER);
    /**
     * Static and never released: once taken it lasts until the JVM exits, and later calls skip
     * taking it.
     */
    private static FileLock portsLock;

    private AppHarness() {
    }

    /**
     * Starts the stand-ins; the device serves DEVICE_FOLDER and SECOND_DISK, emptied first. Their
     * ports are fixed (the app's settings name them, and the app binds its own, such as UDP 9667),
     * so runs on one machine take turns through a file lock, held until this JVM ends.
     */
    public static void startStandIns() throws Exception {
        if (portsLock == null) {
            // FileChannel.lock blocks until no other process holds the lock, so a second run waits
            // instead of failing on busy ports; the channel stays open, which keeps the lock.
            portsLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "meicloud-stand-ins.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        }
        // Emptied before the device starts so nothing from an earlier run shows up; SECOND_DISK is
        // not recreated here.
        deleteTree(DEVICE_FOLDER);
        deleteTree(SECOND_DISK);
        DEVICE_FOLDER.mkdirs();
        StandIns.start(DEVICE_FOLDER);
    }

    public static void stopStandIns() {
        StandIns.stop();
    }

    /** An account on the stand-in cloud, master of the stand-in device; returns its meiid. */
    public static long addUser(String userid, String password) {
        // Stores the password as PasswordEncoder encodes it, so logging in through the app with
        // the plain password matches.
        long meiid = StandIns.cloud.addAccount(userid, PasswordEncoder.encode(password), "Tester");
        StandIns.cloud.bind(StandIns.device.sn, meiid);
        return meiid;
    }

    /** Starts the app as its launcher would and returns the login screen it reaches. */
    public static Activity toLogin() {
        Activity splash = launch();
        // The splash screen may ask for permissions; granting them lets it go on to the next
        // screen.
        allowPermissions(splash);
        // Null if no activity starts within 10 s.
        return follow(10000);
    }

    /** Logs in on the login screen as a user would and returns the screen reached, or null. */
    public static Activity logIn(Activity login, String userid, String password) {
        type(login, R.id.login_username, userid);
        type(login, R.id.login_password, password);
        // Goes through the button's click listener, as a real tap would.
        login.findViewById(R.id.login_bn).performClick();
        return follow(10000);
    }

    /** The phone on Wi-Fi whose broadcast address is this machine, where the stand-in device answers discovery. */
    public static void onWifi() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        // With an all-ones netmask, getBroadIP's (ip & mask) | ~mask yields the ip itself, so
        // discovery goes to this address.
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
    }

    /** The phone on mobile data (LTE), off the device's LAN (no discovery answer): the app reaches it over P2P. */
    public static void onMobile() {
        // Set first so the device stops answering discovery.
        StandIns.device.onLan = false;
        // checkNetType maps this LTE subtype to netType 3.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
    }

    /** A user with the stand-in device, on Wi-Fi, logged in through the app: the home screen. */
    public static Activity home() {
        onWifi();
        // The account must exist before logging in with the same credentials.
        addUser("user@mail.example", "secret1");
        return logIn(toLogin(), "user@mail.example", "secret1");
    }

    /**
     * home(), then the user picks the stand-in device on the "My cloud" tab and passes the first-time
     * upload setup; returns the home screen once the device is logged in (online). The first requests
     * after the pick may beat LAN discovery and go over the P2P relay; should a login fail, the app
     * answers "offline" for 10 s before its login loop retries, so this waits up to 12 s.
     */
    public static Activity homeWithDevice() {
        return pickDevice(home());
    }

    /** homeWithDevice() with the phone on mobile data (onMobile) from the app's start. */
    public static Activity homeWithDeviceOnMobile() {
        // Set before the app starts, so it sees mobile data from the first screen.
        onMobile();
        addUser("user@mail.example", "secret1");
        return pickDevice(logIn(toLogin(), "user@mail.example", "secret1"));
    }

    private static Activity pickDevice(Activity home) {
        // Opens the "My cloud" tab, whose device list fills in asynchronously, hence the polling
        // below.
        home.findViewById(R.id.home_radio_view_pri_space).performClick();
        View row = null;
        // Polls up to 5 s; if the row never appears, row stays null and the click below throws
        // NullPointerException.
        for (long end = System.currentTimeMillis() + 5000; row == null && System.currentTimeMillis() < end; ) {
            idle(100);
            row = home.findViewById(R.id.root_view);
        }
        row.performClick();
        // Tapping the row opens the first-time upload setup screen.
        Activity setup = follow(5000);
        setup.findViewById(R.id.init_upload_setting_btn_entershellcloud).performClick();
        // Robolectric does not hand activity results back by itself, so the setup's result goes to
        // home here, as returning to it would.
        shadowOf(home).receiveResult(setup.getIntent(), shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; ) {
            idle(100);
            // idleFor advances the looper's clock 500 ms per pass, so posted delays such as the 10
            // s offline pause elapse in virtual time well within the 12 s real-time limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (SessionManager.getInstance().isCurrentDeviceOnline()) {
                return home;
            }
        }
        throw new IllegalStateException("the device did not come online");
    }

    /** Taps the nearest clickable view around a text shown on screen, as a user would. */
    public static void tap(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), text, found);
        for (View view : found) {
            // Walks up from each match through its parents and taps the first with a click
            // listener, so text inside a clickable row taps the row; a match with no such ancestor
            // falls through to the next match.
            for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
                if (((View) v).hasOnClickListeners()) {
                    ((View) v).performClick();
                    return;
                }
            }
        }
        // The failure message lists the visible texts to show what was on screen.
        throw new AssertionError("no \"" + text + "\" to tap in " + visibleTexts(activity));
    }

    private static void find(View view, String text, List<View> found) {
        // Exact, case-sensitive match against any CharSequence; hidden views are matched too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), text, found);
            }
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent for the activity the manifest marks as launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Builds and resumes the activity an intent names, as the system would. */
    public static Activity start(Intent intent) {
        try {
            // Needs an explicit component; an intent without one throws NullPointerException here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Grants what the activity last asked for and reports it as the system does. */
    public static void allowPermissions(Activity activity) {
        // Only the latest request is answered; null means nothing was asked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // Granting on the application first makes later permission checks pass, then the activity
        // gets the callback the system would send.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Turns the main looper for a while so that background replies get delivered. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while drains the looper at least once, even for 0 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping gives background threads time to post their replies.
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Turns the main looper until the app starts another activity, then starts it; null on time-out. */
    public static Activity follow(long timeoutMillis) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Drained before checking so a startActivity posted to the looper has been recorded.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Recorded intents with no component are consumed and skipped.
            if (next != null && next.getComponent() != null) {
                return start(next);
            }
            sleep(20);
        }
        return null;
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view can be 0 by 0; the 480 by 800 fallback keeps createBitmap
        // from failing on zero size.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the pause just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
