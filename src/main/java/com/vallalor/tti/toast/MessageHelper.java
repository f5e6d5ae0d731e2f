/*
 * Static helpers for user messages: a short Toast, and an AlertDialog built from a title, a
 * message and up to two buttons, then shown at once.
 */
package com.vallalor.tti.toast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

public class MessageHelper {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    
    public static void showAlertDialog(Context context, String title, String message, String positiveButtonText,
            String negativeButtonText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // A null or empty label leaves that button out along with its listener, so passing no
        // labels gives a dialog with no buttons.
        if (!TextUtils.isEmpty(positiveButtonText)) {
            alertDialog.setPositiveButton(positiveButtonText, positiveListener);
        }
        if (!TextUtils.isEmpty(negativeButtonText)) {
            alertDialog.setNegativeButton(negativeButtonText, negativeListener);
        }
        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
