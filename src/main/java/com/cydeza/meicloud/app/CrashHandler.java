/*
 * Installs itself as the process-wide handler for uncaught exceptions. Each crash is logged with
 * device details and stack traces, then handed on to the handler that was in place before init.
 * init must run first and needs the application object, because it casts the context to MeiApp.
 * saveCrashInfo is static and builds its report from the passed context alone, so it can also be
 * called directly.
 */
package com.cydeza.meicloud.app;

import android.content.Context;
import android.util.Log;

import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.LogManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = null;
    private Map<String, String> deviceInfo = new HashMap<String, String>();
    private Thread.UncaughtExceptionHandler defaultHandler;// 默认的异常处理器
    private Context context;
    private MeiApp app = null;

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context ctx) {
        this.context = ctx;
        this.app = (MeiApp) ctx;
        // The previous handler is kept before it is replaced, so uncaughtException can still pass
        // the crash on to it after logging.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        handleException(ex);
        defaultHandler.uncaughtException(thread, ex);
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        saveCrashInfo(context, ex);

        return false;
    }

    public static void saveCrashInfo(Context context, Throwable throwable) {
        Map<String, String> deviceInfo = LogManager.collectDeviceInfo(context);
        StringBuffer buffer = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            buffer.append(key + "=" + value + "\n");
        }
        // The report holds key=value device lines, then the trace of the throwable and of each
        // cause printed again on its own, then the full trace from Log.getStackTraceString.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        buffer.append(writer.toString());
        buffer.append("\n" + Log.getStackTraceString(throwable));
        Logger.error("CrashHandler", "发生了异常:" + buffer);
    }
}
