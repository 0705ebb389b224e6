package com.miviria.divestory.services.stats;

/**
 * A simple container which keeps track of the extremities (maximum and minimum) of the
 * measurements pushed via update().
 */
public class ExtremityMonitor {

    private double max;
    private double min;

    public ExtremityMonitor() {
        reset();
    }

    /**
     * Returns true when data becomes a new minimum or maximum. After reset() the first value sets
     * both, since it beats either infinity. NaN compares false both ways, so it never changes
     * anything.
     */
    public boolean update( double data ) {
        boolean changed = false;
        if( data < min ) {
            min = data;
            changed = true;
        }
        if( data > max ) {
            max = data;
            changed = true;
        }
        return changed;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    /** 
	 * Resets the internal state of the object in a way so that the next update sets the
     * extremities.
     */
    public void reset() {
        // Until the first update, getMin() returns +Infinity and getMax() returns -Infinity, so
        // min > max marks the empty state.
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
    }

    /**
     * Sets the internal state of the object.
     */
    public void set( double min, double max ) {
        // Nothing checks that min <= max.
        this.min = min;
        this.max = max;
    }
}
