/*
 * Builds an id-to-name map from the server's city JSON once, in the constructor, and answers name
 * lookups by id.
 */
package com.miviria.divestory.datas.mgrs;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

/** The cities of one country from the server's list ({"cities":[{"id","name"}]}). */
public class CityMgr {
    private final SparseArray<String> _cities = new SparseArray<String>();

    public CityMgr(int countryId, String json) {
        try {
            JSONArray cities = new JSONObject(json).getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                // A later entry with the same id replaces the earlier name; an entry missing id or
                // name throws and stops the loop, keeping the cities read so far.
                _cities.put(city.getInt("id"), city.getString("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCityById(int id) {
        // Unknown ids give "".
        return _cities.get(id, "");
    }
}
