/*
 * Loads one month of events for one country on an AsyncTask and shows them as text rows through an
 * ArrayAdapter. That adapter is backed by the _races list. The constructor starts the first load
 * with the user's country. Each changeSelect cancels the load still running, shows the progress
 * bar, and starts a new one. A finished load replaces all rows and hides the bar.
 */
package com.miviria.divestory.views;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRace;
import com.miviria.divestory.utils.prefs.MwPref;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads the events of one month (1-12) in one country into a ListView, starting with the user's
 * own country, and hides the progress bar when a load ends.
 */
public class EventView {

    public interface Event {
        void doAction(EventType e);
    }

    public enum EventType {
    }

    private MwPref _pref;
    private ProgressBar _progress;
    /**
     * This is the adapter's backing list. It must be changed only on the UI thread, and each
     * change needs notifyDataSetChanged afterwards.
     */
    private ArrayList<String> _races = new ArrayList<>();
    private ArrayAdapter<String> _adapter;
    private LoadTask _task;

    public EventView(MwPref pref, ListView list, Event evt, int year, int month, ProgressBar progress, Activity activity) {
        _pref = pref;
        _progress = progress;
        _adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, _races);
        list.setAdapter(_adapter);
        // Without a saved profile the country id is 0.
        int country = pref.getUserProfile() != null ? pref.getUserProfile().country_id : 0;
        changeSelect(year, month, country);
    }

    public void clearRaces() {
        _races.clear();
        _adapter.notifyDataSetChanged();
    }

    public void changeSelect(int year, int month, int countryId) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute. The older load
        // therefore can't overwrite the rows of the newer selection, even if it finishes later.
        if (_task != null) _task.cancel(true);
        _progress.setVisibility(View.VISIBLE);
        _task = new LoadTask(year, month, countryId);
        _task.execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<String>> {
        private final int year, month, country;

        LoadTask(int year, int month, int country) {
            this.year = year;
            this.month = month;
            this.country = country;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            ArrayList<String> rows = new ArrayList<>();
            try {
                MwBase.RetVal retVal = new MwRace(_pref).getMonthEvents(year, month, country);
                // A failed reply or any exception leaves rows empty. onPostExecute then clears the
                // list rather than keeping the previous month's rows.
                if (retVal.isOK()) {
                    JSONArray events = new JSONObject(retVal.ret_str).getJSONArray("events");
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject e = events.getJSONObject(i);
                        // optString gives "" for a missing key, so an event without a place still
                        // produces a row, such as "date  name  " with the two-space separators
                        // kept.
                        rows.add(e.optString("date") + "  " + e.optString("name") + "  " + e.optString("place"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<String> rows) {
            _races.clear();
            _races.addAll(rows);
            _adapter.notifyDataSetChanged();
            _progress.setVisibility(View.GONE);
        }
    }
}
