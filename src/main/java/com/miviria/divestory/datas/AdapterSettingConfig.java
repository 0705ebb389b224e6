/*
 * Shows the watch settings as rows and turns edits and taps into listener calls, while
 * updateSetting folds a frame sent back by the watch into the matching rows. A row's behaviour
 * comes only from its type. Type 10 sends its raw data to pageDetail, types 11 to 16 send 0 to
 * onModify on a tap, and every other type shows an editable value. The list given to the
 * constructor is held and changed in place.
 */
package com.miviria.divestory.datas;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miviria.divestory.R;

import java.util.ArrayList;

/**
 * The watch settings, one row each. A value typed into a row goes to onModify when the keyboard's
 * done key is pressed (type 3 in units, not x 100; a birthday as yyyyMMdd); a tap on a type 10
 * row opens its detail page; a tap on a row without a value (types 11 to 16) marks it for sending.
 */
public class AdapterSettingConfig extends RecyclerView.Adapter<AdapterSettingConfig.ViewHolder> {
    private Context mContext;
    private ArrayList<WatchSettingConfig> configs;
    private AdapterListener listener;

    public interface AdapterListener {
        void onModify(int configGroup, int configType, int value);

        void pageDetail(byte[] detailData);
    }

    public AdapterSettingConfig(Context context, ArrayList<WatchSettingConfig> configs) {
        this.mContext = context;
        this.configs = configs;
    }

    public void setupAdapterListener(AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * A setting frame the watch sent after a change replaces the row of the same type.
     */
    public void updateSetting(byte[] bytes) {
        // The setting type is read from index 2, so a frame needs at least three bytes; null or
        // shorter frames are dropped.
        if (bytes == null || bytes.length < 3) return;
        // Every row with that type is updated, not just the first, and each one is redrawn on its
        // own.
        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).getType() == bytes[2]) {
                configs.get(i).setData(bytes);
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_setting_config, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final WatchSettingConfig config = configs.get(position);
        final int type = config.getType();
        holder.title.setText(mContext.getString(R.string.item_watch_setting_type, type));

        // e.g. type 10 and types 11 to 16 hide the value field, while types 3 or 17 show it.
        boolean hasValue = type != 10 && (type < 11 || type > 16);
        holder.value.setVisibility(hasValue ? View.VISIBLE : View.GONE);
        // Type 3 is stored in hundredths, so 2550 shows as 25. Integer division drops the
        // remainder, so 2599 also shows as 25.
        holder.value.setText(String.valueOf(type == 3 ? config.getValue() / 100 : config.getValue()));
        holder.value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE && listener != null) {
                    try {
                        // Text that does not parse as an int, such as an empty field or "2.5", is
                        // logged and nothing is sent.
                        listener.onModify(config.getGroup(), type, Integer.parseInt(textView.getText().toString()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the action unconsumed, so the editor's default done
                // handling still runs.
                return false;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                // Rows with a value field do nothing on a tap; their change goes out only through
                // the done key.
                if (type == 10) {
                    listener.pageDetail(config.getData());
                } else if (type >= 11 && type <= 16) {
                    listener.onModify(config.getGroup(), type, 0);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return configs.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        EditText value;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.itemSettingConfig_title);
            value = v.findViewById(R.id.itemSettingConfig_value);
        }
    }
}
