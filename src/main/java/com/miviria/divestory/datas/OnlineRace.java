/*
 * Parses the "races" array of a JSON reply into OnlineRace objects, keeping the name and dates as
 * the text sent. A missing array throws JSONException, a missing field becomes an empty string,
 * and an empty array gives an empty list.
 */
package com.miviria.divestory.datas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** An online race that is open now. */
public class OnlineRace {

    public String race_name;
    public String start_date;
    public String end_date;

    public static ArrayList<OnlineRace> getInstances(String json) throws JSONException {
        ArrayList<OnlineRace> list = new ArrayList<>();
        JSONArray races = new JSONObject(json).getJSONArray("races");
        for (int i = 0; i < races.length(); i++) {
            JSONObject obj = races.getJSONObject(i);
            OnlineRace race = new OnlineRace();
            race.race_name = obj.optString("race_name");
            race.start_date = obj.optString("start_date");
            race.end_date = obj.optString("end_date");
            list.add(race);
        }
        return list;
    }
}
