/*
 * Fetches the signed-in user's profile through MwUser on a background thread and parses it into a
 * UserProfile kept in MwPref. It reports success to an optional callback on the main thread.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONObject;

/** Loads the signed-in user's profile ({"profile":{...}}) and keeps it in MwPref. */
public class GetUserInfoTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = GetUserInfoTask.class.getSimpleName();

    private Context mContext;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess);
    }

    public void setupTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetUserInfoTask(Context context) {
        this.mContext = context;

    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            // A null MwPref skips the request and yields false.
            if(mwPref!=null) {
                MwBase.RetVal ret = new MwUser(mwPref).getUserInfo();
                if(ret.isOK()) {
                    // Parsing finishes before setUserProfile runs. A malformed reply or a missing
                    // profile key throws, is logged under TAG, and leaves the stored profile
                    // untouched with false returned.
                    mwPref.setUserProfile(UserProfile.newInstance(new JSONObject(ret.ret_str).getJSONObject("profile")));
                    bval = true;
                }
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
