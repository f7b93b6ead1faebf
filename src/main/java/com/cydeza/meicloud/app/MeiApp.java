/*
 * Application class whose onCreate runs in every process of the app, but which sets up shared
 * components only in the main process, whose name equals the package name. In that process it
 * publishes the application as appContext, installs the crash handler, initialises networking and
 * crash reporting, and starts counting started activities. It then uploads stored error logs.
 * getProcessName finds the current process by pid among the running processes, and
 * getActivityStack hands out the shared ActivityStack.
 */
package com.cydeza.meicloud.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.LogManager;
import com.cydeza.meicloud.volley.MyVolley;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

public class MeiApp extends MultiDexApplication {
    public static Context appContext;
    private static ActivityStack activityStack;
    private static int startedActivityCount;

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = getProcessName(this, android.os.Process.myPid());
        String packageName = FileUtils.getAppPackageName(this);
        Logger.debug("MeiApp", "初始化进程名为:" + processName + "--当前包名为：" + packageName);
        // If the pid is not found, processName is null and equals returns false, so nothing is
        // initialised.
        if (packageName.equals(processName)) {
            initComponents();
            LogManager.uploadErrorLogs(appContext);
        }
    }

    private void initComponents() {
        // Set first because BaseDao and BaseDbHelper read appContext in their field initialisers;
        // instances built before this point see null.
        appContext = this;
        CrashHandler.getInstance().init(getApplicationContext());
        MyVolley.init(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        registerLifecycleCallbacks();
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Incremented on start and decremented on stop, so the count is the number of
                // started activities: A starts (1), B starts (2), A stops (1).
                startedActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        // The framework may return null here; null is also returned when no process matches pid.
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }


    public static ActivityStack getActivityStack() {
        if (activityStack == null) {
            activityStack = ActivityStack.getInstance();
        }
        return activityStack;
    }
}
