/*
 * Parses the "best_races" array of a JSON reply into a list holding each entry's record_id. A
 * missing array or bad JSON throws JSONException, a missing record_id becomes an empty string, and
 * an empty array gives an empty list.
 */
package com.miviria.divestory.datas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** One of a user's best race results. */
public class BestRaceItem {

    public String record_id;

    public static ArrayList<BestRaceItem> getInstances(String json) throws JSONException {
        ArrayList<BestRaceItem> list = new ArrayList<>();
        JSONArray races = new JSONObject(json).getJSONArray("best_races");
        for (int i = 0; i < races.length(); i++) {
            JSONObject obj = races.getJSONObject(i);
            BestRaceItem item = new BestRaceItem();
            item.record_id = obj.optString("record_id");
            list.add(item);
        }
        return list;
    }
}
