/*
 * Shows one record event as a single white text view built in code. The event is handed in through
 * newInstance and kept in a field. onCreateView fills a string resource from that event's values.
 * The fragment registers itself with the main activity while resumed and is removed on pause.
 */
package com.miviria.divestory.frgs;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.PopupEvent;
import com.miviria.divestory.frgs.utils.MWFragment;

/** An event a record reached, from a notification or after an upload. */
public class RecordEventFragment extends MWFragment {

    /**
     * Set only by newInstance and not put in the arguments bundle; onCreateView needs it to be
     * non-null.
     */
    private PopupEvent popupEvent;

    public static RecordEventFragment newInstance(PopupEvent popupEvent) {
        RecordEventFragment f = new RecordEventFragment();
        f.popupEvent = popupEvent;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setBackgroundColor(Color.WHITE);
        // A clickable view consumes taps, so touches on this full view do not reach views
        // underneath it.
        textView.setClickable(true);
        // The format arguments go in this order: event number, year, month, distance, duration.
        textView.setText(getString(R.string.record_event_text, popupEvent.getEventNum(), popupEvent.getYear(),
                popupEvent.getMonth(), popupEvent.getDistance(), popupEvent.getDuration()));
        return textView;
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
