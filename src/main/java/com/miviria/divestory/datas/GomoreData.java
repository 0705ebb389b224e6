/*
 * Reads three training effect scores from a JSON object; they can only be read afterwards, through
 * the getters. Unlike the optString and optInt parsers nearby, it uses getDouble, so a missing or
 * non-numeric score throws JSONException instead of defaulting. A number sent as a string, such as
 * "2.5", is still converted.
 */
package com.miviria.divestory.datas;

import org.json.JSONException;
import org.json.JSONObject;

/** The training effect scores (0.0 to 5.9) of a record. */
public class GomoreData {
    private double training_effect_stamina;
    private double training_effect_aerobic;
    private double training_effect_anaerobic;

    public static GomoreData newInstance(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        GomoreData data = new GomoreData();
        data.training_effect_stamina = obj.getDouble("training_effect_stamina");
        data.training_effect_aerobic = obj.getDouble("training_effect_aerobic");
        data.training_effect_anaerobic = obj.getDouble("training_effect_anaerobic");
        return data;
    }

    public double getTraining_effect_stamina() {
        return training_effect_stamina;
    }

    public double getTraining_effect_aerobic() {
        return training_effect_aerobic;
    }

    public double getTraining_effect_anaerobic() {
        return training_effect_anaerobic;
    }
}
