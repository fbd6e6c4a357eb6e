/*
 * Shows an alert with a message and two buttons. It reports which button was pressed as 0 or 1.
 */
package com.qiyukf.unicorn.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A two-button confirmation.
 */
public final class ConfirmDialogHelper {

    public interface OnButtonClickListener {
        /** which is 0 for the first button, 1 for the second. */
        void onButtonClick(int which);
    }

    private ConfirmDialogHelper() {
    }

    /**
     * The listener must not be null, because it is called on every button press. A dismissal by
     * the back key, possible only when cancelable is true, reports nothing.
     */
    public static void showConfirm(Context context, String message, String button0, String button1,
                                   boolean cancelable, final OnButtonClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(button0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // button0 is the positive button, and either button closes the alert after
                        // reporting.
                        listener.onButtonClick(0);
                    }
                })
                .setNegativeButton(button1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // button1 is the negative button and reports 1.
                        listener.onButtonClick(1);
                    }
                })
                .show();
    }
}
