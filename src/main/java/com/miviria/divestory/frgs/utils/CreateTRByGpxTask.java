/*
 * Runs one upload of a GPX text and a file path through the record API off the main thread. The
 * success flag is then passed to the callback on the main thread, if one is set.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.utils.prefs.MwPref;

/**
 * Uploads a dive's GPX text and its raw .mwb file; the server makes a training record of it.
 */
public class CreateTRByGpxTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private String gpxContent;
    private String binPath;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public CreateTRByGpxTask(Context context, String gpxContent, String binPath) {
        this.mContext = context;
        this.gpxContent = gpxContent;
        this.binPath = binPath;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // Stays false when there are no preferences or when the call throws.
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            // With null preferences the upload is skipped and the task reports false.
            if (mwPref != null) {
                bval = new MwRecord(mwPref).createTrainingRecordByGPXNew2(gpxContent, binPath).isOK();
            }
        } catch (Exception e) {
            // Any failure, including a context that is not the main activity, is printed and
            // leaves the result false.
            e.printStackTrace();
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval) {
        super.onPostExecute(bval);
        // With no callback set, the result is dropped.
        if (callback != null) {
            callback.onFinish(bval);
        }
    }
}
