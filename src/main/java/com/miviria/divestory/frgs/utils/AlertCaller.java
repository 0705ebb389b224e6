/*
 * Shows a titled alert with one OK button that back presses and outside taps cannot dismiss, so
 * the listener runs only when OK is pressed.
 */
package com.miviria.divestory.frgs.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Plain alert dialogs. */
public class AlertCaller {
    public static void showOkDialog(Context context, String title, String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
