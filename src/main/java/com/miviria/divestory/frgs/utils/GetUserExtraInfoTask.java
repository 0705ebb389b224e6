/*
 * Fetches the signed-in user's extra info through MwUser on a background thread and stores the raw
 * reply in MwPref. It reports success to an optional callback on the main thread.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.utils.prefs.MwPref;

/** Loads the user extra info (e.g. {"user_extra":{"log_cnt":N}}) and keeps it in MwPref. */
public class GetUserExtraInfoTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = GetUserExtraInfoTask.class.getSimpleName();

    private Context mContext;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuc);
    }

    public void setupTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetUserExtraInfoTask(Context context) {
        this.mContext = context;

    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            // Without an MwPref nothing is requested and the result is false.
            if(mwPref!=null) {
                MwBase.RetVal ret = new MwUser(mwPref).getUserExtraInfo();
                if(ret.isOK()) {
                    // The reply is stored as a raw string and not parsed here. Any body the server
                    // marks OK counts as success, even if it is not valid JSON.
                    mwPref.setUserExtraInfoStr(ret.ret_str);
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
