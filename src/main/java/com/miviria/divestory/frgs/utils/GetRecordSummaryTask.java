/*
 * Requests a user's record summary through MwRecord on a background thread. It keeps the summary
 * only if it lists at least one year, and passes it, or null, to an optional callback on the main
 * thread.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.datas.RecordSummaryNew;
import com.miviria.divestory.utils.prefs.MwPref;

/**
 * Loads a user's record count by year and month. The callback gets null when the load fails or
 * the user has no records.
 */
public class GetRecordSummaryTask extends AsyncTask<Void, Void, RecordSummaryNew> {
    private static final String TAG = GetRecordSummaryTask.class.getSimpleName();

    private Context mContext;
    private String uid;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(RecordSummaryNew recordSummaryNew);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetRecordSummaryTask(Context context, String uid) {
        this.mContext = context;
        this.uid = uid;
    }

    @Override
    protected RecordSummaryNew doInBackground(Void... param) {
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            // The context must be an MWMainActivity. Otherwise the cast throws, the error is
            // logged under TAG, and the callback gets null.
            MwBase.RetVal ret = new MwRecord(mwPref).getRecordSummary(uid);
            if (ret.isOK()) {
                RecordSummaryNew summary = RecordSummaryNew.newInstance(ret.ret_str);
                // A summary with an empty year list is discarded, so a user with no records yields
                // the same null as a network or parse failure. A null year list throws and is
                // logged like any other failure.
                if (summary.getSummaryYears().size() > 0) return summary;
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(RecordSummaryNew result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onFinish(result);
        }
    }
}
