/*
 * Sends the push registration id to the server once in the background and stores the outcome as a
 * boolean under the default shared-preferences key sentTokenToServerNew. onPostExecute writes the
 * flag whether or not the call worked, so a failure writes false over any earlier true.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwFriend;
import com.miviria.divestory.utils.prefs.MwPref;

/** Sends the push registration id to the server and records in the default prefs that it was sent. */
public class SyncRegistrationIdTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SyncRegistrationIdTask";

    private Context mContext;
    private String registrationId;

    public SyncRegistrationIdTask(Context context, String registrationId) {
        this.mContext = context;
        this.registrationId = registrationId;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // Stays false when the preferences are missing or the call throws, and that false is what
        // gets stored.
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if (mwPref != null) {
                bval = new MwFriend(mwPref).syncRegistrationId(registrationId).isOK();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval) {
        super.onPostExecute(bval);
        Log.e(TAG, "syncRegistrationId: " + bval);
        // apply() writes to memory at once and to disk asynchronously, so the value may not be on
        // disk yet when this returns.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("sentTokenToServerNew", bval).apply();
    }
}
