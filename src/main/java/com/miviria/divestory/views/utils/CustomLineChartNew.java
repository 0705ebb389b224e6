package com.miviria.divestory.views.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-line profile chart (altitude, dive depth). A positive direction draws the values growing
 * downward from axisMin at the top, as a dive's depth; otherwise they grow upward.
 */
public class CustomLineChartNew extends LineChart {
    public CustomLineChartNew(Context context, AttributeSet attrs, String description, List<String> xVals,
                              ArrayList<Entry> yVals, int lineWidth, float direction, float axisMin) {
        super(context, attrs);
        LineDataSet dataSet = new LineDataSet(yVals, description);
        dataSet.setLineWidth(lineWidth);
        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        setDescription(description);
        setTouchEnabled(false);
        getLegend().setEnabled(false);
        getAxisLeft().setInverted(direction > 0);
        getAxisLeft().setAxisMinValue(axisMin);
        setData(new LineData(xVals, dataSets));
    }
}
