/* Stand-in for MPAndroidChart 2.2 (no registry serves it): only the members the app calls. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {
    private List<String> mXVals;
    private BarDataSet mDataSet;

    public BarData(List<String> xVals, BarDataSet dataSet) {
        mXVals = xVals;
        mDataSet = dataSet;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public BarDataSet getDataSet() {
        return mDataSet;
    }

    public void setValueTextSize(float size) {
    }
}
