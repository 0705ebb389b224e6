/*
 * Fetches the best races for one query id through MwRace and gives the parsed list to an optional
 * callback. The list itself is the AsyncTask result. It is null when the request failed, the reply
 * was not OK or parsing threw, and in that case onPostExecute calls nothing. The callback
 * interface is declared at the end of the class.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRace;
import com.miviria.divestory.datas.BestRaceItem;
import com.miviria.divestory.utils.prefs.MwPref;

import java.util.ArrayList;

public class GetBestRacesTask extends AsyncTask<Void, Void, ArrayList<BestRaceItem>> {
    private final static String TAG = GetBestRacesTask.class.getSimpleName();

    private Context mContext;
    private String queryId;

    private TaskCallback callback = null;

    public GetBestRacesTask(Context context, String queryId) {
        this.mContext = context;
        this.queryId = queryId;
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<BestRaceItem> doInBackground(Void... voids) {
        // Stays null on every failure path; the catch does not replace it with an empty list.
        ArrayList<BestRaceItem> list = null;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if(mwPref!=null) {
                MwRace mwRace = new MwRace(mwPref);
                MwBase.RetVal retVal = mwRace.getBestRaces(queryId);
                if (retVal.isOK()) {
                    list = BestRaceItem.getInstances(retVal.ret_str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    protected void onPostExecute(ArrayList<BestRaceItem> list){
        super.onPostExecute(list);
        // The callback runs only for a non-null list. An empty list that parsed correctly is still
        // delivered.
        if(callback!=null && list!=null){
            callback.refreshBestRaces(list);
        }
    }

    public interface TaskCallback {
        public void refreshBestRaces(ArrayList<BestRaceItem> bestRaceItems);
    }
}
