/*
 * Parses a yearly record summary into a tree: a root holding one RecordSummaryYear per year, and
 * each year holding one entry per month. summaryYears is set only by newInstance, so an object
 * built by the constructor alone returns null from getSummaryYears. summaryType is not read from
 * JSON and stays 0 until setSummaryType is called.
 */
package com.miviria.divestory.datas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The record count of a month (type 2); a RecordSummaryYear is a year's row (type 1) with its
 * months. The whole summary is {"years":[{"year":Y,"count":N,"months":[{"month":M,"count":N}]}]}.
 */
public class RecordSummaryNew {
    private int summaryType;
    private int year;
    private int month;
    private int count;
    private List<RecordSummaryYear> summaryYears;

    /**
     * Package-private, so code outside this package gets instances only from newInstance.
     */
    RecordSummaryNew(int year, int month, int count) {
        this.year = year;
        this.month = month;
        this.count = count;
    }

    public static class RecordSummaryYear extends RecordSummaryNew {
        private List<RecordSummaryNew> summaryMonth = new ArrayList<>();

        RecordSummaryYear(int year, int count) {
            // A year row always has month 0.
            super(year, 0, count);
        }

        public List<RecordSummaryNew> getSummaryMonth() {
            return summaryMonth;
        }
    }

    public static RecordSummaryNew newInstance(String json) throws JSONException {
        // The root's year, month and count are all 0; only its summaryYears list carries data.
        RecordSummaryNew summary = new RecordSummaryNew(0, 0, 0);
        summary.summaryYears = new ArrayList<>();
        JSONArray years = new JSONObject(json).getJSONArray("years");
        for (int i = 0; i < years.length(); i++) {
            JSONObject y = years.getJSONObject(i);
            // "year", "months" and each "month" are required and throw JSONException when missing,
            // while the counts default to 0.
            RecordSummaryYear year = new RecordSummaryYear(y.getInt("year"), y.optInt("count"));
            JSONArray months = y.getJSONArray("months");
            for (int j = 0; j < months.length(); j++) {
                JSONObject m = months.getJSONObject(j);
                // Each month entry copies its parent's year, e.g. month 3 with count 4 inside year
                // Y becomes an entry for Y, month 3, count 4.
                year.summaryMonth.add(new RecordSummaryNew(year.getYear(), m.getInt("month"), m.optInt("count")));
            }
            summary.summaryYears.add(year);
        }
        return summary;
    }

    public int getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(int summaryType) {
        this.summaryType = summaryType;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getCount() {
        return count;
    }

    public List<RecordSummaryYear> getSummaryYears() {
        return summaryYears;
    }
}
