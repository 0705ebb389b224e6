/*
 * Runs as a foreground service that fetches the Firebase Cloud Messaging token on each start.
 * onStartCommand first posts a low-importance notification, then asks FirebaseMessaging for the
 * token. The completion callback stores the token in the default SharedPreferences, broadcasts
 * registrationComplete within the app and stops the service. The flag sentTokenToServerNew is
 * reset to false whether or not a token came back, and listeners are notified in both cases.
 */
package com.miviria.divestory.services.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.miviria.divestory.R;

/**
 * Gets the push token in the foreground, stores it as registrationId (not yet sent to the server)
 * in the default prefs and announces registrationComplete.
 */
public class RegistrationIntentService extends Service {

    private static final String TAG = "RegIntentService";
    private static final String CHANNEL_ID = "registration";
    private static final int NOTIFICATION_ID = 3001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On API 26 and up a notification needs an existing channel; creating a channel that
            // already exists leaves it as it is.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name))
                .build());

        // getToken is asynchronous, so onStartCommand returns at once and the service stays in the
        // foreground until this listener runs.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.e(TAG, "token: " + task.getResult());
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("registrationId", task.getResult())
                        .putBoolean("sentTokenToServerNew", false)
                        .apply();
            } else {
                Log.e(TAG, "getToken failed", task.getException());
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServerNew", false).apply();
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
            stopForeground(true);
            // stopSelf(startId) stops the service only if no later start has arrived; a newer
            // start keeps it running until its own callback stops it.
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
