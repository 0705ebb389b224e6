/*
 * Sends the given profile and photo file to the server in one MwUser.updateUserData call off the
 * main thread and reports success to an optional callback on the main thread. The photo is passed
 * on unchanged, and updateUserData decides what a null photo means. The result is false when the
 * preferences are missing, when the reply is not OK, or when the call throws.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.utils.prefs.MwPref;

/** Saves the profile (name, unit, country, city) and, when given, a new photo. */
public class UrUpdateDataTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = UrUpdateDataTask.class.getSimpleName();

    private Context mContext;
    private UserProfile profile;
    private File photo;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean success);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public UrUpdateDataTask(Context context, UserProfile profile, File photo) {
        this.mContext = context;
        this.profile = profile;
        this.photo = photo;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                bval = new MwUser(mwPref).updateUserData(profile, photo).isOK();
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean result){
        super.onPostExecute(result);
        if(callback!=null){
            callback.onFinish(result);
        }
    }
}
