/*
 * Lazily created singleton whose onActivityResult only logs the request and result codes through
 * ULLog, so nothing appears unless logging is enabled.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.Intent;

/** Receives the game activity's results after the modules have heard of them. */
public class ULActivityResultHandler {
    private static final String TAG = "ULActivityResultHandler";
    private static ULActivityResultHandler instance;

    public static ULActivityResultHandler getInstance() {
        if (instance == null) {
            instance = new ULActivityResultHandler();
        }
        return instance;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The Activity and the data Intent are not read; only the two codes reach the log.
        ULLog.info(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
    }
}
