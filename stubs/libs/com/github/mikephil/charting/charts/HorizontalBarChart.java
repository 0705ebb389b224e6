/* Stand-in for MPAndroidChart 2.2 (no registry serves it): only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

/** Draws one horizontal bar per entry, as long as its share of the largest value. */
public class HorizontalBarChart extends Chart<BarData> {
    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float max = 0;
        for (BarEntry e : mData.getDataSet().getYVals()) max = Math.max(max, e.getVal());
        int rows = Math.max(mData.getXVals().size(), 1);
        float rowHeight = getHeight() / (float) rows;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.rgb(251, 140, 0));
        for (BarEntry e : mData.getDataSet().getYVals()) {
            float top = e.getXIndex() * rowHeight;
            float length = max > 0 ? getWidth() * e.getVal() / max : 0;
            canvas.drawRect(0, top + rowHeight * 0.2f, length, top + rowHeight * 0.8f, mPaint);
        }
    }
}
