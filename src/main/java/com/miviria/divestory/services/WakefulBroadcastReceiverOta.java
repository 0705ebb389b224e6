/*
 * Forwards each broadcast to OtaService: the received intent is retargeted at that service class
 * and then passed to the service's enqueueWork.
 */
package com.miviria.divestory.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WakefulBroadcastReceiverOta extends WakefulBroadcastReceiver {
    private static final String TAG = WakefulBroadcastReceiverOta.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, TAG + " onReceive");
        Intent service = intent.setComponent(new ComponentName(context.getPackageName(), OtaService.class.getName()));
        OtaService.enqueueWork(context, service);
    }
}
