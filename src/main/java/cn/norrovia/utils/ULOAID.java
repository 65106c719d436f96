/*
 * Has no OAID source. init logs the package name and calls onFinished at once on the calling
 * thread, so callers waiting on it continue immediately. The listener must not be null.
 */
package cn.norrovia.utils;

import android.content.Context;

import cn.norrovia.base.ULLog;

/**
 * Stand-in for the device's OAID (advertising id) service, which is part of the phone and not of
 * this SDK: it has no id to give here and reports that it has finished at once.
 */
public class ULOAID {
    private static final String TAG = "ULOAID";

    public interface OnInitListener {
        void onFinished();
    }

    public static void init(Context context, OnInitListener listener) {
        ULLog.info(TAG, "no OAID service on " + context.getPackageName());
        listener.onFinished();
    }
}
