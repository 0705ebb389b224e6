/*
 * Sends a like toggle for one record in the background and gives the callback both the call's
 * success and the resulting like state. doInBackground stores the state in the isLiked field, and
 * onPostExecute reads it afterwards on the main thread. AsyncTask makes the field's new value
 * visible between the two steps.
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

import org.json.JSONObject;

/** Toggles the user's like of a record; the callback gets whether it is liked now. */
public class SetRecordLikeTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = SetRecordLikeTask.class.getSimpleName();

    private Context mContext;
    private TrainingRecord tr;
    /**
     * Defaults to false and only changes on a parsed reply, so the callback's second argument is
     * only meaningful when the first is true.
     */
    private boolean isLiked;

    private LikeRecordCallback callback = null;

    public interface LikeRecordCallback {
        public void onFinish(boolean isSuccess, boolean isLiked);
    }

    public void setLikeRecordCallback(LikeRecordCallback callback) {
        this.callback = callback;
    }

    public SetRecordLikeTask(Context context, TrainingRecord tr) {
        this.mContext = context;
        this.tr = tr;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            MwBase.RetVal ret = new MwRecord(mwPref).setRecordLike(tr._id);
            if (ret.isOK()) {
                // A reply that is not JSON or lacks is_liked throws here, so the task reports
                // failure even though the server answered OK.
                isLiked = new JSONObject(ret.ret_str).getBoolean("is_liked");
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
            callback.onFinish(result, isLiked);
        }
    }
}
