/*
 * Application subclass that passes each process lifecycle event to NorroVia and exposes NorroVia's
 * current activity and application as static accessors. NorroVia.initStatistics runs in the
 * constructor, before attachBaseContext and onCreate. NorroVia therefore sees statistics setup
 * first, then the attached context, then the application in init.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Forwards each lifecycle callback to NorroVia, always after the super call.
 */
public final class ULApplication extends ULBaseApplication {
    private static final String TAG = "ULApplication";

    public ULApplication() {
        // The constructor runs before Android attaches any context, so initStatistics gets no
        // context to work with.
        super();
        NorroVia.initStatistics();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after the base onCreate and after onAttachBaseContext has already handed NorroVia
        // the context.
        NorroVia.init(this);
    }

    @Override
    public void attachBaseContext(Context base) {
        // super runs first so the base context is attached before NorroVia receives it.
        super.attachBaseContext(base);
        ULLog.info(TAG, "attachBaseContext");
        NorroVia.onAttachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NorroVia.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        NorroVia.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        NorroVia.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        NorroVia.onTerminate();
    }

    /** 获取当前Activity */
    public static Activity getCurrentActivity() {
        return NorroVia.getCurrentActivity();
    }

    public static Application getSdkApplication() {
        return NorroVia.getApplication();
    }
}
