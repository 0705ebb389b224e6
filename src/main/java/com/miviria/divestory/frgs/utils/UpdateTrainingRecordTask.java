/*
 * Sends an edited record to the server in the background through MwRecord.updateTrainingRecord and
 * tells an optional callback on the main thread whether the reply was OK. The record is read on
 * the worker thread, so the caller should not change it while the task runs.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.utils.prefs.MwPref;

/**
 * Saves an edited dive record. Its time and distance stay as uploaded (locked); the dive fields
 * (weather, current, wave, weight, visibility, cylinder, pressures) are sent.
 */
public class UpdateTrainingRecordTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = UpdateTrainingRecordTask.class.getSimpleName();

    private Context mContext;
    private TrainingRecord tr;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public UpdateTrainingRecordTask(Context context, TrainingRecord tr) {
        this.mContext = context;
        this.tr = tr;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            // The two boolean flags are always true for this task; any exception, including a
            // wrong context type, goes to the catch and gives false.
            return new MwRecord(mwPref).updateTrainingRecord(tr, true, true).isOK();
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onFinish(result);
        }
    }
}
