/*
 * Uploads the file at filePath under the given name through MwRace on a background thread. It
 * reports the server's OK status to an optional callback on the main thread.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwRace;
import com.miviria.divestory.utils.prefs.MwPref;

/** Uploads a GPX file as a named track. */
public class PutHikingTrackTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private String filePath;
    private String name;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess);
    }

    public void setupTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public PutHikingTrackTask(Context context, String filePath, String name) {
        this.mContext = context;
        this.filePath = filePath;
        this.name = name;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if (mwPref != null) {
                // A missing MwPref, a failed upload or any exception ends with false. That
                // includes a ClassCastException when the context is not an MWMainActivity.
                bval = new MwRace(mwPref).putHikingTrack(filePath, name).isOK();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval) {
        super.onPostExecute(bval);
        if (callback != null) {
            callback.onFinish(bval);
        }
    }
}
