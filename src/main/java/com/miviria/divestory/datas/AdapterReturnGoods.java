/*
 * Lists an order's products for a return request, one row per product with its name and quantity.
 * The constructor keeps the caller's list, which add clears and refills in place. A tap passes the
 * product and that row's own radio button to the listener, which decides whether to check it. The
 * adapter itself never checks or clears a button.
 */
package com.miviria.divestory.datas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miviria.divestory.R;

import java.util.ArrayList;

/** Rows of an order's products for a return request; a tap hands the product and its radio button on. */
public class AdapterReturnGoods extends RecyclerView.Adapter<AdapterReturnGoods.ViewHolder> {

    private Context mContext;
    private ArrayList<OrderReturnForm.Product> products;
    private AdapterListener adapterListener;

    public interface AdapterListener {
        void onSelectProduct(OrderReturnForm.Product product, RadioButton radioButton);
    }

    public AdapterReturnGoods(Context context, ArrayList<OrderReturnForm.Product> products) {
        this.mContext = context;
        this.products = products;
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    /**
     * With reset true the rows are emptied first. A null list adds nothing but still triggers a
     * redraw, so a reset with null leaves an empty list.
     */
    public void add(ArrayList<OrderReturnForm.Product> list, boolean reset) {
        if (reset) products.clear();
        if (list != null) products.addAll(list);
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        RadioButton radioButton;
        TextView textViewName;

        ViewHolder(View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.itemReturnGoods_radio);
            textViewName = itemView.findViewById(R.id.itemReturnGoods_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_return_goods, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final OrderReturnForm.Product product = products.get(position);
        // e.g. name "Mask" with quantity 2 shows as "Mask x2".
        holder.textViewName.setText(product.name + " x" + product.quantity);
        // The listener is set anew on each bind, so a recycled row hands over its current product
        // and radio button. Without a listener the tap is ignored.
        holder.itemView.setOnClickListener(v -> {
            if (adapterListener != null) adapterListener.onSelectProduct(product, holder.radioButton);
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
