/*
 * Asks the record API to delete one record on a background thread, then passes whether it
 * succeeded to the callback on the main thread.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.utils.prefs.MwPref;

/** Deletes a record by its id. */
public class DeleteRecordTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = DeleteRecordTask.class.getSimpleName();

    private Context mContext;
    private String rid;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public DeleteRecordTask(Context context, String rid) {
        this.mContext = context;
        this.rid = rid;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            // The result is the reply's OK flag; the context must be the main activity for the
            // cast to succeed.
            return new MwRecord(mwPref).deleteTrainingRecord(rid).isOK();
        } catch (Exception e) {
            // Any exception, including a failed cast, is logged and the task yields false.
            Log.e(TAG, "doInBackground>> " + e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // With no callback set, the outcome is dropped.
        if (callback != null) {
            callback.onFinish(result);
        }
    }
}
