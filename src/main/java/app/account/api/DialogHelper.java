/*
 * Shows a non-cancelable confirmation dialog and tracks, in one static flag, whether such a dialog
 * is open. showDialog passes a null title, which falls back to the app name. A button click
 * reports to the ConfirmListener, clears the flag and dismisses the dialog.
 */
package app.account.api;

import android.app.AlertDialog;
import android.content.Context;

import com.obrenia.phoneworks.R;

public class DialogHelper {

    /**
     * A single static flag shared by all dialogs. It is cleared by either button.
     */
    private static boolean dialogShowing = false;

    public static boolean isDialogShowing() {
        return dialogShowing;
    }

    public static void showDialog(Context context, String message, String positiveLabel, String negativeLabel, ConfirmListener listener) {
        showConfirmDialog(context, null, message, positiveLabel, negativeLabel, listener);
    }

    public static void showConfirmDialog(Context context, String title, String message, String positiveLabel, String negativeLabel, ConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.drawable.app_icon);

        if (title != null) {
            builder.setTitle(title);
        } else {
            builder.setTitle(R.string.app_name);
        }
        builder.setMessage(message);
        builder.setCancelable(false);

        // The listener runs before the flag is cleared, so isDialogShowing() still returns true
        // inside onConfirm or onCancel.
        builder.setPositiveButton(positiveLabel, (dialogInterface, i) -> {

            if (listener != null) {
                listener.onConfirm();
            }

            dialogShowing = false;

            dialogInterface.dismiss();
        });

        // With a null negativeLabel only the positive button exists, and onCancel is never called.
        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, (dialogInterface, i) -> {

                if (listener != null) {
                    listener.onCancel();
                }

                dialogShowing = false;

                dialogInterface.dismiss();
            });
        }

        AlertDialog dialog = builder.create();
        // The flag is set before show. setCancelable(false) blocks dismissal by the back key and
        // by touching outside, so the buttons are what reset it.
        dialogShowing = true;
        dialog.show();
    }

}
