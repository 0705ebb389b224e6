/*
 * Lists the training records of one month under a year/month title. The records are loaded in the
 * background as soon as the view exists. The summary data comes in through newInstance, and the
 * preferences object is taken from the main activity on attach; both are then used to build the
 * title, the adapter and the load task. A loading layout shows until the task finishes. The
 * callback then hides it, shows an empty-state text if there are no records, and hands the list to
 * the adapter. A back button pops the fragment back stack.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.RecordSummaryData;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.frgs.utils.GetMonthRecordsTask;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.utils.prefs.MwPref;
import com.miviria.divestory.views.RecordView;

import java.util.ArrayList;

/** The records of one month of a user's log; a tap on one opens it. */
public class SummarySelectFragment extends MWFragment {
    private static final String TAG = "SummarySelectFragment";

    /**
     * Set only by newInstance; supplies the personal id, year and month used by the title and the
     * load.
     */
    private RecordSummaryData data;
    /**
     * Filled in onAttach, which runs before onViewCreated builds the adapter with it.
     */
    private MwPref mwPref;

    private LinearLayout layoutLoading;
    private TextView textViewEmpty;
    private RecordView.RecordAdapter adapter;

    public static SummarySelectFragment newInstance(RecordSummaryData data) {
        SummarySelectFragment frag = new SummarySelectFragment();
        frag.data = data;
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MWMainActivity; any other activity makes this cast throw
        // ClassCastException.
        mwPref = ((MWMainActivity) activity).getPref();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_summary_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textViewTitle = view.findViewById(R.id.fragSummarySelect_title);
        ListView listView = view.findViewById(R.id.fragSummarySelect_list);
        layoutLoading = view.findViewById(R.id.fragSummarySelect_loading);
        textViewEmpty = view.findViewById(R.id.fragSummarySelect_empty);
        view.findViewById(R.id.fragSummarySelect_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The month is zero-padded to two digits and the year is not, so a month of 4 prints as
        // "04" after the slash.
        textViewTitle.setText(String.format("%d/%02d", data.year, data.month));
        // The adapter starts with no records and receives them only when loadRecords finishes.
        adapter = new RecordView.RecordAdapter(mwPref, null);
        listView.setAdapter(adapter);
        loadRecords();
    }

    private void loadRecords() {
        // The personal id is sent as its string form together with the numeric year and month.
        GetMonthRecordsTask task = new GetMonthRecordsTask(getActivity(), String.valueOf(data._personal_id), data.year, data.month);
        task.setTaskCallback(new GetMonthRecordsTask.TaskCallback() {
            @Override
            public void onFinish(boolean result, ArrayList<TrainingRecord> records) {
                // onFinish runs on the main thread after the task completes, so views can be
                // changed here.
                layoutLoading.setVisibility(View.GONE);
                // records must be non-null here, because isEmpty is called on it; an empty list
                // shows the empty-state text.
                textViewEmpty.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.setRecords(records);
            }
        });
        task.execute();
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
