/*
 * Requests one user's profile by uid through MwFriend on a background thread. It hands a success
 * flag and the parsed Friend to an optional callback on the main thread. The context must be an
 * MWMainActivity for its MwPref.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwFriend;
import com.miviria.divestory.datas.Friend;
import com.miviria.divestory.utils.prefs.MwPref;

/** Loads another user's profile; the callback gets null on failure. */
public class GetFriendInfoTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private String uid;
    private Friend friend;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess, Friend friend);
    }

    public void setupTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetFriendInfoTask(Context context, String uid) {
        this.mContext = context;
        this.uid = uid;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // Stays false unless Friend.newInstance returns. A missing MwPref, a failed request or a
        // parse exception all end with false and friend left null.
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if (mwPref != null) {
                MwBase.RetVal retVal = new MwFriend(mwPref).getFriendInfo(uid);
                if (retVal.isOK()) {
                    friend = Friend.newInstance(retVal.ret_str);
                    bval = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bval;
    }

    @Override
    protected void onPostExecute(Boolean bval) {
        super.onPostExecute(bval);
        // Without a callback the result is dropped.
        if (callback != null) {
            callback.onFinish(bval, friend);
        }
    }
}
