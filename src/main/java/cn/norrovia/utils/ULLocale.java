/*
 * Resolves a string resource by name at run time.
 */
package cn.norrovia.utils;

import android.content.Context;

/** Localised texts from string resources. */
public class ULLocale {
    /** The string resource of that name, or defValue when there is none. */
    public static String getString(Context context, String name, String defValue) {
        if (context == null) {
            return defValue;
        }
        int id = ULResource.getStringId(context, name);
        // getIdentifier gives 0 for a missing name, which maps to the default.
        return id == 0 ? defValue : context.getString(id);
    }
}
