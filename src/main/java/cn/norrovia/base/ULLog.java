/*
 * Static logging gate: every level checks the shared enabled flag, which is off by default, before
 * calling the matching android.util.Log method. The short names i and e and the one-argument log
 * only forward to the full forms, under the same check.
 */
package cn.norrovia.base;

import android.util.Log;

/** SDK logging through android.util.Log, printed only while enabled. */
public class ULLog {
    private static final String DEFAULT_TAG = "NorroVia";
    private static boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /** Same meaning as setEnabled. */
    public static void setDebug(boolean debug) {
        setEnabled(debug);
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            // String.valueOf turns a null message into the text "null" instead of passing null to
            // Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void log(String msg) {
        log(DEFAULT_TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
