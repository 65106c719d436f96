/*
 * Start-up here only logs the context's package name; the context must not be null.
 */
package cn.norrovia.utils;

import android.content.Context;

import cn.norrovia.base.ULLog;

/** Device start-up once a Context exists. */
public class ULDeviceInit {
    private static final String TAG = "ULDeviceInit";

    public static void init(Context context) {
        ULLog.info(TAG, "init " + context.getPackageName());
    }
}
