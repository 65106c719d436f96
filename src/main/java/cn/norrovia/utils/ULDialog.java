/*
 * Builds and shows an alert with one positive button through a lazily made shared instance, and
 * hands the pressed button's view to the caller's listener.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/** A message with one button; it cannot be cancelled. */
public class ULDialog {
    private static ULDialog instance;

    public interface OnButtonClickListener {
        void onClick(View view);
    }

    public static ULDialog getInstance() {
        if (instance == null) {
            instance = new ULDialog();
        }
        return instance;
    }

    public AlertDialog showConfirmDialog(Activity activity, String msg, String button,
                                         final OnButtonClickListener listener) {
        // Not cancellable, so back or an outside touch cannot close it; the dialog is already
        // showing when returned.
        return new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the positive button's id, so getButton gives that Button as the
                        // view.
                        listener.onClick(((AlertDialog) dialog).getButton(which));
                    }
                }).show();
    }
}
