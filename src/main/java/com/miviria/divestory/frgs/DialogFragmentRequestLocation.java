/*
 * Builds a plain alert dialog and hands the user's choice to a LocationListener: the positive
 * button calls turnOn and the negative button calls cancel. setupLocationListener has to be called
 * before either button is pressed, because both click handlers call the listener directly.
 */
package com.miviria.divestory.frgs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.miviria.divestory.R;

/** Asks the user to turn on location for the watch scan. */
public class DialogFragmentRequestLocation extends DialogFragment
{
    /**
     * Receives the button choice. It is set only through setupLocationListener and is read only in
     * the two click handlers.
     */
    private LocationListener locationListener;

    public interface LocationListener
    {
        void turnOn();

        void cancel();
    }

    public void setupLocationListener(LocationListener listener)
    {
        locationListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Each handler runs on the main thread when its button is tapped, and the dialog then
        // closes.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.item_request_location)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        locationListener.turnOn();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        locationListener.cancel();
                    }
                })
                .create();
    }
}
