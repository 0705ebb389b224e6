// Stand-in for Google Fit (no registry serves it): only the members the app calls.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;

import java.util.ArrayList;
import java.util.List;

public final class DataReadResponse {

    private final List<Bucket> buckets = new ArrayList<>();

    public List<Bucket> getBuckets() {
        return buckets;
    }
}
