package com.calrorex.sensor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Small shared dialogs.
 */
public final class DialogUtils {

    private DialogUtils() {

    }

    /**
     * OK/cancel dialog; both buttons go to the listener, which tells them apart by `which`.
     */
    public static void showConfirmDialog(Context context, int messageId, DialogInterface.OnClickListener listener) {
        // which is BUTTON_POSITIVE or BUTTON_NEGATIVE. The dialog stays cancelable, so back or an
        // outside tap closes it without calling the listener.
        new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }
}
