/*
 * Forwards a broadcast to SyncEpoService by retargeting the incoming intent at that service class
 * and passing it to the service's enqueueWork, at most once per receiver instance.
 */
package com.miviria.divestory.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WakefulBroadcastReceiverEpo extends WakefulBroadcastReceiver {
    private static final String TAG = WakefulBroadcastReceiverEpo.class.getSimpleName();
    /**
     * Set by the first broadcast; later broadcasts to this same instance return before enqueuing.
     */
    private boolean running = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive");

        if(running) {
            Log.e(TAG, "epo running");
            return;
        } else {
            running = true;
        }

        Log.e(TAG, "enqueueWork");
        Intent service = intent.setComponent(new ComponentName(context.getPackageName(), SyncEpoService.class.getName()));
        SyncEpoService.enqueueWork(context, service);
    }
}
