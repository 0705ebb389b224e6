/*
 * Draws one score as a vertical bar at a fixed size of 80 by 120 dp. The bar's height is the
 * value's share of 6.0, and the value and key are written below it. Key and value are fixed at
 * construction, so a new score needs a new view.
 */
package com.miviria.divestory.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** One training effect score (0.0 to 5.9) as a bar with its key and value. */
public class MyHighChart extends View {
    /**
     * Values at or above 6.0 draw a full-height bar.
     */
    private static final double MAX_SCORE = 6.0;

    private final String key;
    private final double value;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyHighChart(Context context, AttributeSet attrs, String key, double value) {
        super(context, attrs);
        this.key = key;
        this.value = value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The measure specs are ignored, so the view is always 80 by 120 dp whatever space the
        // parent offers. At density 2 that is 160 by 240 px.
        setMeasuredDimension((int) (80 * density), (int) (120 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float textSize = 12 * density;
        // Two text lines of space are kept below the bar. At density 1 the text size is 12 and the
        // height is 120, so the bar ends at 96.
        float barBottom = getHeight() - 2 * textSize;
        // The bar's top is scaled from the top edge. With a value of 3.0, barTop is 96 × (1 − 3/6)
        // = 48, so the bar fills half of the 96 px. A value of 7 is capped to 6 and gives 0, a bar
        // of full height.
        float barTop = (float) (barBottom * (1 - Math.min(value, MAX_SCORE) / MAX_SCORE));
        paint.setColor(Color.rgb(67, 160, 71));
        canvas.drawRect(getWidth() * 0.3f, barTop, getWidth() * 0.7f, barBottom, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        // The value is written with one decimal under the bar. For example, 2.45 is written as
        // "2.5" or "2.4" depending on float rounding.
        canvas.drawText(String.format("%.1f", value), getWidth() * 0.3f, barBottom + textSize, paint);
        // The "training_effect_" prefix is dropped from the key, so "training_effect_x" is
        // labelled "x".
        canvas.drawText(key.replace("training_effect_", ""), 0, getHeight() - textSize * 0.2f, paint);
    }
}
