/*
 * Fetches one training record by id on an AsyncTask and gives the result to a RecordAdapter
 * attached to the list. The adapter builds a RecordItemView card for each record, using the
 * signed-in user's profile from MwPref. An empty or failed load leaves the list with no rows.
 */
package com.miviria.divestory.views;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.connects.mwapiv1.MwRecord;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.utils.prefs.MwPref;

import java.util.ArrayList;

/** Loads the record behind a shared event or feed item and lists it as a record card. */
public class RecordView {
    private static final String TAG = "RecordView";

    public enum RecordType {
        EVENT_SHARE, EVENT_FEED
    }

    private MwPref _pref;
    private RecordAdapter _adapter;

    public RecordView(MwPref pref, ListView list, RecordType type, long id, RecordItemView.Event evt) {
        _pref = pref;
        _adapter = new RecordAdapter(pref, evt);
        list.setAdapter(_adapter);
        final TrainingRecord.TrainingRecordIDDate rid =
                new TrainingRecord.TrainingRecordIDDate(String.valueOf(id), type == RecordType.EVENT_SHARE ? 3 : 0);
        new AsyncTask<Void, Void, ArrayList<TrainingRecord>>() {
            @Override
            protected ArrayList<TrainingRecord> doInBackground(Void... params) {
                ArrayList<TrainingRecord.TrainingRecordIDDate> rids = new ArrayList<>();
                rids.add(rid);
                MwBase.RetVal ret = new MwRecord(_pref).loadTrainingRecords(rids);
                Log.e(TAG, "loadTrainingRecords>> " + ret.err_type);
                // On a failed reply an empty list is returned, so the adapter still gets a
                // non-null list and shows no rows.
                return ret.isOK() ? TrainingRecord.getInstances(ret.ret_str) : new ArrayList<TrainingRecord>();
            }

            @Override
            protected void onPostExecute(ArrayList<TrainingRecord> records) {
                _adapter.setRecords(records);
            }
        }.execute();
    }

    /** Record cards (RecordItemView in list mode); a tap on a card opens its record. */
    public static class RecordAdapter extends BaseAdapter {
        private MwPref _pref;
        private RecordItemView.Event _evt;
        private ArrayList<TrainingRecord> records = new ArrayList<>();

        public RecordAdapter(MwPref pref, RecordItemView.Event evt) {
            _pref = pref;
            _evt = evt;
        }

        public void setRecords(ArrayList<TrainingRecord> list) {
            // Keeps the given list itself rather than a copy. Later changes to that list show up
            // after the next notifyDataSetChanged.
            records = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public TrainingRecord getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Needs a saved profile whose uid parses as a long. A non-numeric uid makes
            // Long.parseLong throw NumberFormatException.
            UserProfile user = _pref.getUserProfile();
            // A new RecordItemView is built on each call and is given convertView to reuse. The
            // false selects list mode, as the class comment describes.
            return new RecordItemView(_evt, parent, convertView, getItem(position), Long.parseLong(user.uid),
                    user.name, user.img_url, user.unit, _pref.getStrMgr(), false).getView();
        }
    }
}
