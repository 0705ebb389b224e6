/* Stand-in for MPAndroidChart 2.2 (no registry serves it): only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Draws each data set as a line, x by entry index, y scaled to the values' range. */
public class LineChart extends Chart<LineData> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        // min starts at the axis minimum, but data below it still lowers min here, whereas
        // MPAndroidChart keeps a set axis minimum as the fixed bottom.
        float min = mAxisLeft.getAxisMinValue(), max = min;
        for (ILineDataSet set : mData.getDataSets()) {
            for (Entry e : ((LineDataSet) set).getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        float pad = dp(8), w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
        int n = Math.max(mData.getXVals().size() - 1, 1);
        float range = max > min ? max - min : 1;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(30, 136, 229));
        for (ILineDataSet set : mData.getDataSets()) {
            LineDataSet lineSet = (LineDataSet) set;
            mPaint.setStrokeWidth(dp(lineSet.getLineWidth()));
            Path path = new Path();
            for (Entry e : lineSet.getYVals()) {
                float x = pad + w * e.getXIndex() / n;
                float part = (e.getVal() - min) / range;
                float y = pad + (mAxisLeft.isInverted() ? part : 1 - part) * h;
                if (path.isEmpty()) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, mPaint);
        }
    }
}
