// Stand-in for Google Fit (no registry serves it): only the members the app calls.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    private DataType aggregateType;
    private long startMs;
    private long endMs;
    private long bucketMs;

    public DataType getAggregateType() {
        return aggregateType;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMs, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMs, TimeUnit.MILLISECONDS);
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMs, TimeUnit.MILLISECONDS);
    }

    public static class Builder {
        private final DataReadRequest request = new DataReadRequest();

        /**
         * Drops inputType, which Google Fit keeps.
         */
        public Builder aggregate(DataType inputType, DataType outputType) {
            request.aggregateType = outputType;
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            request.startMs = unit.toMillis(start);
            request.endMs = unit.toMillis(end);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            request.bucketMs = unit.toMillis(duration);
            return this;
        }

        /**
         * Returns the builder's own instance unchecked, whereas Google Fit's build validates the
         * time range.
         */
        public DataReadRequest build() {
            return request;
        }
    }
}
