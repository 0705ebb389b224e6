/*
 * Holds an event a record reached, read from a JSON object's event_num, distance, duration, year
 * and month. newInstance throws no JSONException, since each missing field becomes an empty string
 * or 0; a bare {} gives an event whose numbers are all 0. The setters let any value change after
 * parsing.
 */
package com.miviria.divestory.datas;

import org.json.JSONObject;

/** An event a record reached (e.g. a monthly distance), shown by RecordEventFragment. */
public class PopupEvent {

    private String eventNum;
    private int distance;
    private int duration;
    private int year;
    private int month;

    /**
     * obj must not be null, since its fields are read from it directly.
     */
    public static PopupEvent newInstance(JSONObject obj) {
        PopupEvent e = new PopupEvent();
        e.eventNum = obj.optString("event_num");
        e.distance = obj.optInt("distance");
        e.duration = obj.optInt("duration");
        e.year = obj.optInt("year");
        e.month = obj.optInt("month");
        return e;
    }

    public String getEventNum() {
        return eventNum;
    }

    public void setEventNum(String eventNum) {
        this.eventNum = eventNum;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }
}
