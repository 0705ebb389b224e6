/*
 * Fetches a record's waypoint data in the background, parses the JSON reply into a new Waypoints
 * object and stores it on the passed record. It then tells the optional callback whether that
 * worked. The record is shared with the caller and changed on the worker thread, so the callback,
 * which runs on the main thread afterwards, is the point where tr._wpt can safely be read.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.datas.TrainingRecord;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads a record's waypoints into tr._wpt: altitudes, coordinates ([[lat,lon],...]) and the slope
 * per km with its colour tag.
 */
public class TrLoadWPTTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "TrLoadWPTTask";

    private Context mContext;
    private TrainingRecord tr;

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean result);
    }

    public void setTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public TrLoadWPTTask(Context context, TrainingRecord tr, LinearLayout paceTableRowLayout, RelativeLayout paceTableLayout, int unit) {
        this.mContext = context;
        this.tr = tr;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        try {
            MwBase.RetVal ret = new MwRecord(((MWMainActivity) mContext).getPref()).getRecordWPT(tr._id);
            if (ret.isOK()) {
                JSONObject obj = new JSONObject(ret.ret_str);
                // The object is filled completely before it is assigned to tr._wpt, so a parse
                // error part way through leaves the record's earlier waypoints untouched.
                TrainingRecord.Waypoints wpt = new TrainingRecord.Waypoints();
                JSONArray altitudes = obj.getJSONArray("altitudes");
                wpt._altitudes = new int[altitudes.length()];
                for (int i = 0; i < altitudes.length(); i++) wpt._altitudes[i] = altitudes.getInt(i);
                JSONArray coordinates = obj.getJSONArray("coordinates");
                wpt._coordinates = new ArrayList<>();
                for (int i = 0; i < coordinates.length(); i++) {
                    JSONArray p = coordinates.getJSONArray(i);
                    // Each point is a two-element array read as latitude then longitude; for
                    // example [35.1, 139.2] becomes LatLng(35.1, 139.2).
                    wpt._coordinates.add(new LatLng(p.getDouble(0), p.getDouble(1)));
                }
                JSONArray slope = obj.getJSONArray("slope");
                JSONArray slopeTag = obj.getJSONArray("slope_tag");
                wpt._slope = new double[slope.length()];
                // Both arrays are sized from slope, so slope_tag must have at least as many
                // entries; a shorter slope_tag makes getString throw and the whole load reports
                // false.
                wpt._slope_tag = new String[slope.length()];
                for (int i = 0; i < slope.length(); i++) {
                    wpt._slope[i] = slope.getDouble(i);
                    wpt._slope_tag[i] = slopeTag.getString(i);
                }
                tr._wpt = wpt;
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground>> " + e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onFinish(result);
        }
    }
}
