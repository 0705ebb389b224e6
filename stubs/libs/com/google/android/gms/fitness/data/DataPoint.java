// Stand-in for Google Fit (no registry serves it): only the members the app calls.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataType dataType;
    private final long startMs;
    private final long endMs;
    private final int steps;

    public DataPoint(DataType dataType, long startMs, long endMs, int steps) {
        this.dataType = dataType;
        this.startMs = startMs;
        this.endMs = endMs;
        this.steps = steps;
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMs, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Ignores field and always wraps the step count, whereas Google Fit returns the value stored
     * for that field.
     */
    public Value getValue(Field field) {
        return new Value(steps);
    }
}
