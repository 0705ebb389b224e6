package com.miviria.divestory.datas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** One of a user's best race results. */
public class BestRaceItem {

    public String race_id;
    public String race_name;
    public String record_id;
    public long official_time;

    public static ArrayList<BestRaceItem> getInstances(String json) throws JSONException {
        ArrayList<BestRaceItem> list = new ArrayList<>();
        JSONArray races = new JSONObject(json).getJSONArray("best_races");
        for (int i = 0; i < races.length(); i++) {
            JSONObject obj = races.getJSONObject(i);
            BestRaceItem item = new BestRaceItem();
            item.race_id = obj.optString("race_id");
            item.race_name = obj.optString("race_name");
            item.record_id = obj.optString("record_id");
            item.official_time = obj.optLong("official_time");
            list.add(item);
        }
        return list;
    }
}
