/*
 * Shows the set text in an AlertDialog with one OK button and tells a MessageReadListener when OK
 * is pressed.
 */
package com.miviria.divestory.frgs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DialogFragmentMessage extends DialogFragment
{
    /**
     * Read in onCreateDialog, so setDisplayContent must come before the dialog is created.
     */
    private String displayContent;
    private MessageReadListener messageReadListener;

    public interface MessageReadListener
    {
        void messageReadDone();
    }

    public void setDisplayContent(String content)
    {
        displayContent = content;
    }

    public void setMessageReadListener(MessageReadListener listener)
    {
        messageReadListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setMessage(displayContent)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only for OK; closing the dialog by Back or an outside tap does not
                        // call the listener.
                        messageReadListener.messageReadDone();
                    }
                })
                .create();
    }
}
