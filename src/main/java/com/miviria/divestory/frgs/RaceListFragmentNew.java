/*
 * Builds a white list view in code and fills it from a background task that fetches online races.
 * Each race becomes one text row showing its name and date range. The rows live in a field that
 * the adapter was built on, so the callback refills that list in place and then tells the adapter
 * to redraw. While resumed, the fragment is registered with the main activity, and it is removed
 * again on pause; it reports message id 0 and ignores dispatched messages.
 */
package com.miviria.divestory.frgs;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.datas.OnlineRace;
import com.miviria.divestory.frgs.utils.GetActiveOnlineRaceTask;
import com.miviria.divestory.frgs.utils.MWFragment;

import java.util.ArrayList;

/** The online races that are open now. */
public class RaceListFragmentNew extends MWFragment {

    /**
     * Shared with the adapter, which wraps this same list, so it must be cleared and refilled in
     * place rather than replaced.
     */
    private ArrayList<String> rows = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Color.WHITE);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        GetActiveOnlineRaceTask task = new GetActiveOnlineRaceTask(getActivity());
        task.setTaskCallback((ok, onlineRaces) -> {
            // On a failed fetch or a null list the rows stay as they were, which is empty on the
            // first load.
            if (!ok || onlineRaces == null) return;
            rows.clear();
            for (OnlineRace race : onlineRaces)
                rows.add(race.race_name + "  " + race.start_date + " - " + race.end_date);
            // Without this call the list view would keep drawing the old rows.
            adapter.notifyDataSetChanged();
        });
        task.execute();
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity) getActivity()).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity) getActivity()).removeFrag(this);
    }

    @Override
    public int msgId() {
        return 0;
    }

    @Override
    public void msgDispatch(Message msg) {
    }
}
