/*
 * Each method mirrors the Application callback of the same name; onTrimMemory gets the level
 * Android passes.
 */
package cn.norrovia.base.interfaces;

import android.content.Context;
import android.content.res.Configuration;

/** A module's share of the Application callbacks, forwarded by NorroVia. */
public interface ApplicationModule {
    void onAttachBaseContext(Context base);

    void onInit();

    void onConfigurationChanged(Configuration newConfig);

    void onLowMemory();

    void onTerminate();

    void onTrimMemory(int level);
}
