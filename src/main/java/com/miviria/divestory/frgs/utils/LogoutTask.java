/*
 * Asks the server through MwUser to end the session on a background thread. It logs out of the
 * Facebook SDK only when that request succeeds, then passes the outcome to an optional callback on
 * the main thread.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.utils.prefs.MwPref;

import com.facebook.login.LoginManager;

/** Ends the signed-in session on the server and at Facebook; the callback gets true when the server ended it. */
public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = LogoutTask.class.getSimpleName();

    private Context mContext;

    private TaskCallback callback = null;

    public interface TaskCallback {
        /**
         * The Boolean passed here is never null, because doInBackground starts from false and
         * returns that variable on every path.
         */
        public void onFinish(Boolean isSuccess);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public LogoutTask(Context context) {
        this.mContext = context;

    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                // MwPref is only read here; this task changes no stored login data.
                bval = new MwUser(mwPref).logout().isOK();
                if(bval) {
                    LoginManager.getInstance().logOut();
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
