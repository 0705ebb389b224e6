/*
 * Requests one user's records for a given year and month through MwRecord on a background thread.
 * It hands the outcome and the list to an optional callback on the main thread. If the context is
 * not an MWMainActivity, the cast fails and the task reports false.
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

/** Loads a user's records of one month (searchTrainingRecordWithDate, locate_type 7). */
public class GetMonthRecordsTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = GetMonthRecordsTask.class.getSimpleName();
    /**
     * Sent as the request's limit. The task makes a single request and does no paging.
     */
    private static final int LIMIT = 100;

    private Context mContext;
    private String queryUid;
    private int year;
    private int month;
    /**
     * Starts empty, so on failure the callback gets an empty list rather than null. On success it
     * is replaced by the parsed list.
     */
    private ArrayList<TrainingRecord> records = new ArrayList<>();

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean result, ArrayList<TrainingRecord> records);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetMonthRecordsTask(Context context, String queryUid, int year, int month) {
        this.mContext = context;
        this.queryUid = queryUid;
        this.year = year;
        this.month = month;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            MwBase.RetVal ret = new MwRecord(mwPref).queryTrainingRecordByMonth(0, queryUid, LIMIT, year, month);
            if (ret.isOK()) {
                records = TrainingRecord.getInstances(ret.ret_str);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onFinish(result, records);
        }
    }
}
