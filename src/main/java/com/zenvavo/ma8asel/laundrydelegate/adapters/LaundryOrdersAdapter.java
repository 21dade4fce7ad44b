/*
 * Shows a scrolling list of laundry orders, each row inflated from item_order and filled with the
 * order's date and id, with resource strings shown when either is missing. Tapping a row opens
 * OrderDetailsForLaundryActivity with that order as the "order" extra. The activity is started
 * from the hosting fragment, so the result comes back to it. One typeface is loaded in the
 * constructor and applied to each row's text views as its holder is built.
 */
package com.zenvavo.ma8asel.laundrydelegate.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.activities.laundry.OrderDetailsForLaundryActivity;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import java.util.ArrayList;

public class LaundryOrdersAdapter extends RecyclerView.Adapter {

    private Context context;
    private Typeface typeface;
    private ArrayList<Order> orders;
    /**
     * The details screen is started through this fragment, so results with request code 0 arrive
     * in its onActivityResult.
     */
    private Fragment fragment;

    public LaundryOrdersAdapter(Context context, ArrayList<Order> orders, Fragment fragment) {
        this.context = context;
        this.orders = orders;
        this.fragment = fragment;

        // Must be set before any holder is created, because the inner view holder reads this field
        // in its constructor.
        typeface = AppUtils.loadTypeface(context, 0);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createLaundryOrderViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        bindOrder((LaundryOrderViewHolder) vh, i);
    }

    /**
     * Reads the order through holder.getAdapterPosition() in every lookup; the position argument
     * is never used.
     */
    public void bindOrder(final LaundryOrderViewHolder holder, int position) {

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent orderDetailsIntent = new Intent(context, OrderDetailsForLaundryActivity.class);
                // The order is looked up when tapped, not when bound.
                orderDetailsIntent.putExtra("order", orders.get(holder.getAdapterPosition()));
                fragment.startActivityForResult(orderDetailsIntent, 0);
            }
        });

        // A null created_at and an empty one both show the no_date_found string.
        if (orders.get(holder.getAdapterPosition()).created_at != null) {
            if (!orders.get(holder.getAdapterPosition()).created_at.isEmpty())
                holder.orderDateText.setText(orders.get(holder.getAdapterPosition()).created_at);
            else
                holder.orderDateText.setText(context.getResources().getString(R.string.no_date_found));
        } else
            holder.orderDateText.setText(context.getResources().getString(R.string.no_date_found));

        // An id of -1 marks a missing id; any other value gets a leading "#", so id 42 shows as
        // "#42".
        if (orders.get(holder.getAdapterPosition()).id != -1)
            holder.orderIdText.setText("#" + orders.get(holder.getAdapterPosition()).id);
        else
            holder.orderIdText.setText(context.getResources().getString(R.string.no_id_found));
    }

    public LaundryOrderViewHolder createLaundryOrderViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, because the RecyclerView adds the row itself.
        return new LaundryOrderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order, parent, false));
    }

    class LaundryOrderViewHolder extends RecyclerView.ViewHolder {

        LinearLayout container;
        TextView headerLabel;
        TextView orderDateText;
        TextView orderIdText;


        LaundryOrderViewHolder(View view) {
            super(view);
            orderIdText = (TextView) view.findViewById(R.id.orderId);
            orderDateText = (TextView) view.findViewById(R.id.orderDate);

            container = (LinearLayout) view.findViewById(R.id.c);
            headerLabel = (TextView) view.findViewById(R.id.h);
            // Applies the adapter's shared typeface once, at creation; headerLabel is only styled
            // here and binding never changes it.
            AppUtils.applyTextViewsTypeface(new TextView[]{orderDateText, headerLabel, orderIdText}, typeface);
        }
    }
}
