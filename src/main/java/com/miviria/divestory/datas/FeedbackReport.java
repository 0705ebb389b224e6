/*
 * Parses the "reports" array of a JSON reply into FeedbackReport objects, in array order. The
 * array must be present or JSONException is thrown. A report with no reply yet gets an empty
 * string rather than null, as does any other missing field.
 */
package com.miviria.divestory.datas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A feedback report the user sent, with the service's reply if there is one. */
public class FeedbackReport {

    public String content;
    public String reply;
    public String create_time;

    public static ArrayList<FeedbackReport> getInstances(String json) throws JSONException {
        ArrayList<FeedbackReport> list = new ArrayList<>();
        JSONArray reports = new JSONObject(json).getJSONArray("reports");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject obj = reports.getJSONObject(i);
            FeedbackReport report = new FeedbackReport();
            report.content = obj.optString("content");
            report.reply = obj.optString("reply");
            report.create_time = obj.optString("create_time");
            list.add(report);
        }
        return list;
    }
}
