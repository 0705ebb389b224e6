/*
 * Shows one or two NumberPicker wheels side by side, each listing an array of texts.
 * setupPickerSource must be called before the dialog is created, because onCreateDialog reads the
 * arrays and start positions. Confirm reports each wheel's chosen index to the listener, and
 * cancel reports nothing.
 */
package com.miviria.divestory.frgs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.miviria.divestory.R;

/** One or two columns of texts to pick from; OK hands the picked positions on. */
public class DialogFragmentTextPickers extends DialogFragment {

    /**
     * col1 must be non-null. A null col2 means a single wheel.
     */
    private String[] col1, col2;
    /**
     * These are the start indices, which should lie within their column's array.
     */
    private int pos1, pos2;
    private TextPickersListener textPickersListener;

    public interface TextPickersListener {
        void onConfirm(int pos1, int pos2);
    }

    public void setupPickerSource(String[] col1, String[] col2, int pos1, int pos2) {
        this.col1 = col1;
        this.col2 = col2;
        this.pos1 = pos1;
        this.pos2 = pos2;
    }

    public void setTextPickersListener(TextPickersListener textPickersListener) {
        this.textPickersListener = textPickersListener;
    }

    /**
     * The wheel's values are the indices 0 to length-1, and each value is shown as the text at
     * that index. With three texts the range is 0..2, and a value of 1 shows texts[1].
     */
    private NumberPicker picker(String[] texts, int pos) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        // For an empty array, max(0, -1) gives 0, so the range stays valid with the single value
        // 0.
        picker.setMaxValue(Math.max(0, texts.length - 1));
        // An empty array is never passed as the labels, so an empty column shows the bare number
        // 0.
        if (texts.length > 0) picker.setDisplayedValues(texts);
        picker.setValue(pos);
        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        final NumberPicker picker1 = picker(col1, pos1);
        // The second wheel is built and added only when a second column was supplied.
        final NumberPicker picker2 = col2 != null ? picker(col2, pos2) : null;
        layout.addView(picker1);
        if (picker2 != null) layout.addView(picker2);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    // When there is no listener, Confirm just closes the dialog. With a single
                    // column the second index is reported as 0.
                    if (textPickersListener != null)
                        textPickersListener.onConfirm(picker1.getValue(), picker2 != null ? picker2.getValue() : 0);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
