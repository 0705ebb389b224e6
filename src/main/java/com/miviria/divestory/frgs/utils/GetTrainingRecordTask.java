/*
 * Fetches one training record by id. doInBackground hands the work to the static load, which is
 * package-private and so can also be called directly off the main thread within this package. The
 * main-thread step passes the success flag and the record to an optional callback.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.utils.prefs.MwPref;

import java.util.ArrayList;

/** Loads one record by its id. */
public class GetTrainingRecordTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = GetTrainingRecordTask.class.getSimpleName();

    private Context mContext;
    private String rid;
    private TrainingRecord record;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean result, TrainingRecord rec);
    }

    public void setupTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetTrainingRecordTask(Context context, String rid) {
        this.mContext = context;
        this.rid = rid;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // The cast and getPref run outside load's try. A context that is not an MWMainActivity
        // therefore throws out of the background step rather than reporting false.
        record = load(((MWMainActivity) mContext).getPref(), rid);
        return record != null;
    }

    /** The record with this id from getTrainingRecord.php, or null. */
    static TrainingRecord load(MwPref mwPref, String rid) {
        try {
            MwBase.RetVal ret = new MwRecord(mwPref).getTrainingRecord(rid);
            if (ret.isOK()) {
                ArrayList<TrainingRecord> list = TrainingRecord.getInstances(ret.ret_str);
                // Only the first record of the parsed list is returned. An empty list gives null,
                // just as a failed request does.
                if (list.size() > 0) return list.get(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "load>> " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onFinish(result, record);
        }
    }
}
