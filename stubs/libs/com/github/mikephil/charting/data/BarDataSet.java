/* Stand-in for MPAndroidChart 2.2 (no registry serves it): only the members the app calls. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class BarDataSet {
    private List<BarEntry> mYVals;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mYVals = yVals;
    }

    public List<BarEntry> getYVals() {
        return mYVals;
    }

    public void setValueFormatter(ValueFormatter f) {
    }
}
