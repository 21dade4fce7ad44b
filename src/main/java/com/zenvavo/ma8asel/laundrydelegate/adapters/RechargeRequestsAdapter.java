/*
 * Shows a list of recharge requests using the same item_order row layout as the order lists,
 * filling each row with the request's date and id. Tapping a row opens
 * RequestRechargeDetailsActivity with that request. The activity is started from the hosting
 * fragment, so its result returns there with request code 0. The typeface is loaded once in the
 * constructor and applied to each row's text views when its holder is built.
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
import com.zenvavo.ma8asel.laundrydelegate.activities.delegate.RequestRechargeDetailsActivity;
import com.zenvavo.ma8asel.laundrydelegate.models.RequestRecharge;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import java.util.ArrayList;

public class RechargeRequestsAdapter extends RecyclerView.Adapter {

    private ArrayList<RequestRecharge> requests;
    private Context context;
    private Typeface typeface;
    private Fragment fragment;

    public RechargeRequestsAdapter(Context context, ArrayList<RequestRecharge> requests,Fragment fragment) {
        this.context = context;
        this.requests = requests;
        this.fragment = fragment;
        // Set before any holder exists, because RechargeViewHolder reads it in its constructor.
        typeface = AppUtils.loadTypeface(context, 0);
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createRechargeViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        bindRequest((RechargeViewHolder) vh, i);
    }

    /**
     * Reads the request through holder.getAdapterPosition() in every lookup; the position argument
     * is never used.
     */
    public void bindRequest(final RechargeViewHolder holder, int position) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent orderDetailsIntent = new Intent(context, RequestRechargeDetailsActivity.class);
                // Passed under the key "request", not "order". The request is read at tap time.
                orderDetailsIntent.putExtra("request", requests.get(holder.getAdapterPosition()));
                fragment.startActivityForResult(orderDetailsIntent, 0);
            }
        });

        // A null created_at and an empty one both fall back to no_date_found.
        if (requests.get(holder.getAdapterPosition()).created_at != null) {
            if (!requests.get(holder.getAdapterPosition()).created_at.isEmpty())
                holder.orderDateText.setText(requests.get(holder.getAdapterPosition()).created_at);
            else
                holder.orderDateText.setText(context.getResources().getString(R.string.no_date_found));
        } else
            holder.orderDateText.setText(context.getResources().getString(R.string.no_date_found));

        // -1 marks a missing id; id 15 is shown as "#15".
        if (requests.get(holder.getAdapterPosition()).id != -1)
            holder.orderIdText.setText("#" + requests.get(holder.getAdapterPosition()).id);
        else
            holder.orderIdText.setText(context.getResources().getString(R.string.no_id_found));

    }

    /**
     * Reuses the order row layout, so the holder below looks up the same view ids as the order
     * adapters.
     */
    public RechargeViewHolder createRechargeViewHolder(ViewGroup parent, int viewType) {
        return new RechargeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order, parent, false));
    }

    class RechargeViewHolder extends RecyclerView.ViewHolder {
        TextView orderIdText;
        TextView headerLabel;
        View divider;
        TextView orderDateText;
        LinearLayout container;

        RechargeViewHolder(View view) {
            super(view);
            orderIdText = (TextView) view.findViewById(R.id.orderId);
            orderDateText = (TextView) view.findViewById(R.id.orderDate);
            container = (LinearLayout) view.findViewById(R.id.c);
            headerLabel = (TextView) view.findViewById(R.id.h);
            divider = view.findViewById(R.id.line);

            // Only the three text views get the shared typeface.
            AppUtils.applyTextViewsTypeface(new TextView[]{orderDateText, headerLabel, orderIdText}, typeface);
        }
    }
}
