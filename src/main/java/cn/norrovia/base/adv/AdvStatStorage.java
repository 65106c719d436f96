/*
 * Counts live in the ul_adv_stat preferences, each beside a period stamp stored under the key plus
 * "#period". getCount returns 0 when the stamp differs from the current period, and addCount
 * writes the sum with a fresh stamp, so the first add in a new period starts from 0. Both methods
 * share the instance lock.
 */
package cn.norrovia.base.adv;

import android.content.Context;
import android.content.SharedPreferences;

import cn.norrovia.utils.ULUtils;

import java.util.Calendar;

/**
 * Ad counts kept in preferences for the period that the key's first letter names: d day, w week,
 * m month, y year. A count from an earlier period reads as 0 and is started again.
 */
public class AdvStatStorage {
    private static final String PREFS_NAME = "ul_adv_stat";
    private static final String PERIOD_SUFFIX = "#period";
    private static AdvStatStorage instance;

    public static synchronized AdvStatStorage getInstance() {
        if (instance == null) {
            instance = new AdvStatStorage();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return ULUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String currentPeriod(String key) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // The key must be non-empty, or charAt(0) throws; any first letter other than d, w or m, y
        // included, falls back to a yearly period.
        switch (key.charAt(0)) {
            case 'd':
                return now.get(Calendar.YEAR) + "d" + now.get(Calendar.DAY_OF_YEAR);
            case 'w':
                // getWeekYear pairs with WEEK_OF_YEAR, so a week that crosses the new year keeps
                // one stamp.
                return now.getWeekYear() + "w" + now.get(Calendar.WEEK_OF_YEAR);
            case 'm':
                // Calendar.MONTH counts January as 0, which only affects the stamp text.
                return now.get(Calendar.YEAR) + "m" + now.get(Calendar.MONTH);
            default:
                return String.valueOf(now.get(Calendar.YEAR));
        }
    }

    public synchronized long getCount(String key) {
        SharedPreferences prefs = prefs();
        if (!currentPeriod(key).equals(prefs.getString(key + PERIOD_SUFFIX, ""))) {
            return 0;
        }
        return prefs.getLong(key, 0);
    }

    public synchronized void addCount(String key, long count) {
        prefs().edit().putLong(key, getCount(key) + count).putString(key + PERIOD_SUFFIX, currentPeriod(key)).apply();
    }
}
