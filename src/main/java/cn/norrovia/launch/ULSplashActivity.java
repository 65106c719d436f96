/*
 * Opens the splash slot through AdvManager as soon as it is created and keeps a static reference
 * so the ad side can finish it.
 */
package cn.norrovia.launch;

import android.app.Activity;
import android.os.Bundle;

import cn.norrovia.base.adv.AdvManager;

import com.eclipsesource.json.JsonObject;

/** Shows the splash ad slot; it ends when the slot is missing or its ad is over. */
public class ULSplashActivity extends Activity {
    public static final String SPLASH_ADV_ID = "splash";
    private static ULSplashActivity showing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before openAdv so that a finishSplash call made during openAdv finds this activity.
        showing = this;
        JsonObject data = new JsonObject();
        data.set("advId", SPLASH_ADV_ID);
        AdvManager.openAdv(data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it is still this instance, so a newer splash keeps its reference.
        if (showing == this) {
            showing = null;
        }
    }

    /** Finishes the splash that is showing, if any. */
    public static void finishSplash() {
        if (showing != null) {
            showing.finish();
            showing = null;
        }
    }
}
