/*
 * Fetches the route points of one record in the background and passes them, on the main thread, to
 * the given map fragment. A null result stands for any failure and skips the map update. An empty
 * coordinates array yields an empty list, which is still passed to setRoute.
 */
package com.miviria.divestory.frgs.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.datas.TrainingRecord;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Loads a record's route ({"coordinates":[[lat,lon],...]}) and draws it on the map. */
public class TrMapTask extends AsyncTask<Void, Void, ArrayList<LatLng>> {
    private static final String TAG = "TrMapTask";

    private Activity mActivity;
    private TrainingRecord tr;
    private GMapFragment gmap;

    public TrMapTask(Activity activity, TrainingRecord tr, GMapFragment gmap) {
        this.mActivity = activity;
        this.tr = tr;
        this.gmap = gmap;
    }

    @Override
    protected ArrayList<LatLng> doInBackground(Void... param) {
        try {
            MwBase.RetVal ret = new MwRecord(((MWMainActivity) mActivity).getPref()).getRecordMap(tr._id);
            // A reply that is not OK falls through to return null, the same as an exception.
            if (ret.isOK()) {
                JSONArray coordinates = new JSONObject(ret.ret_str).getJSONArray("coordinates");
                ArrayList<LatLng> route = new ArrayList<>();
                for (int i = 0; i < coordinates.length(); i++) {
                    JSONArray p = coordinates.getJSONArray(i);
                    route.add(new LatLng(p.getDouble(0), p.getDouble(1)));
                }
                return route;
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<LatLng> route) {
        super.onPostExecute(route);
        // gmap is only touched here on the main thread after the load; it is not checked for null.
        if (route != null) gmap.setRoute(route);
    }
}
