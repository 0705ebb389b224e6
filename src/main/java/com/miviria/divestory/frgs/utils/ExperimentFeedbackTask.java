/*
 * Sends the experiment feedback request through MwUser off the main thread and reports whether the
 * server answered OK. The constructor stores only the context. doInBackground builds MwUser from
 * the MWMainActivity preferences, and onPostExecute forwards the flag to the optional callback on
 * the main thread.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.utils.prefs.MwPref;

public class ExperimentFeedbackTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = ExperimentFeedbackTask.class.getSimpleName();
    private static final Boolean DEBUG = Boolean.TRUE;

    private Context mContext;

    private TaskCallback callback = null;
    public interface TaskCallback {
        public void onFinish(boolean isSuccess);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public ExperimentFeedbackTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwUser mwUser = new MwUser(mwPref);
                // isOK on the returned value decides the result. An exception from the cast or
                // from the call leaves it false.
                bval = mwUser.experimentFeedback().isOK();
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
            // Invoked with false too, whenever the preferences are null or anything threw.
            callback.onFinish(bval);
        }
    }
}
