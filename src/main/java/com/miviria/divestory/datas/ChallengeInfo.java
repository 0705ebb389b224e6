/*
 * Reads the "challenge" object of a JSON reply into a ChallengeInfo. The object must exist or
 * JSONException is thrown. Missing text fields become empty strings, a missing member_count
 * becomes 0, and the dates are kept as the text sent.
 */
package com.miviria.divestory.datas;

import org.json.JSONException;
import org.json.JSONObject;

/** A group challenge's details. */
public class ChallengeInfo {

    public String title;
    public String description;
    public String start_date;
    public String end_date;
    public int member_count;

    public static ChallengeInfo newInstance(String json) throws JSONException {
        JSONObject obj = new JSONObject(json).getJSONObject("challenge");
        ChallengeInfo info = new ChallengeInfo();
        info.title = obj.optString("title");
        info.description = obj.optString("description");
        info.start_date = obj.optString("start_date");
        info.end_date = obj.optString("end_date");
        info.member_count = obj.optInt("member_count");
        return info;
    }
}
