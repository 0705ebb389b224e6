/*
 * Builds an AlertDialog from a title resource and a caller-supplied view, with OK and Cancel
 * buttons. setTitle, setView and setOnOkClick must run before the dialog is created, because
 * onCreateDialog reads the fields at that moment. OK passes that same view back to the listener so
 * it can read its inputs. Cancel only closes the dialog.
 */
package com.miviria.divestory.views.dlgs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

/** A dialog with a title, a given view and OK/Cancel; OK hands the view to the listener. */
public class SimpleDlg extends DialogFragment {
    private int titleId;
    private View view;
    /**
     * May be null, in which case OK just closes the dialog.
     */
    private onOKClick okListener;

    public interface onOKClick {
        void okClick(View view);
    }

    public SimpleDlg() {
    }

    public SimpleDlg(Context context) {
    }

    public void setTitle(int titleId) {
        this.titleId = titleId;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setOnOkClick(onOKClick listener) {
        okListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener receives the very view given to setView. For example, a
                        // DatePickerView's view can be read back through its tag.
                        if (okListener != null) okListener.okClick(view);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
