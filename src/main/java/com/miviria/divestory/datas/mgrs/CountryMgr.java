package com.miviria.divestory.datas.mgrs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The server's country list ({"countries":[{"id","name"}]}), looked up by id or list position. */
public class CountryMgr {
    private final ArrayList<Integer> _ids = new ArrayList<Integer>();
    private final ArrayList<String> _names = new ArrayList<String>();

    public CountryMgr(String json) {
        try {
            JSONArray countries = new JSONObject(json).getJSONArray("countries");
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                _ids.add(country.getInt("id"));
                _names.add(country.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCountryById(int id) {
        int pos = _ids.indexOf(id);
        return pos < 0 ? "" : _names.get(pos);
    }

    public String[] getCountryNameArray() {
        return _names.toArray(new String[0]);
    }

    /** The list position of a country id; 0 when the id is not listed. */
    public int id2pos(int id) {
        return Math.max(_ids.indexOf(id), 0);
    }

    public int pos2Id(int pos) {
        return _ids.get(pos);
    }
}
