/*
 * A TextView subclass whose only constructor passes the context and XML attributes through, so
 * layouts can inflate it.
 */
package com.miviria.divestory.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The app's text view. */
public class MwTextView extends TextView {
    public MwTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
