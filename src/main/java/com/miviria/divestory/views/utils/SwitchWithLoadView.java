/*
 * Shows an on or off state as text and background colour. A tap does not change the state: the
 * listener receives the state before the tap and decides whether to call setSwitchStatus. This
 * lets the owner show the new state only after its own work has succeeded.
 */
package com.miviria.divestory.views.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.miviria.divestory.R;

/**
 * An on/off switch. A tap reports the state it had before the tap; the owner sets the new state.
 */
public class SwitchWithLoadView extends AppCompatTextView {
    /**
     * Starts false, and the constructor sets the off text and colour to match.
     */
    private boolean status = false;
    private SwitchListener listener;

    public interface SwitchListener {
        void onClick(boolean origin);
    }

    public SwitchWithLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSwitchStatus(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With status false, a tap calls onClick(false). The switch stays off until the
                // owner calls setSwitchStatus(true). If no listener is set, a tap does nothing.
                if (listener != null) listener.onClick(status);
            }
        });
    }

    public void setupSwitchListener(SwitchListener listener) {
        this.listener = listener;
    }

    public void setSwitchStatus(boolean status) {
        this.status = status;
        // The text and the colour both follow the one flag, so they can't disagree with status.
        setText(status ? R.string.item_switch_on : R.string.item_switch_off);
        setBackgroundColor(ContextCompat.getColor(getContext(), status ? R.color.switch_on : R.color.switch_off));
    }
}
