/*
 * Shows an AlertDialog with a message, a single text field and OK and Cancel buttons, and reports
 * the typed text or the cancel through an EnterListener. The text, hint and listener are set
 * before showing and are read in onCreateDialog.
 */
package com.miviria.divestory.frgs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class DialogFragmentEditText extends DialogFragment
{
    private String contentText;
    private String contentHint;
    private EnterListener enterListener;

    public interface EnterListener
    {
        void enterFinished(String content);

        void cancel();
    }

    public void setContentText(String text)
    {
        contentText = text;
    }

    public void setContentHint(String hint)
    {
        contentHint = hint;
    }

    public void setEnterListener(EnterListener listener)
    {
        enterListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The field is made fresh for each dialog, so its text starts empty; contentText is the
        // message above it, not the field's text.
        final EditText editText = new EditText(getActivity());
        editText.setHint(contentHint);

        return new AlertDialog.Builder(getActivity())
                .setMessage(contentText)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enterListener.enterFinished(editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the Cancel button calls this; dismissing with Back or a tap outside
                        // goes through the dialog's own cancel path and does not reach the
                        // listener.
                        enterListener.cancel();
                    }
                })
                .create();
    }
}
