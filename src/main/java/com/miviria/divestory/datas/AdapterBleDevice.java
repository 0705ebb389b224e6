/*
 * Shows scanned watches in a RecyclerView and reports a tapped row's device to the listener. The
 * list passed to the constructor is held, not copied, so add and append also change the caller's
 * list. add replaces or extends the rows in one step and redraws them all. append instead queues a
 * single insert on the main thread, so each scan hit adds one row at the end.
 */
package com.miviria.divestory.datas;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miviria.divestory.R;

import java.util.ArrayList;

/**
 * The watches found by the scan; a tap on a row hands its device to the listener.
 */
public class AdapterBleDevice extends RecyclerView.Adapter<AdapterBleDevice.ViewHolder> {
    private Context mContext;
    private ArrayList<MWBleDevice> devices;
    private AdapterListener listener;
    /**
     * Bound to the main looper, so runnables posted by append run on the UI thread in the order
     * they were posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface AdapterListener {
        void onSelect(MWBleDevice mwBleDev);
    }

    public AdapterBleDevice(Context context, ArrayList<MWBleDevice> devices) {
        this.mContext = context;
        this.devices = devices;
    }

    public void setupAdapterListener(AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * With replace true the current rows are cleared before list is appended. notifyDataSetChanged
     * then redraws every row, since any position may have moved.
     */
    public void add(ArrayList<MWBleDevice> list, boolean replace) {
        if (replace) devices.clear();
        devices.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Called from the scan callback thread, so the list changes on the UI thread.
     */
    public void append(final MWBleDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                devices.add(device);
                // The new row's index is taken after the add as size minus one, e.g. a third
                // device lands at position 2.
                notifyItemInserted(devices.size() - 1);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_ble_device, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MWBleDevice device = devices.get(position);
        holder.name.setText(device.getDevice().getName());
        holder.address.setText(device.getDevice().getAddress());
        // The click listener is set again on each bind, so a recycled row reports the device it
        // shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps made before setupAdapterListener is called are ignored.
                if (listener != null) listener.onSelect(device);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView address;

        ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.itemBleDevice_name);
            address = v.findViewById(R.id.itemBleDevice_address);
        }
    }
}
