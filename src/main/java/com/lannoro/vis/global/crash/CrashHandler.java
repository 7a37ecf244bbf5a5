/*
 * Installs one process-wide uncaught-exception handler that logs each crash and then hands it to
 * whatever default handler was installed before it. The normal crash behaviour therefore still
 * follows the log line.
 */
package com.lannoro.vis.global.crash;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * @Class:CrashHandler
 * @Description:捕获未处理的异常，记录后交给原来的默认处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler{
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;//单例模式
    private Application application;

    private Map<String, String> values = new HashMap<>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private CrashHandler(Context context) {
        application = (Application)context.getApplicationContext();
        // The previous default has to be captured before this object replaces it, because
        // uncaughtException forwards every crash to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    /**
     * Only the first call constructs the handler and installs it; the context passed on later
     * calls is ignored.
     */
    public static CrashHandler getInstance(Context context) {
        if (instance == null) {
            synchronized(CrashHandler.class) {
                if(instance == null)
                    instance = new CrashHandler(context.getApplicationContext());
            }
        }
        Log.e("newClient","异常处理单例模式");
        return instance;
    }
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("newClient","新的方法捕获异常");

        // Delegating keeps the platform's usual handling of the crash, such as ending the process.
        defaultHandler.uncaughtException(t, e);
    }
}
