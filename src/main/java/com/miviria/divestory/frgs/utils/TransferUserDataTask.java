/*
 * Asks the server, off the main thread, to transfer the user data identified by dataId and reports
 * success to an optional callback on the main thread. The result is false when the preferences are
 * missing, when the reply is not OK, or when anything throws, including a context that is not an
 * MWMainActivity.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.utils.prefs.MwPref;

/** Asks the server to sync the data kept under another data id into this account. */
public class TransferUserDataTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = TransferUserDataTask.class.getSimpleName();

    private Context mContext;
    private String dataId;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean success);
    }

    /**
     * Must be set before the task finishes for the outcome to reach the caller; without a callback
     * the result is dropped.
     */
    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public TransferUserDataTask(Context context, String dataId) {
        this.mContext = context;
        this.dataId = dataId;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                bval = new MwUser(mwPref).transferUserData(dataId).isOK();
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
