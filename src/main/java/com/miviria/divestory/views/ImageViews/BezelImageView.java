package com.miviria.divestory.views.ImageViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The round-framed picture view of profile photos; drawn as a plain ImageView. */
public class BezelImageView extends ImageView {
    public BezelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
