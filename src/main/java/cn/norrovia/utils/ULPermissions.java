/*
 * Sends the user to the system settings page for this app.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class ULPermissions {
    /** Opens the system's details screen of this app, where its permissions are managed. */
    public static void openPermissionManagement(Activity activity) {
        // The package URI picks this app's page. The call needs an Activity because it starts a
        // new screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
