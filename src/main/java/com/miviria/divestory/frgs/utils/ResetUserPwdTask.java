/*
 * Sends a new password through MwUser on a background thread and passes the server's OK status to
 * an optional callback on the main thread.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.utils.prefs.MwPref;

/** Sets a new password for the signed-in user; the callback gets true when the server took it. */
public class ResetUserPwdTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = ResetUserPwdTask.class.getSimpleName();

    private Context mContext;
    private String password;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean result);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public ResetUserPwdTask(Context context, String password) {
        this.mContext = context;
        this.password = password;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // Stays false for a missing MwPref or an exception, which is logged under TAG.
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                // Only the request is made; the new password is not written into MwPref here.
                // LoginTask, by contrast, stores the password through setLogin at sign-in.
                bval = new MwUser(mwPref).resetUserPwd(password).isOK();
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
