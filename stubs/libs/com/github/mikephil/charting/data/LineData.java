/* Stand-in for MPAndroidChart 2.2 (no registry serves it): only the members the app calls. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private List<String> mXVals;
    private List<ILineDataSet> mDataSets;

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }
}
