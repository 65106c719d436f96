/*
 * Makes the id on first use and keeps it, so later changes to the random-id config do not change
 * an id already stored.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/** The SDK's user id, created once and kept in preferences. */
public class ULUserId {
    private static final String PREFS_NAME = "ul_user_id";
    private static final String KEY_USER_ID = "userId";

    /** The stored id; when none is stored one is created and stored. */
    public static String get(Context context) {
        String userId = ULSharedPrefs.getInstance().getString(context, PREFS_NAME, KEY_USER_ID, "");
        if (TextUtils.isEmpty(userId)) {
            // With random ids on, the ANDROID_ID lookup is skipped; an empty result from either
            // path falls through to a random UUID.
            userId = shouldUseRandomId() ? "" : Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(userId)) {
                userId = UUID.randomUUID().toString();
            }
            ULSharedPrefs.getInstance().putString(context, PREFS_NAME, KEY_USER_ID, userId);
        }
        return userId;
    }

    public static boolean isUserIdEmpty(Context context) {
        // Checks only; unlike get it never creates or stores an id.
        return TextUtils.isEmpty(ULSharedPrefs.getInstance().getString(context, PREFS_NAME, KEY_USER_ID, ""));
    }

    public static boolean shouldUseRandomId() {
        return ULUtils.getConfigBoolean("b_sdk_use_random_user_id", false);
    }
}
