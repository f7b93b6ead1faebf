/*
 * Launches the app's screens by class. Every overload except the flags one passes into
 * startActivityWithAnim, using -1 as the request code when no result is wanted and 0, 0 as the
 * animations. That single method builds the explicit Intent and copies in an optional Bundle. It
 * then either starts the activity or starts it for a result, applies any transition, and finally
 * closes the caller if asked.
 */
package com.cydeza.meicloud.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts an activity by class. A request code of 0 or more starts it for a result; finish closes
 * the caller.
 */
public class ActivityUtils {

    public static void startActivity(Activity activity, Class<?> cls, boolean finish) {
        // -1 is below the 0 threshold in startActivityWithAnim, so this always starts plainly with
        // no result.
        startActivityWithAnim(activity, cls, null, -1, finish, 0, 0);
    }

    public static void startActivity(Activity activity, Class<?> cls, Bundle bundle, boolean finish) {
        startActivityWithAnim(activity, cls, bundle, -1, finish, 0, 0);
    }

    public static void startActivity(Activity activity, Class<?> cls, Bundle bundle, int requestCode, boolean finish) {
        startActivityWithAnim(activity, cls, bundle, requestCode, finish, 0, 0);
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode, boolean finish) {
        startActivityWithAnim(activity, cls, null, requestCode, finish, 0, 0);
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, Bundle bundle, int requestCode, boolean finish) {
        startActivityWithAnim(activity, cls, bundle, requestCode, finish, 0, 0);
    }

    public static void startActivityWithBundle(Activity activity, Class<?> cls, Bundle bundle, boolean finish) {
        startActivityWithAnim(activity, cls, bundle, -1, finish, 0, 0);
    }

    public static void startActivityWithBundle(Activity activity, Class<?> cls, Bundle bundle, int requestCode, boolean finish) {
        startActivityWithAnim(activity, cls, bundle, requestCode, finish, 0, 0);
    }

    public static void startActivityWithExtras(Activity activity, Class<?> cls, Bundle bundle, boolean finish) {
        startActivityWithAnim(activity, cls, bundle, -1, finish, 0, 0);
    }

    /**
     * Skips startActivityWithAnim entirely: no extras, no result, and the caller stays open; flags
     * are OR-ed into the intent, e.g. FLAG_ACTIVITY_CLEAR_TOP.
     */
    public static void startActivityWithFlags(Activity activity, Class<?> cls, int flags) {
        Intent intent = new Intent(activity, cls);
        intent.addFlags(flags);
        activity.startActivity(intent);
    }

    /**
     * Zero for both animations keeps the default transition.
     */
    public static void startActivityWithAnim(Activity activity, Class<?> cls, Bundle bundle, int requestCode,
                                             boolean finish, int enterAnim, int exitAnim) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Any negative code means no result is wanted; 0 is a valid request code, so 0 still
        // starts for a result.
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        // This runs right after the start call because overridePendingTransition applies to the
        // transition that was just requested.
        if (enterAnim != 0 || exitAnim != 0) {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
        // Finishing after the start keeps the caller alive until the new activity has been
        // requested.
        if (finish) {
            activity.finish();
        }
    }
}
