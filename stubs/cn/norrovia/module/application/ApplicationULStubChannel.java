/*
 * STAND-IN. The Application hooks of the stand-in channel ULStubChannel. A channel SDK starts
 * itself from these; this one keeps the callbacks it received, in order.
 */
package cn.norrovia.module.application;

import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.base.interfaces.ApplicationModule;

import java.util.ArrayList;
import java.util.List;

public class ApplicationULStubChannel implements ApplicationModule {
    public static final List<String> received = new ArrayList<>();

    @Override
    public void onAttachBaseContext(Context base) {
        received.add("attachBaseContext");
    }

    @Override
    public void onInit() {
        received.add("init");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        received.add("configurationChanged");
    }

    @Override
    public void onLowMemory() {
        received.add("lowMemory");
    }

    @Override
    public void onTerminate() {
        received.add("terminate");
    }

    @Override
    public void onTrimMemory(int level) {
        received.add("trimMemory " + level);
    }
}
