/*
 * onExit only writes a log line and needs no Context.
 */
package cn.norrovia.utils;

import cn.norrovia.base.ULLog;

/** The exit hook that runs when the game exits, before the modules are disposed. */
public class ULExitUtils {
    private static final String TAG = "ULExitUtils";

    public static void onExit() {
        ULLog.info(TAG, "onExit");
    }
}
