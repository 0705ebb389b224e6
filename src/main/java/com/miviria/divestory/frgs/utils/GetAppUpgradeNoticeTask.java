/*
 * Asks the server through MwUser for an app upgrade notice and passes the success flag, version
 * state, message and current version to an optional callback. doInBackground stores the three
 * values from the JSON reply in fields, and onPostExecute reads them on the main thread. Success
 * means only that the request was OK: an empty body or malformed JSON still gives true, with the
 * fields left at their defaults.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAppUpgradeNoticeTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "GetAppUpgradeNoticeTask";

    private Context mContext;

    /**
     * Stays 0 when the reply lacks version_state or is not parsed; the two string fields stay null
     * in the same cases.
     */
    private int version_state;
    private String state_msg;
    private String current_version;

    private TaskCallback callback = null;
    public interface TaskCallback {
        public void onFinish(boolean isSuccess, int state, String msg, String ver);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetAppUpgradeNoticeTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwUser mwUser = new MwUser(mwPref);
                MwBase.RetVal retVal = mwUser.getAppUpgradeNotice();
                bval = retVal.isOK();
                if(retVal.isOK()) {
                    bval = true;
                    // A null or empty body skips parsing, which leaves the defaults in place while
                    // success stays true.
                    if(!TextUtils.isEmpty(retVal.ret_str)) {
                        try {
                            JSONObject jo = new JSONObject(retVal.ret_str);
                            // Each key is read only when it is present and not JSON null, so a
                            // reply with only state_msg fills just that field.
                            if (!jo.isNull("version_state")) {
                                version_state = jo.getInt("version_state");
                            }
                            if (!jo.isNull("state_msg")) {
                                state_msg = jo.getString("state_msg");
                            }
                            if (!jo.isNull("current_version")) {
                                current_version = jo.getString("current_version");
                            }
                        } catch (JSONException e) {
                            // A JSON error is swallowed here, so the result stays true and keeps
                            // whatever fields were read before the failure.
                            e.printStackTrace();
                        }
                    }
                }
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
            callback.onFinish(bval, version_state, state_msg, current_version);
        }
    }
}
