/*
 * Gathers lenient JSON readers, config getters and Android helpers. The JSON getters all pass
 * through get, which turns a null object or key, a missing key and a JSON null into null. The as*
 * converters then turn null, or a value of the wrong kind, into the caller's default, so lookups
 * never throw on absent data. The config getters read the single object from ULConfig, and the
 * memory helpers need NorroVia's application.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.norrovia.base.NorroVia;
import cn.norrovia.base.ULConfig;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * JSON and config getters that take null or missing input and return the default, and the Android
 * helpers the SDK shares.
 */
public class ULUtils {

    // ==================== JSON ====================

    private static JsonValue get(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        JsonValue value = obj.get(key);
        return value == null || value.isNull() ? null : value;
    }

    /** A number or boolean gives its text. */
    public static String getString(JsonObject obj, String key, String defValue) {
        // For example a stored 5 gives "5", true gives "true", and an object gives its JSON text.
        return asString(get(obj, key), defValue);
    }

    public static String getJsonString(JsonObject obj, String key, String defValue) {
        return getString(obj, key, defValue);
    }

    /** A string such as "2" gives its number. */
    public static int getInt(JsonObject obj, String key, int defValue) {
        // asLong truncates numbers, so 2.9 gives 2; "2.5" does not parse and gives the default,
        // and a long beyond int range wraps, so 4294967297 gives 1.
        return (int) asLong(get(obj, key), defValue);
    }

    /** A string gives true only for "true". */
    public static boolean getBoolean(JsonObject obj, String key, boolean defValue) {
        JsonValue value = get(obj, key);
        if (value == null) {
            return defValue;
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        if (value.isString()) {
            // Parsing ignores case, so " TRUE " gives true, while any other string, such as "yes",
            // gives false rather than defValue; a number gives defValue.
            return Boolean.parseBoolean(value.asString().trim());
        }
        return defValue;
    }

    public static boolean getJsonBoolean(JsonObject obj, String key, boolean defValue) {
        return getBoolean(obj, key, defValue);
    }

    public static JsonObject getObject(JsonObject obj, String key, JsonObject defValue) {
        return asObject(get(obj, key), defValue);
    }

    public static JsonObject getJsonObject(JsonObject obj, String key, JsonObject defValue) {
        return getObject(obj, key, defValue);
    }

    public static JsonArray getArray(JsonObject obj, String key, JsonArray defValue) {
        JsonValue value = get(obj, key);
        // An object or string under the key gives defValue, not an empty array.
        return value != null && value.isArray() ? value.asArray() : defValue;
    }

    public static JsonArray getJsonArray(JsonObject obj, String key, JsonArray defValue) {
        return getArray(obj, key, defValue);
    }

    public static JsonObject asObject(JsonValue value, JsonObject defValue) {
        // Any non-object value, such as an array, gives defValue.
        return value != null && value.isObject() ? value.asObject() : defValue;
    }

    public static JsonObject toJsonObject(JsonValue value, JsonObject defValue) {
        return asObject(value, defValue);
    }

    public static String asString(JsonValue value, String defValue) {
        if (value == null || value.isNull()) {
            return defValue;
        }
        // Only strings are returned bare; other values use toString, which gives their JSON text.
        return value.isString() ? value.asString() : value.toString();
    }

    public static long asLong(JsonValue value, long defValue) {
        if (value == null) {
            return defValue;
        }
        try {
            if (value.isNumber()) {
                // Goes through double, so a fraction is cut toward zero and a very large number
                // saturates at Long.MAX_VALUE.
                return (long) value.asDouble();
            }
            if (value.isString()) {
                // Surrounding spaces are trimmed, so " 42 " gives 42; booleans, arrays and objects
                // fall through to defValue.
                return Long.parseLong(value.asString().trim());
            }
        } catch (NumberFormatException e) {
            return defValue;
        }
        return defValue;
    }

    public static List<String> toStringList(JsonArray array) {
        List<String> list = new ArrayList<>();
        // A null array gives an empty list, never null.
        if (array != null) {
            for (JsonValue value : array) {
                // JSON null elements become "" and numbers their text, so the list has one entry
                // per element.
                list.add(asString(value, ""));
            }
        }
        return list;
    }

    // ==================== Config ====================

    public static JsonObject getConfig() {
        // getConfig, getChannelConfig and getClientParams all return the same ULConfig object, so
        // a key found by one is found by the others.
        return ULConfig.getConfig();
    }

    public static JsonObject getChannelConfig() {
        return ULConfig.getConfig();
    }

    public static JsonObject getClientParams() {
        return ULConfig.getConfig();
    }

    public static String getString(String key, String defValue) {
        // Same as getConfigString; both read the global config, not a passed object.
        return getString(getConfig(), key, defValue);
    }

    public static String getConfigString(String key, String defValue) {
        return getString(getConfig(), key, defValue);
    }

    public static int getConfigInt(String key, int defValue) {
        return getInt(getConfig(), key, defValue);
    }

    public static boolean getConfigBoolean(String key, boolean defValue) {
        return getBoolean(getConfig(), key, defValue);
    }

    public static JsonObject getConfigObject(String key, JsonObject defValue) {
        return getObject(getConfig(), key, defValue);
    }

    public static JsonObject getConfigJsonObject(String key, JsonObject defValue) {
        return getObject(getConfig(), key, defValue);
    }

    /**
     * One pay or report row for ULAccountTask, its fields in this order.
     */
    public static JsonArray buildAccountTaskJson(String type, String channelName, String payType, String price,
                                                 String reportType, String payId, String channelOrderId) {
        // Seven fields in this order; when the row is recorded through ULAccountTask, the channel
        // user id becomes the eighth.
        return new JsonArray().add(type).add(channelName).add(payType).add(price).add(reportType)
                .add(payId).add(channelOrderId);
    }

    // ==================== Android ====================

    /** The application, null before NorroVia has it. */
    public static Context getContext() {
        return NorroVia.getApplication();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getSdcardPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is unavailable, and that case becomes
        // an empty path.
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public static String getPackageVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields "" rather than an exception.
            return "";
        }
    }

