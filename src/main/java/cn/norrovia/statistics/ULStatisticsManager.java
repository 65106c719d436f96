/*
 * The base start-up only logs and takes no arguments, so it can run without a Context.
 */
package cn.norrovia.statistics;

import cn.norrovia.base.ULLog;

/** Statistics start-up; its base part runs before any Context exists. */
public class ULStatisticsManager {
    private static final String TAG = "ULStatisticsManager";
    public static void initBase() {
        ULLog.info(TAG, "initBase");
    }
}
