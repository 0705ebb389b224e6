/*
 * Compares track lists in one pass. The background step reads the server's tracks through MwRace
 * and collects those whose id is not in localTrackIds, then collects local ids the server lacks.
 * The main-thread step hands both lists and a success flag to an optional callback. Both result
 * lists are created empty at construction and never reassigned, so they are never null.
 */
package com.miviria.divestory.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRace;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Compares the uploaded tracks on the server with the local ones: the callback gets the server's
 * tracks missing locally and the local ids the server no longer has.
 */
public class GetUploadTrackTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private ArrayList<String> localTrackIds;
    private ArrayList<TrainingRecord.Map> maps = new ArrayList<>();
    private ArrayList<String> trackIds = new ArrayList<>();

    private TaskCallback callback = null;

    public interface TaskCallback {
        public void onFinish(boolean isSuccess, ArrayList<TrainingRecord.Map> maps, ArrayList<String> trackIds);
    }

    public void setupTaskCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public GetUploadTrackTask(Context context, ArrayList<String> localTrackIds) {
        this.mContext = context;
        this.localTrackIds = localTrackIds;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        Boolean bval = false;
        try {
            MwPref mwPref = ((MWMainActivity) mContext).getPref();
            if (mwPref != null) {
                MwBase.RetVal retVal = new MwRace(mwPref).getUploadTracks();
                if (retVal.isOK()) {
                    ArrayList<String> serverIds = new ArrayList<>();
                    // A missing tracks key throws and ends with false. optString turns a missing
                    // id, name or url into an empty string.
                    JSONArray tracks = new JSONObject(retVal.ret_str).getJSONArray("tracks");
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject obj = tracks.getJSONObject(i);
                        TrainingRecord.Map map = new TrainingRecord.Map();
                        map.id = obj.optString("id");
                        map.name = obj.optString("name");
                        map.url = obj.optString("url");
                        serverIds.add(map.id);
                        // Example: local ids a and b with server ids b and c put c into maps here
                        // and, below, a into trackIds. Lookups use ArrayList.contains, so the work
                        // grows with the product of both list sizes.
                        if (!localTrackIds.contains(map.id)) maps.add(map);
                    }
                    for (String id : localTrackIds)
                        if (!serverIds.contains(id)) trackIds.add(id);
                    // An exception partway through the loop keeps whatever was already added to
                    // maps, but the flag stays false.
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
        if (callback != null) {
            callback.onFinish(bval, maps, trackIds);
        }
    }
}
