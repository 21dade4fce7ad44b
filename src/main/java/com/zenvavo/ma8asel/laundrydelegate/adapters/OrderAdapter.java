/*
 * Shows one Order as a header row with its id and creation date, followed by rows for its items.
 * getItemCount adds a slot for the header, and each item row reads order.items at its adapter
 * position minus one. The last row uses a second layout but the same binding. Placeholder text
 * replaces an id of -1, a null or empty date or title, and a null count or type.
 */
package com.zenvavo.ma8asel.laundrydelegate.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

/**
 * Adapter for each {@link Order} object.
 */
public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes used only to choose layouts and holders; only their being distinct matters.
     */
    private final int TYPE_HEADER = 1;
    private final int TYPE_ITEM = 2;
    private final int TYPE_FOOTER = 3;

    private Context context;
    private Order order;

    private Typeface typeface;

    public OrderAdapter(Context context, Order order) {
        this.context = context;
        this.order = order;

        typeface = AppUtils.loadTypeface(context, 0);
    }

    @Override
    public int getItemCount() {
        // With 3 items there are 4 positions: 0 is the header and 1 to 3 show items[0] to
        // items[2]. order.items must be non-null.
        return order.items.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else if (position == order.items.length) {
            return TYPE_FOOTER;
        }

        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new OrderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order, parent, false));
        } else if (viewType == TYPE_FOOTER) {
            return new DetailViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order_details_view_type_2, parent, false));
        } else {
            return new DetailViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order_details_view_type_1, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        switch (holder.getItemViewType()) {
            case TYPE_HEADER:
                OrderViewHolder orderHolder = (OrderViewHolder) holder;

                // Only -1 means no id; any other value, including 0, is shown with a leading '#',
                // so 42 becomes "#42".
                if (order.id != -1) {
                    orderHolder.orderIdView.setText("#" + order.id);
                } else {
                    orderHolder.orderIdView.setText(context.getResources().getString(R.string.no_id_found));
                }

                // A null date and an empty date both fall back to the same no_date_found string.
                if (order.created_at != null) {
                    if (!order.created_at.isEmpty()) {
                        orderHolder.orderDateView.setText(order.created_at);
                    } else {
                        orderHolder.orderDateView.setText(context.getResources().getString(R.string.no_date_found));
                    }
                } else {
                    orderHolder.orderDateView.setText(context.getResources().getString(R.string.no_date_found));
                }

                break;
            // default covers both TYPE_ITEM and TYPE_FOOTER, since both are built as
            // DetailViewHolder.
            default:
                DetailViewHolder detailHolder = (DetailViewHolder) holder;

                // getAdapterPosition() - 1 maps the row back to its item past the header; the same
                // index is recomputed for every field read below.
                if (order.items[detailHolder.getAdapterPosition() - 1].title != null) {
                    if (!order.items[detailHolder.getAdapterPosition() - 1].title.isEmpty()) {
                        detailHolder.clothesView.setText(order.items[detailHolder.getAdapterPosition() - 1].title);
                    } else {
                        detailHolder.clothesView.setText(context.getResources().getString(R.string.no_title_found));
                    }
                } else {
                    detailHolder.clothesView.setText(context.getResources().getString(R.string.no_title_found));
                }

                String numberOfItems;
                String typeOfItems;

                // pivot itself is read without a null check, so each item needs one; only its
                // count and type may be null, and those fall back to fixed English text rather
                // than string resources.
                if (order.items[detailHolder.getAdapterPosition() - 1].pivot.count != null) {
                    numberOfItems = order.items[detailHolder.getAdapterPosition() - 1].pivot.count;
                } else {
                    numberOfItems = "No count found!";
                }

                if (order.items[detailHolder.getAdapterPosition() - 1].pivot.type != null) {
                    typeOfItems = order.items[detailHolder.getAdapterPosition() - 1].pivot.type;
                } else {
                    typeOfItems = "No types found!";
                }

                // For example, count "2" and type "shirt" give "Number - 2 / shirt".
                detailHolder.dataView.setText("Number - " + numberOfItems + " / " + typeOfItems);

                break;
        }
    }

    /**
     * Looks up the header row's views once, at creation, and applies the shared typeface to all
     * four of its text views.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView orderIdView, orderDateView, firstDetailView, secondDetailView;
        LinearLayout rootLayout;

        OrderViewHolder(View itemView) {
            super(itemView);

            orderIdView = (TextView) itemView.findViewById(R.id.orderId);
            orderDateView = (TextView) itemView.findViewById(R.id.orderDate);
            firstDetailView = (TextView) itemView.findViewById(R.id.h);
            secondDetailView = (TextView) itemView.findViewById(R.id.h2);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.c);

            AppUtils.applyTextViewsTypeface(new TextView[]{orderDateView, firstDetailView, secondDetailView, orderIdView}, typeface);
        }
    }

    /**
     * Serves both item and footer rows, so both detail layouts must contain the clothes and data
     * ids looked up here.
     */
    class DetailViewHolder extends RecyclerView.ViewHolder {
        TextView clothesView, dataView;

        DetailViewHolder(View itemView) {
            super(itemView);

            clothesView = (TextView) itemView.findViewById(R.id.clothes);
            dataView = (TextView) itemView.findViewById(R.id.data);

            AppUtils.applyTextViewsTypeface(new TextView[]{clothesView, dataView}, typeface);
        }
    }
}
