// Stand-in for Google Fit (no registry serves it): only the members the app calls.
// Each bucket of the range holds one data set: a data point with the steps RecordingClient recorded
// in the bucket's time range, or none when it recorded none.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

public class HistoryClient {

    public Task<DataReadResponse> readData(DataReadRequest request) {
        DataReadResponse response = new DataReadResponse();
        long step = Math.max(1, request.getBucketDuration(TimeUnit.MILLISECONDS));
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        for (long t = request.getStartTime(TimeUnit.MILLISECONDS); t < end; t += step) {
            DataSet dataSet = new DataSet(request.getAggregateType());
            long steps = RecordingClient.steps(t, t + step);
            if (steps > 0)
                dataSet.getDataPoints().add(new DataPoint(request.getAggregateType(), t, Math.min(t + step, end), (int) steps));
            Bucket bucket = new Bucket();
            bucket.getDataSets().add(dataSet);
            response.getBuckets().add(bucket);
        }
        return Tasks.forResult(response);
    }
}
