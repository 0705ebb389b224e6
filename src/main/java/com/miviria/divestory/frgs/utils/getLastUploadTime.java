/*
 * Asks the server, in the background, for the last upload time of one device and passes the
 * success flag and the time string to an optional callback on the main thread. The string is kept
 * in a field between doInBackground and onPostExecute.
 */
package com.miviria.divestory.frgs.utils;

import android.os.AsyncTask;

import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONObject;

/**
 * Asks the server when the given device last uploaded; the callback gets the time as
 * "yyyy-MM-dd HH:mm:ss" in GMT.
 */
public class getLastUploadTime extends AsyncTask<Void, Void, Boolean> {

    private MwPref mwPref;
    private String deviceId;
    /**
     * Only replaced on success, so on failure the callback gets this initial value; the flag has
     * to be checked before the string is used.
     */
    private String lastUploadTime = "";

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess, String lastUploadTime);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public getLastUploadTime(MwPref pref, String deviceId) {
        this.mwPref = pref;
        this.deviceId = deviceId;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwBase.RetVal retVal = new MwRecord(mwPref).getLastUploadTimeByDevice(deviceId);
            if (retVal.isOK()) {
                // getString throws when last_upload_time is missing, so bval stays false even
                // after an OK reply.
                lastUploadTime = new JSONObject(retVal.ret_str).getString("last_upload_time");
                bval = true;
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
            callback.onFinish(bval, lastUploadTime);
        }
    }
}
