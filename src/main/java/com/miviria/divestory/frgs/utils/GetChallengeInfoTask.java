/*
 * Fetches the details of one challenge by id through MwClub and gives the success flag and the
 * parsed ChallengeInfo to an optional callback. The id is fixed at construction. doInBackground
 * stores the parsed object in a field, and onPostExecute passes it on the main thread after the
 * background step ends.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwClub;
import com.miviria.divestory.datas.ChallengeInfo;
import com.miviria.divestory.utils.prefs.MwPref;

public class GetChallengeInfoTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Stays null unless the reply was OK and newInstance returned, so a false result always comes
     * with null.
     */
    private ChallengeInfo challengeInfo;
    private Context mContext;

    private String challengeId;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess, ChallengeInfo challengeInfo);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    /**
     * challengeId is passed unchanged to getChallengeInfo; null is not checked here.
     */
    public GetChallengeInfoTask(Context context, String challengeId) {
        this.mContext = context;
        this.challengeId = challengeId;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwClub mwClub = new MwClub(mwPref);

                MwBase.RetVal retVal = mwClub.getChallengeInfo(challengeId);
                bval = retVal.isOK();
                if(retVal.isOK()) {
                    bval = true;
                    // bval is already true here. If newInstance throws, the catch sets it back to
                    // false.
                    challengeInfo = ChallengeInfo.newInstance(retVal.ret_str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This also catches a failed cast to MWMainActivity, so a wrong Context is reported as
            // failure instead of ending the task with an exception.
            bval = false;
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval){
        super.onPostExecute(bval);
        if(callback!=null){
            // Invoked for success and failure whenever a callback is set.
            callback.onFinish(bval, challengeInfo);
        }
    }
}
