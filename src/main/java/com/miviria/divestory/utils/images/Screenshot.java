package com.miviria.divestory.utils.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Draws the activity's whole window into a bitmap. */
public class Screenshot {

    private final Activity activity;

    public Screenshot(Activity activity) {
        this.activity = activity;
    }

    /** null when the window has not been laid out yet. */
    public Bitmap snap() {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
