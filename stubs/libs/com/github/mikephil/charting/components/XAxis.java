/* Stand-in for MPAndroidChart 2.2 (no registry serves it): only the members the app calls. */
package com.github.mikephil.charting.components;

public class XAxis {
    private boolean drawGridLines = true;
    private int labelsToSkip;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setLabelsToSkip(int count) {
        labelsToSkip = count;
    }
}
