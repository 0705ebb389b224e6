/*
 * Feeds a ListView with summary rows, draws each as a year row or a month row, and passes a tapped
 * row's item to the listener. The rows form a flat list, so the caller decides their order, such
 * as a year followed by its months. add appends to or replaces them.
 */
package com.miviria.divestory.datas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miviria.divestory.R;

import java.util.ArrayList;

/** The rows of the dive log summary: a year row (type 1) followed by its month rows (type 2). */
public class RecordSummaryNewAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The adapter's own list. add copies the given references into it, so later changes to the
     * caller's list do not show until add is called again.
     */
    private ArrayList<RecordSummaryNew> summaries = new ArrayList<>();
    private AdapterListener adapterListener;

    public interface AdapterListener {
        void onClick(RecordSummaryNew recordSummaryNew);
    }

    public RecordSummaryNewAdapter(Context context) {
        mContext = context;
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public void add(ArrayList<RecordSummaryNew> list, boolean reset) {
        if (reset) summaries.clear();
        summaries.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return summaries.size();
    }

    @Override
    public RecordSummaryNew getItem(int position) {
        return summaries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id is not tied to one item once rows are reset.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Its texts, background and click listener are all set
        // again below, so nothing from its previous item remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_record_summary, parent, false);
        }
        final RecordSummaryNew item = getItem(position);
        TextView textViewDate = convertView.findViewById(R.id.itemRecordSummary_date);
        TextView textViewCount = convertView.findViewById(R.id.itemRecordSummary_count);
        // Only summary type 1 is drawn as a year; any other value, including the default 0, is
        // drawn as a month.
        if (item.getSummaryType() == 1) {
            textViewDate.setText(String.valueOf(item.getYear()));
            convertView.setBackgroundResource(R.color.summary_year_bg);
        } else {
            // The month is padded to two digits, e.g. year 7 and month 3 show as "7/03".
            textViewDate.setText(String.format("%d/%02d", item.getYear(), item.getMonth()));
            convertView.setBackgroundResource(R.color.summary_month_bg);
        }
        textViewCount.setText(mContext.getString(R.string.item_dive_log_count, item.getCount()));
        // A new listener is set on each call, so a tap reports the item this row shows now.
        // Nothing happens if no listener is set.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterListener != null) adapterListener.onClick(item);
            }
        });
        return convertView;
    }
}
