/*
 * Deletes one record on the server in the background. On success it asks the activity to switch to
 * the dive log list before calling the callback, so the callback runs after that switch was
 * requested. The callback is fixed in the constructor and may be null.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.utils.prefs.MwPref;

/** Deletes a record from its page; once deleted, the dive logs are shown again. */
public class TrDelRecordTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = TrDelRecordTask.class.getSimpleName();

    private Context mContext;
    private TrainingRecord tr;

    private TaskCallback callback;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess);
    }

    public TrDelRecordTask(Context context, TrainingRecord tr, TaskCallback callback) {
        this.mContext = context;
        this.tr = tr;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            // Any exception, including a context that is not an MWMainActivity, is logged and
            // reported as false.
            return new MwRecord(mwPref).deleteTrainingRecord(tr._id).isOK();
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Only a success leaves the current screen; on failure only the callback learns of it.
        if (result) {
            ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.DIVE_LOGS, false, true, null);
        }
        if (callback != null) {
            callback.onFinish(result);
        }
    }
}