    /** The device locale, for example "zh-cn". */
    public static String getGameLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String country = locale.getCountry();
        String language = locale.getLanguage();
        // en_US gives "en-us"; a locale with no country, such as plain "en", gives just "en". Only
        // the first locale of the list counts.
        return (country.isEmpty() ? language : language + "-" + country).toLowerCase(Locale.ROOT);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isActivityFinishing(Activity activity) {
        // A null activity counts as finishing, so callers can use this as one guard before
        // touching a window.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static void openUrlWithBrowser(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    private static ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getContext must already return the application; before that this line throws
        // NullPointerException.
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        manager.getMemoryInfo(info);
        return info;
    }

    public static double getTotalMemory() {
        return getMemoryInfo().totalMem;
    }

    public static double getAvailableMemory() {
        return getMemoryInfo().availMem;
    }

    /** True while the available memory is at least ratio of the total. */
    public static boolean hasEnoughMemory(double ratio) {
        ActivityManager.MemoryInfo info = getMemoryInfo();
        // Example: 4,000 MB total and ratio 0.2 need at least 800 MB available; a ratio of 0 is
        // always true.
        return info.availMem >= info.totalMem * ratio;
    }

    /** Immersive full screen: status and navigation bars hidden until swiped in. */
    @SuppressWarnings("deprecation")
    public static void applyImmersiveMode(Activity activity) {
        if (activity == null) {
            return;
        }
        // With IMMERSIVE_STICKY a swipe shows the bars only briefly, after which they hide again;
        // the LAYOUT flags let content sit where the bars were.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void hideNavigationBar(Activity activity) {
        // hideNavigationBar and hideSystemBars both apply the full immersive flags, not just their
        // own bar.
        applyImmersiveMode(activity);
    }

    public static void hideSystemBars(Activity activity) {
        applyImmersiveMode(activity);
    }

    /** Keeps the screen on and the window full screen. */
    public static void setupWindow(Activity activity) {
        // Unlike applyImmersiveMode this uses window flags, which hide the status bar but not the
        // navigation bar.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static AlertDialog showDialog(Activity activity, String title, String msg, String button,
                                         DialogInterface.OnClickListener listener) {
        // Not cancellable, so only the button dismisses it; the dialog is returned already shown.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(button, listener).show();
    }

    public static AlertDialog showConfirmDialog(Activity activity, String title, String msg, String confirm,
                                                String cancel, DialogInterface.OnClickListener confirmListener,
                                                DialogInterface.OnClickListener cancelListener) {
        // Also not cancellable; a null listener still lets its button dismiss the dialog.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(confirm, confirmListener).setNegativeButton(cancel, cancelListener).show();
    }
}
