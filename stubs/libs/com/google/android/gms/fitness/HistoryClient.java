// Stand-in for Google Fit (no registry serves it): only the members the app calls.
// Nothing records steps here, so each bucket of the range holds one empty data set.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Bucket;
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
        for (long t = request.getStartTime(TimeUnit.MILLISECONDS); t < request.getEndTime(TimeUnit.MILLISECONDS); t += step) {
            Bucket bucket = new Bucket();
            bucket.getDataSets().add(new DataSet(request.getAggregateType()));
            response.getBuckets().add(bucket);
        }
        return Tasks.forResult(response);
    }
}
