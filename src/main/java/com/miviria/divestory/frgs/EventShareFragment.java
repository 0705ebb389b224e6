/*
 * Shows one shared record in a list under a "share" header. The fragment is built either from a
 * share id string or from a TrainingRecord, whose _id then takes precedence. initViews chooses
 * EVENT_SHARE unless a record with recordType other than 3 was given, in which case it uses
 * EVENT_FEED. It then parses the id to a long (-1 when absent) and passes the list, type and id to
 * a new RecordView.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.utils.prefs.MwPref;
import com.miviria.divestory.views.RecordView;

public class EventShareFragment extends MWFragment {
    private static final String TAG = "EventShareFragment";

    //---------------------------------------------------------
    private ListView list;
    private TextView textViewHeader;

    //---------------------------------------------------------
    private Context mContext;
    private MwPref mwPref;

    //---------------------------------------------------------
    private String shareId;
    /**
     * Held so the view built in initViews is referenced for the fragment's lifetime.
     */
    private RecordView recordView;
    private TrainingRecord trainingRecord = null;

    //================================Fragment Override====================================
    public static EventShareFragment newInstance(String id) {
        EventShareFragment fragment = new EventShareFragment();
        // A null id leaves shareId null, which initViews turns into -1.
        if (id != null) {
            fragment.shareId = id;
        }
        return fragment;
    }

    public static EventShareFragment newInstance(TrainingRecord trainingRecord) {
        EventShareFragment fragment = new EventShareFragment();
        // A null record leaves the EVENT_SHARE path with whatever shareId is set, normally null,
        // giving id -1.
        if (trainingRecord != null) {
            fragment.trainingRecord = trainingRecord;
        }
        return fragment;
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
    public void onAttach(Activity context) {
        super.onAttach(context);

        mContext = context;
        mwPref = ((MWMainActivity) mContext).getPref();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_group_announce, container, false);
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        findViews(v);
        initViews();
    }

    @Override
    public void msgDispatch(Message msg) {
    }

    @Override
    public int msgId() {
        return 589849;
    }

    private void findViews(View v) {
        list = v.findViewById(R.id.fragGroupAnnounce_list);
        textViewHeader = v.findViewById(R.id.fragGroupAnnounce_header);
    }

    private void initViews() {
        list.addHeaderView(new View(mContext));
        textViewHeader.setText(mContext.getString(R.string.share));

        RecordView.RecordType type = RecordView.RecordType.EVENT_SHARE;
        if (trainingRecord != null) {
            // A record's _id overrides any shareId, so the record path never uses a separately
            // supplied id.
            shareId = trainingRecord._id;

            // Record type 3 keeps EVENT_SHARE; every other type, for example 1, switches to
            // EVENT_FEED.
            if (trainingRecord.recordType != 3) {
                type = RecordView.RecordType.EVENT_FEED;
            }
        }

        // Long.parseLong throws NumberFormatException on a non-numeric id: "42" gives 42, while
        // "4a" throws. A null id yields -1 instead.
        long id = shareId != null ? Long.parseLong(shareId) : -1;
        recordView = new RecordView(mwPref, list, type, id, null);
    }
}
