/*
 * Turns resource names into ids with Resources.getIdentifier, which returns 0 when no such
 * resource exists.
 */
package cn.norrovia.utils;

import android.content.Context;

/** Looks resources up by name in the context's package. */
public class ULResource {
    private static final String ANDROID_PREFIX = "@android:";

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    /** Also resolves framework styles written as "@android:style/Name". */
    public static int getStyleId(Context context, String name) {
        if (name.startsWith(ANDROID_PREFIX)) {
            // Dropping the @ turns "@android:style/Theme" into "android:style/Theme", a full name
            // whose package android overrides this app's package in getIdentifier. A name without
            // the prefix is looked up as a style of this app.
            name = name.substring(1);
        }
        return getIdentifier(context, name, "style");
    }
}
