/*
 * Shows a challenge as one block of text. The view is a bare TextView, filled in when
 * GetChallengeInfoTask reports back with the challenge's title, dates, member count and
 * description. The fragment registers with MWMainActivity while resumed and unregisters when
 * paused.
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
import com.miviria.divestory.frgs.utils.GetChallengeInfoTask;
import com.miviria.divestory.frgs.utils.MWFragment;

/** One group challenge's details. */
public class GroupChallengeDetailFragment extends MWFragment {

    /**
     * The id is given by newInstance and read in onCreateView to start the query.
     */
    private String challengeId;

    /**
     * The id is set directly on the new fragment rather than passed in an argument Bundle.
     */
    public static GroupChallengeDetailFragment newInstance(String challengeId) {
        GroupChallengeDetailFragment f = new GroupChallengeDetailFragment();
        f.challengeId = challengeId;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A clickable view consumes its own touches, so taps on this screen do not fall through to
        // views behind it. The white background keeps those views from showing.
        final TextView textView = new TextView(getActivity());
        textView.setBackgroundColor(Color.WHITE);
        textView.setClickable(true);
        // A new query runs every time the view is created. Until it answers, the text stays empty.
        GetChallengeInfoTask task = new GetChallengeInfoTask(getActivity(), challengeId);
        task.setTaskCallback((ok, info) -> {
            // On failure or a null result the text is left as it is. No message is shown.
            if (!ok || info == null) return;
            textView.setText(getString(R.string.challenge_detail, info.title, info.start_date, info.end_date,
                    info.member_count, info.description));
        });
        task.execute();
        return textView;
    }

    /**
     * The fragment is in the activity's fragment list only between onResume and onPause.
     */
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
