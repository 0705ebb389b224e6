/*
 * Runs one firmware-version request off the main thread and passes the parsed reply to an optional
 * callback on the main thread. The context must be an MWMainActivity, whose MwPref feeds MwUser.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONObject;

/**
 * Asks the server for the latest firmware of a watch bundle: file_name and description. A failed
 * request hands on an empty object.
 */
public class GetDownloadFwVersionTask extends AsyncTask<Void, Void, JSONObject> {

    private Context mContext;
    private String bundle;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(JSONObject jsonObject);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetDownloadFwVersionTask(Context context, String bundle) {
        this.mContext = context;
        this.bundle = bundle;
    }

    @Override
    protected JSONObject doInBackground(Void... param) {
        // Starts as an empty object and is replaced only after a successful parse, so onFinish
        // gets a non-null object. A null or malformed ret_str throws inside the try and leaves it
        // empty.
        JSONObject jo = new JSONObject();
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if (mwPref != null) {
                MwBase.RetVal retVal = new MwUser(mwPref).getDownloadFwVersion(bundle);
                if (retVal.isOK()) {
                    jo = new JSONObject(retVal.ret_str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    protected void onPostExecute(JSONObject jo) {
        super.onPostExecute(jo);
        // Without a callback the result is dropped.
        if (callback != null) {
            callback.onFinish(jo);
        }
    }
}
