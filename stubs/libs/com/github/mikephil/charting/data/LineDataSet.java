/* Stand-in for MPAndroidChart 2.2 (no registry serves it): only the members the app calls. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private List<Entry> mYVals;
    private float mLineWidth = 1f;

    /**
     * The label is dropped here; MPAndroidChart keeps it as the set's label.
     */
    public LineDataSet(List<Entry> yVals, String label) {
        mYVals = yVals;
    }

    public List<Entry> getYVals() {
        return mYVals;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setValueTextSize(float size) {
    }

    public void setValueFormatter(ValueFormatter f) {
    }
}
