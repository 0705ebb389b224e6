/*
 * Fetches the whole country list in the background and gives the raw reply text, or null on any
 * failure, to an optional callback on the main thread; get() returns the same value. Null covers
 * missing preferences, a reply that is not OK and any exception, so the callback has to check for
 * it before parsing.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.utils.prefs.MwPref;

/** Loads the country list; the callback and get() give the raw reply for CountryMgr (null on failure). */
public class UrLoadCountryTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = UrLoadCountryTask.class.getSimpleName();

    private Context mContext;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(String response);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public UrLoadCountryTask(Context context) {
        this.mContext = context;

    }

    @Override
    protected String doInBackground(Void... param) {
        String reply = null;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwBase.RetVal ret = new MwUser(mwPref).getCountryList();
                // Only an OK reply is kept; otherwise reply stays null.
                if(ret.isOK()) reply = ret.ret_str;
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        return reply;
    }

    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        if(callback!=null){
            callback.onFinish(result);
        }
    }
}
