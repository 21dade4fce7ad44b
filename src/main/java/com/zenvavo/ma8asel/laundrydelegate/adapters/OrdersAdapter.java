/*
 * Shows a list of orders for the delegate screens, each row inflated from item_order with the
 * order's date and id and a divider whose visibility depends on the order's type. Tapping a row
 * opens OrderDetailsForDelegateActivity with the order and the caller-supplied "from" string as
 * extras. The activity is started from the hosting fragment, so the result returns there. The
 * typeface is loaded once in the constructor and applied by each view holder when it is built.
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
import com.zenvavo.ma8asel.laundrydelegate.activities.delegate.OrderDetailsForDelegateActivity;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import java.util.ArrayList;

public class OrdersAdapter extends RecyclerView.Adapter {

    private ArrayList<Order> orders;
    private Context context;
    private Typeface typeface;
    /**
     * Passed through unchanged as the "from" extra of every details intent.
     */
    private String from;
    private Fragment fragment;

    public OrdersAdapter(Context context, ArrayList<Order> orders, String from, Fragment fragment) {
        this.context = context;
        this.orders = orders;
        this.from = from;
        this.fragment = fragment;
        // Must be set before any holder is created, because OrderViewHolder reads it in its
        // constructor.
        typeface = AppUtils.loadTypeface(context, 0);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createOrderViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        bindOrder((OrderViewHolder) vh, i);

    }

    /**
     * Reads the order through holder.getAdapterPosition() in every lookup; the position argument
     * is never used.
     */
    public void bindOrder(final OrderViewHolder holder, int position) {
        // Both branches set the divider because holders are reused and would otherwise keep a
        // previous row's visibility. A type of "normal" hides it and any other type shows it; type
        // must be non-null for this comparison.
        if (orders.get(holder.getAdapterPosition()).type.equals("normal")) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent orderDetailsIntent = new Intent(context, OrderDetailsForDelegateActivity.class);
                // The order is looked up when tapped, not when bound.
                orderDetailsIntent.putExtra("order", orders.get(holder.getAdapterPosition()));
                orderDetailsIntent.putExtra("from", from);
                // Request code 0 sends the result to this fragment's onActivityResult.
                fragment.startActivityForResult(orderDetailsIntent, 0);

            }
        });

        // A null created_at and an empty one both fall back to no_date_found.
        if (orders.get(holder.getAdapterPosition()).created_at != null) {
            if (!orders.get(holder.getAdapterPosition()).created_at.isEmpty())
                holder.orderDateText.setText(orders.get(holder.getAdapterPosition()).created_at);
            else
                holder.orderDateText.setText(context.getResources().getString(R.string.no_date_found));
        } else
            holder.orderDateText.setText(context.getResources().getString(R.string.no_date_found));

        // -1 marks a missing id; id 7 shows as "#7".
        if (orders.get(holder.getAdapterPosition()).id != -1)
            holder.orderIdText.setText("#" + orders.get(holder.getAdapterPosition()).id);
        else
            holder.orderIdText.setText(context.getResources().getString(R.string.no_id_found));

    }

    public OrderViewHolder createOrderViewHolder(ViewGroup parent, int viewType) {
        return new OrderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order, parent, false));
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView orderIdText;
        TextView headerLabel;
        View divider;
        TextView orderDateText;
        LinearLayout container;

        OrderViewHolder(View view) {
            super(view);
            orderIdText = (TextView) view.findViewById(R.id.orderId);
            orderDateText = (TextView) view.findViewById(R.id.orderDate);
            container = (LinearLayout) view.findViewById(R.id.c);
            headerLabel = (TextView) view.findViewById(R.id.h);
            // The divider is a plain View, so it is left out of the typeface call below.
            divider = view.findViewById(R.id.line);

            AppUtils.applyTextViewsTypeface(new TextView[]{orderDateText, headerLabel, orderIdText}, typeface);
        }
    }
}
