/*
 * Shows an alert dialog with one message and two buttons, and reports which button was pressed to
 * a single listener. Callers set the texts and the listener before the dialog is created, because
 * onCreateDialog reads them. A null button label falls back to the platform's OK or Cancel string.
 */
package com.miviria.divestory.frgs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class SimpleConfirmDialogFragment extends DialogFragment
{
    private String displayContent;
    private String confirmText;
    private String cancelText;
    private ConfirmListener confirmListener;

    public interface ConfirmListener
    {
        /**
         * isConfirm is true for the positive button and false for the negative one.
         */
        void onClick(boolean isConfirm);
    }

    public void setDisplayContent(String content, String confirm, String cancel)
    {
        displayContent = content;
        confirmText = confirm;
        cancelText = cancel;
    }

    public void setConfirmListener(ConfirmListener listener)
    {
        confirmListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // One listener serves both buttons, and the which code tells them apart; confirmListener
        // must be set before any click reaches it.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmListener.onClick(which == DialogInterface.BUTTON_POSITIVE);
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setMessage(displayContent)
                .setPositiveButton(confirmText != null ? confirmText : getString(android.R.string.ok), listener)
                .setNegativeButton(cancelText != null ? cancelText : getString(android.R.string.cancel), listener)
                .create();
    }
}
