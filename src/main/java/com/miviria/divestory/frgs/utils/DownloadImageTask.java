/*
 * Asks MwBase to download one image URL off the main thread and passes the boolean outcome to an
 * optional callback on the main thread. The constructor only stores the context and the URL.
 * doInBackground gets the preferences from MWMainActivity and returns false when they are null or
 * when any exception is raised. onPostExecute forwards the result.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.utils.prefs.MwPref;

public class DownloadImageTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private String imageUrl;

    private TaskCallback callback = null;
    public interface TaskCallback {
        public void onFinish(boolean isSuccess);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public DownloadImageTask(Context context, String url) {
        this.mContext = context;
        this.imageUrl = url;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            // The context must be an MWMainActivity. A failed cast is caught below and yields
            // false.
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwBase mwBase = new MwBase(mwPref);
                bval = mwBase.downloadImageNew(imageUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval){
        super.onPostExecute(bval);
        if(callback!=null){
            // Called on success and on failure alike, so callers always learn the outcome when a
            // callback is set.
            callback.onFinish(bval);
        }
    }
}
