// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb: the platform's account on this phone (a user id
// and a name, made the first time it is signed in and kept in the app's SharedPreferences), reported while
// it is signed in; there is no avatar.
package cn.sharesdk.framework;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PlatformDb {
    private final String platform;
    private final SharedPreferences prefs;

    PlatformDb(String platform) {
        this.platform = platform;
        // The application, as ShareSDK's own start-up provider would hand it over.
        prefs = ActivityThread.currentApplication().getSharedPreferences("sharesdk_" + platform, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return isValid() ? prefs.getString("userId", null) : null;
    }

    public String getUserName() {
        return isValid() ? prefs.getString("userName", null) : null;
    }

    public String getUserIcon() {
        return null;
    }

    boolean isValid() {
        return prefs.getBoolean("valid", false);
    }

    /** Signs the platform's account in, making it the first time. */
    void signIn() {
        SharedPreferences.Editor edit = prefs.edit().putBoolean("valid", true);
        if (!prefs.contains("userId")) {
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            edit.putString("userId", id).putString("userName", platform + " " + id.substring(0, 6));
        }
        edit.commit();
    }

    /** Signs out; the account stays on the phone for the next sign-in. */
    void signOut() {
        prefs.edit().putBoolean("valid", false).commit();
    }
}
