/*
 * Follows or unfollows the owner of a training record through MwFriend in the background. On
 * success it updates the record's cached follow flag and notifies the callback. The status given
 * at construction picks which request is sent. onPostExecute changes the record and calls the
 * callback only when the request succeeded, so on failure neither happens.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwFriend;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.utils.prefs.MwPref;

public class FollowFriendTask extends AsyncTask<Void, Void, Boolean> {

    Context mContext;
    TrainingRecord trainingRecord;
    boolean followStatus = false;

    private TaskCallback callback = null;
    public interface TaskCallback {
        public void onFinish(boolean isSuccess);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    /**
     * status is unboxed into followStatus, so a null Boolean throws NullPointerException here.
     */
    public FollowFriendTask(Context context, TrainingRecord record, Boolean status) {
        this.mContext = context;
        this.trainingRecord = record;
        this.followStatus = status;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwFriend mwFriend = new MwFriend(mwPref);
                MwBase.RetVal retVal = null;
                // true sends a follow request and false an unfollow request, both keyed by the
                // owner's id turned into a string.
                if (this.followStatus) {
                    retVal = mwFriend.followFriend(String.valueOf(trainingRecord._owner.id));
                } else {
                    retVal = mwFriend.unfollowFriend(String.valueOf(trainingRecord._owner.id));
                }
                bval = retVal.isOK();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval){
        super.onPostExecute(bval);
        // The record is changed on the main thread and only after the server confirmed, so
        // is_followed never reflects a failed request.
        if(bval) {
            trainingRecord._owner.is_followed = followStatus;
            if(callback!=null){
                callback.onFinish(bval);
            }
        }
    }

}
