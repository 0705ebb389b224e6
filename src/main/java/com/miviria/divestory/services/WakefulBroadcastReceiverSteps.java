/*
 * Forwards each broadcast to SyncStepService by retargeting the same intent at it and calling its
 * enqueueWork, which schedules the work under that service's fixed job ID.
 */
package com.miviria.divestory.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WakefulBroadcastReceiverSteps extends WakefulBroadcastReceiver {
    private static final String TAG = WakefulBroadcastReceiverSteps.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = intent.setComponent(new ComponentName(context.getPackageName(), SyncStepService.class.getName()));
        SyncStepService.enqueueWork(context, service);
    }
}
