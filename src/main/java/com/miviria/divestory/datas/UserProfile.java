/*
 * Reads the profile JSON in newInstance and writes the same six keys back in toJSON, so one can
 * reload what the other wrote.
 */
package com.miviria.divestory.datas;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in user's profile, as the server's user info gives it. */
public class UserProfile {
    public String uid;
    public String name;
    public String img_url;
    /** 1 metric, 2 imperial. */
    public int unit = 1;
    public int country_id;
    public int city_id;

    public static UserProfile newInstance(JSONObject obj) {
        UserProfile p = new UserProfile();
        p.uid = obj.optString("uid");
        p.name = obj.optString("name");
        p.img_url = obj.optString("img_url");
        // A missing unit falls back to 1, matching the field's default.
        p.unit = obj.optInt("unit", 1);
        p.country_id = obj.optInt("country_id");
        p.city_id = obj.optInt("city_id");
        return p;
    }

    public JSONObject toJSON() {
        // org.json's put drops a key whose value is null, so a null uid, name or img_url is left
        // out and reads back as "".
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", uid);
            obj.put("name", name);
            obj.put("img_url", img_url);
            obj.put("unit", unit);
            obj.put("country_id", country_id);
            obj.put("city_id", city_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
