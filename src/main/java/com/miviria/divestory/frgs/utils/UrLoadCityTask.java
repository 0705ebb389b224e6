/*
 * Fetches the city list for one country id in the background and returns the raw reply text as the
 * task result. The result is null when the preferences are missing, when the reply is not OK, or
 * when anything throws. With no onPostExecute or callback, callers get the result only through
 * get() or a subclass.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwUser;
import com.miviria.divestory.utils.prefs.MwPref;

/** Loads the cities of one country; get() gives the raw reply for CityMgr (null on failure). */
public class UrLoadCityTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = UrLoadCityTask.class.getSimpleName();

    private Context mContext;
    private int countryId;

    public UrLoadCityTask(Context context, int countryId) {
        this.mContext = context;
        this.countryId = countryId;
    }

    @Override
    protected String doInBackground(Void... param) {
        String reply = null;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwBase.RetVal ret = new MwUser(mwPref).getCityList(countryId);
                if(ret.isOK()) reply = ret.ret_str;
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        return reply;
    }
}
