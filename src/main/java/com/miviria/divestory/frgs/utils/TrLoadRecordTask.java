/*
 * Fetches one record by id through GetTrainingRecordTask.load off the main thread and, when a
 * record comes back, opens the record edit fragment with it. A null result leaves the screen
 * unchanged and gives the user no notice.
 */
package com.miviria.divestory.frgs.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.datas.TrainingRecord;

/** Loads a record fresh from the server and opens it in the record editor. */
public class TrLoadRecordTask extends AsyncTask<Void, Void, TrainingRecord> {
    private Activity mActivity;
    private String rid;

    public TrLoadRecordTask(Activity activity, String rid) {
        this.mActivity = activity;
        this.rid = rid;
    }

    @Override
    protected TrainingRecord doInBackground(Void... param) {
        return GetTrainingRecordTask.load(((MWMainActivity) mActivity).getPref(), rid);
    }

    @Override
    protected void onPostExecute(TrainingRecord tr) {
        super.onPostExecute(tr);
        if (tr != null) {
            ((MWMainActivity) mActivity).replaceFragment(FragUtils.FragID.DIVE_RECORD_EDIT, true, true, tr);
        }
    }
}
