/*
 * Fills one feedback list row with the sender's name, the report time, the content and the reply.
 * It reuses convertView when the list offers one. The caller asks for the row with getView and can
 * hide the separator line with hideDashedLine.
 */
package com.miviria.divestory.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miviria.divestory.R;
import com.miviria.divestory.datas.FeedbackReport;
import com.miviria.divestory.datas.UserProfile;

/** One feedback report row: who sent it and when, what was sent, and the reply. */
public class FeedbackItemView {

    private View _view;

    public FeedbackItemView(View convertView, ViewGroup parent, UserProfile user, FeedbackReport report) {
        // Inflating against parent without attaching lets the ListView add the row itself while
        // still applying the parent's layout params. A recycled view already has the same child
        // ids.
        _view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feedback, parent, false);
        ((TextView) _view.findViewById(R.id.itemFeedback_name)).setText(user != null ? user.name : "");
        ((TextView) _view.findViewById(R.id.itemFeedback_time)).setText(report.create_time);
        ((TextView) _view.findViewById(R.id.itemFeedback_content)).setText(report.content);
        ((TextView) _view.findViewById(R.id.itemFeedback_reply)).setText(report.reply);
    }

    public void hideDashedLine(boolean hide) {
        // The line is shown again when hide is false. A recycled row can have had it hidden for an
        // earlier report, so this matters.
        _view.findViewById(R.id.itemFeedback_dashedLine).setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public View getView() {
        return _view;
    }
}
