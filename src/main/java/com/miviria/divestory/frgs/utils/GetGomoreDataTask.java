/*
 * Requests a record's training effect data through MwRecord off the main thread. It passes a
 * success flag and the parsed GomoreData to an optional callback on the main thread. The parsed
 * object is kept in a field between the two steps.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.datas.GomoreData;
import com.miviria.divestory.utils.prefs.MwPref;

/** Loads the training effect scores of a record. */
public class GetGomoreDataTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = GetGomoreDataTask.class.getSimpleName();

    private Context mContext;
    private String rid;
    private GomoreData gomoreData;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean result, GomoreData gomoreData);
    }

    public void setupTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetGomoreDataTask(Context context, String rid) {
        this.mContext = context;
        this.rid = rid;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        try {
            // Any exception from here on is logged under TAG and turns into false. That includes a
            // ClassCastException when the context is not an MWMainActivity.
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            MwBase.RetVal ret = new MwRecord(mwPref).getGomoreData(rid);
            if (ret.isOK()) {
                // gomoreData is set only on this path, so a false result comes with a null object.
                gomoreData = GomoreData.newInstance(ret.ret_str);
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
            callback.onFinish(result, gomoreData);
        }
    }
}
