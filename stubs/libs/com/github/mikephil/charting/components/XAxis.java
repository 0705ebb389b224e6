/* Stand-in for MPAndroidChart 2.2 (no registry serves it): only the members the app calls. */
package com.github.mikephil.charting.components;

public class XAxis {
    public void setDrawGridLines(boolean enabled) {
    }

    public void setLabelsToSkip(int count) {
    }
}
