package com.miviria.divestory.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The legend under the training effect charts. */
public class ChartDescriptionView extends TextView {
    public ChartDescriptionView(Context context, AttributeSet attrs, String text) {
        super(context, attrs);
        setText(text);
    }
}
