/*
 * Reads and sets how the window meets a display cutout.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

/** Display cutout (notch) helpers. */
public class ULNotchUtils {

    /** Sets the window's layoutInDisplayCutoutMode. */
    public static void setCutoutMode(Activity activity, int mode) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = mode;
        // The changed attributes only take effect once they are set back on the window.
        activity.getWindow().setAttributes(params);
    }

    /** Safe insets of the display cutout: top, left, bottom, right; zeros when there is none. */
    public static int[] getNotchSize(Activity activity) {
        int[] size = new int[4];
        // The root insets are null before the decor view is attached, so calling this before the
        // window is laid out gives zeros.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout != null) {
            // For example a cutout with a top safe inset of 80 pixels gives {80, 0, 0, 0}.
            size[0] = cutout.getSafeInsetTop();
            size[1] = cutout.getSafeInsetLeft();
            size[2] = cutout.getSafeInsetBottom();
            size[3] = cutout.getSafeInsetRight();
        }
        return size;
    }
}
