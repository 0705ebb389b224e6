/*
 * Fetches the currently active online races through MwRace and hands the success flag and the
 * parsed list to an optional callback. doInBackground fills the onlineRaces field and computes the
 * result. onPostExecute passes both on the main thread, so the list is read only after parsing has
 * finished.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRace;
import com.miviria.divestory.datas.OnlineRace;
import com.miviria.divestory.utils.prefs.MwPref;

import java.util.ArrayList;

public class GetActiveOnlineRaceTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Set only when a reply was OK and parsing returned, so whenever the result is false the
     * callback receives null.
     */
    private ArrayList<OnlineRace> onlineRaces;
    private Context mContext;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess, ArrayList<OnlineRace> onlineRaces);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetActiveOnlineRaceTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwRace mwRace = new MwRace(mwPref);

                MwBase.RetVal retVal = mwRace.getActiveOnlineRace();
                bval = retVal.isOK();
                if(retVal.isOK()) {
                    bval = true;
                    // onlineRaces stays null when the reply is not OK. If parsing throws, the
                    // catch sets bval back to false.
                    onlineRaces = OnlineRace.getInstances(retVal.ret_str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a failed cast or a parse error, forces false even after an
            // OK reply.
            bval = false;
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval){
        super.onPostExecute(bval);
        if(callback!=null){
            callback.onFinish(bval, onlineRaces);
        }
    }
}
