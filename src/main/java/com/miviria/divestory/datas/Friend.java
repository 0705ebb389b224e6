package com.miviria.divestory.datas;

import org.json.JSONException;
import org.json.JSONObject;

/** Another user's public profile, as the friend info call gives it. */
public class Friend {

    public String name;
    public String img_url;

    public static Friend newInstance(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        Friend f = new Friend();
        f.name = obj.optString("name");
        f.img_url = obj.optString("img_url");
        return f;
    }
}
