/*
 * Opens the named preferences file in private mode on each call and reads or writes one key. The
 * lazily made shared instance holds no state of its own, so every method needs a Context.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads and writes single values in a named SharedPreferences file. */
public class ULSharedPrefs {
    private static ULSharedPrefs instance;

    public static ULSharedPrefs getInstance() {
        if (instance == null) {
            instance = new ULSharedPrefs();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(Context context, String fileName, String key, boolean defValue) {
        // A value stored under the key with another type makes the getter throw ClassCastException
        // rather than return the default.
        return prefs(context, fileName).getBoolean(key, defValue);
    }

    public void putBoolean(Context context, String fileName, String key, boolean value) {
        // Each put uses its own editor and apply, which updates memory at once and writes to disk
        // in the background, so several puts are several separate commits.
        prefs(context, fileName).edit().putBoolean(key, value).apply();
    }

    public int getInt(Context context, String fileName, String key, int defValue) {
        return prefs(context, fileName).getInt(key, defValue);
    }

    public void putInt(Context context, String fileName, String key, int value) {
        prefs(context, fileName).edit().putInt(key, value).apply();
    }

    public long getLong(Context context, String fileName, String key, long defValue) {
        return prefs(context, fileName).getLong(key, defValue);
    }

    public void putLong(Context context, String fileName, String key, long value) {
        prefs(context, fileName).edit().putLong(key, value).apply();
    }

    public String getString(Context context, String fileName, String key, String defValue) {
        return prefs(context, fileName).getString(key, defValue);
    }

    public void putString(Context context, String fileName, String key, String value) {
        prefs(context, fileName).edit().putString(key, value).apply();
    }
}
