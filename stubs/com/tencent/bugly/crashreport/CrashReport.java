// Stand-in for Bugly's com.tencent.bugly.crashreport.CrashReport: the real SDK reports to its
// vendor's servers, which can't be reached here; this one keeps the user data it is given.
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * initCrashReport does nothing here, whereas Bugly's starts catching crashes.
 */
public class CrashReport {
    private static final Map<String, String> userData = new HashMap<>();

    public static void initCrashReport(Context context, String appId, boolean debug) {
    }

    public static void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }
}
