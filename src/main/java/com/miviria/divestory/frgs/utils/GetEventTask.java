/*
 * Fetches the events tied to one record id through MwRace on a background thread and turns each
 * JSON entry into a PopupEvent. On the main thread it opens one RECORD_EVENT fragment per event,
 * in the server's order. There is no callback, and the MwPref is passed in rather than read from
 * the activity.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRace;
import com.miviria.divestory.datas.PopupEvent;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Asks which events an uploaded record reached and pops up a RECORD_EVENT screen for each. */
public class GetEventTask extends AsyncTask<Void, Void, ArrayList<PopupEvent>> {

    private Context mContext;
    private String rid;
    private MwPref mwPref;

    public GetEventTask(Context context, String rid, MwPref pref) {
        this.mContext = context;
        this.rid = rid;
        this.mwPref = pref;
    }

    @Override
    protected ArrayList<PopupEvent> doInBackground(Void... param) {
        // Events parsed before a failing entry stay in the list. A bad element at index 2 still
        // shows events 0 and 1. A missing events key throws at once and yields an empty list.
        ArrayList<PopupEvent> events = new ArrayList<>();
        try {
            if (mwPref != null) {
                MwBase.RetVal retVal = new MwRace(mwPref).getRecordEvents(rid);
                if (retVal.isOK()) {
                    JSONArray array = new JSONObject(retVal.ret_str).getJSONArray("events");
                    for (int i = 0; i < array.length(); i++)
                        events.add(PopupEvent.newInstance(array.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return events;
    }

    @Override
    protected void onPostExecute(ArrayList<PopupEvent> events) {
        super.onPostExecute(events);
        // The cast is not inside a try, so the context must be an MWMainActivity. With no events
        // nothing is opened.
        for (PopupEvent event : events)
            ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.RECORD_EVENT, true, true, event);
    }
}
