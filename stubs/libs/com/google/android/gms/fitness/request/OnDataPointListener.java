// Stand-in for Google Fit (no registry serves it): only the members the app calls.
package com.google.android.gms.fitness.request;

public interface OnDataPointListener {
}
