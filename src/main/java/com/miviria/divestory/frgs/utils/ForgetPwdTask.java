/*
 * Sends a forgotten-password request for one mail address through MwUser in the background and
 * tells an optional callback whether the server answered OK. A wrong Context type, null
 * preferences or any thrown exception all report false.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.utils.prefs.MwPref;

public class ForgetPwdTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private String mail;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public ForgetPwdTask(Context context, String mail) {
        this.mContext = context;
        this.mail = mail;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwUser mwUser = new MwUser(mwPref);
                // The address is passed as given; its format and emptiness are not checked here.
                bval = mwUser.forgetPwd(mail).isOK();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval){
        super.onPostExecute(bval);
        if(callback!=null){
            // Invoked whenever a callback is set, for success and failure alike.
            callback.onFinish(bval);
        }
    }
}
