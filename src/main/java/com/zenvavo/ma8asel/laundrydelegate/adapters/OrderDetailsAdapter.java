/*
 * Shows one order's details as a list whose first row is a header built from the order and its
 * user, followed by one row per clothing item. getItemCount and getItemViewType size the list from
 * the items array passed in, while binding reads entries from order.items, so order.items must
 * hold at least as many entries as that array. The header's content depends on the "role" string
 * read from preferences, both when the header holder is built and when it is bound. The holders
 * are inner classes so they can use the adapter's context and shared typeface.
 */
package com.zenvavo.ma8asel.laundrydelegate.adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.models.Item;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

public class OrderDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context context;

    /**
     * View type codes; their values only need to differ from one another.
     */
    private final int TYPE_HEADER = 1;
    private final int TYPE_ITEM = 2;
    private final int TYPE_FOOTER = 3;

    private Order order;
    /**
     * Only its length is used, to size the list and place the footer; the text of each row comes
     * from order.items.
     */
    private Item[] items;

    private Typeface typeface;

    public OrderDetailsAdapter(Context context, Order order, Item[] items) {
        this.context = context;
        this.order = order;
        this.items = items;

        typeface = AppUtils.loadTypeface(context, 0);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so three items give four rows and an empty array gives the
        // header alone.
        return items.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header, and position items.length, the last row, is the footer. With
        // three items, positions 1 and 2 are items and 3 is the footer. With one item, position 1
        // is already the footer.
        return position == 0 ? TYPE_HEADER : (position == items.length ? TYPE_FOOTER : TYPE_ITEM);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The footer gets its own layout but the same ItemViewHolder, so it is bound exactly like
        // an item row, showing the last entry.
        return viewType == TYPE_HEADER ? new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order_details_header, viewGroup, false)) : (viewType == TYPE_FOOTER ? new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order_details_view_type_2,viewGroup,false)) : new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order_details_view_type_1,viewGroup,false)));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        // Only the header case casts to HeaderViewHolder. The default branch casts to ItemViewHolder,
        // which covers both footer and item rows.
        switch (vh.getItemViewType()) {
            case TYPE_HEADER:
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder) vh;
                if (order.orderUser.mobile != null) {
                    if (!order.orderUser.mobile.isEmpty()) {
                        // Underlines the whole number so it reads as tappable.
                        SpannableString content = new SpannableString(order.orderUser.mobile);
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        headerViewHolder.phoneText.setText(content);
                        headerViewHolder.phoneText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + order.orderUser.mobile));
                                // Without CALL_PHONE the tap only asks for the permission and
                                // places no call; the user has to tap again once it is granted.
                                if (AppUtils.lacksPermissions(context, new String[]{Manifest.permission.CALL_PHONE})) {
                                    AppUtils.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE});
                                } else {
                                    context.startActivity(callIntent);
                                }
                            }
                        });
                    } else
                        headerViewHolder.phoneText.setText(context.getResources().getString(R.string.no_date_found));
                } else
                    headerViewHolder.phoneText.setText(context.getResources().getString(R.string.no_date_found));

                // -1 marks a missing id; id 42 shows as "#42".
                if (order.id != -1)
                    headerViewHolder.orderIdText.setText("#" + order.id);
                else
                    headerViewHolder.orderIdText.setText(context.getResources().getString(R.string.no_id_found));

                // A null created_at and an empty one both fall back to no_date_found.
                if (order.created_at != null) {
                    if (!order.created_at.isEmpty())
                        headerViewHolder.orderDateText.setText(order.created_at);
                    else
                        headerViewHolder.orderDateText.setText(context.getResources().getString(R.string.no_date_found));
                } else
                    headerViewHolder.orderDateText.setText(context.getResources().getString(R.string.no_date_found));

                // -1 marks a missing cost; otherwise the amount is followed by a space and the sr
                // string, so cost 25 shows as "25 " plus that string.
                if (order.cost != -1) {
                    headerViewHolder.costText.setText(order.cost + " " + context.getResources().getString(R.string.sr));
                } else {
                    headerViewHolder.costText.setText(context.getResources().getString(R.string.no_cost_found));
                }

                // A null or empty address shows no_address_found.
                if (order.orderUser.address != null) {
                    if (!order.orderUser.address.isEmpty())
                        headerViewHolder.addressText.setText(order.orderUser.address);
                    else
                        headerViewHolder.addressText.setText(context.getResources().getString(R.string.no_address_found));
                } else
                    headerViewHolder.addressText.setText(context.getResources().getString(R.string.no_address_found));

                // A null or empty detailed address shows its own fallback string.
                if (order.orderUser.detailed_address != null) {
                    if (!order.orderUser.detailed_address.isEmpty())
                        headerViewHolder.addressDetailsText.setText(order.orderUser.detailed_address);
                    else
                        headerViewHolder.addressDetailsText.setText(context.getResources().getString(R.string.no_address_detaoled_found));
                } else
                    headerViewHolder.addressDetailsText.setText(context.getResources().getString(R.string.no_address_detaoled_found));

                // "d_receiver" shows the pickup time, "d_sender" shows the receive time and the
                // laundry name, and any other role hides the whole time section.
                if (AppUtils.getPrefString(context, "role").equals("d_receiver")) {
                    headerViewHolder.timeLabel.setText(context.getResources().getString(R.string.pickup_time));
                    // A null or empty pickup time shows no_pickup_time_found.
                    if (order.pickup_time != null) {
                        if (!order.pickup_time.isEmpty())
                            headerViewHolder.timeText.setText(order.pickup_time);
                        else
                            headerViewHolder.timeText.setText(context.getResources().getString(R.string.no_pickup_time_found));
                    } else
                        headerViewHolder.timeText.setText(context.getResources().getString(R.string.no_pickup_time_found));
                } else if (AppUtils.getPrefString(context, "role").equals("d_sender")) {
                    headerViewHolder.timeLabel.setText(context.getResources().getString(R.string.receive_time));
                    // A null or empty receive time shows no_receive_time_found.
                    if (order.receive_time != null) {
                        if (!order.receive_time.isEmpty())
                            headerViewHolder.timeText.setText(order.receive_time);
                        else
                            headerViewHolder.timeText.setText(context.getResources().getString(R.string.no_receive_time_found));
                    } else
                        headerViewHolder.timeText.setText(context.getResources().getString(R.string.no_receive_time_found));
                    // The laundry section is made visible only for this role; for other roles its
                    // visibility stays as the layout sets it.
                    headerViewHolder.laundryLayout.setVisibility(View.VISIBLE);
                    if (order.laundry != null) {
                        if (!order.laundry.isEmpty())
                            headerViewHolder.laundryNameText.setText(order.laundry);
                        else
                            headerViewHolder.laundryNameText.setText(context.getResources().getString(R.string.no_laundry_name));
                    } else
                        headerViewHolder.laundryNameText.setText(context.getResources().getString(R.string.no_laundry_name));
                } else {
                    // Hides the label and the value together, so no empty time row is left.
                    headerViewHolder.timeLayout.setVisibility(View.GONE);
                }
                break;
            default:
                // position 0 is the header, so items start at index position - 1
                ItemViewHolder itemViewHolder = (ItemViewHolder) vh;
                // A null or empty title falls back to no_title_found.
                if (order.items[itemViewHolder.getAdapterPosition() - 1].title != null) {
                    if (!order.items[itemViewHolder.getAdapterPosition() - 1].title.isEmpty())
                        itemViewHolder.clothesText.setText(order.items[itemViewHolder.getAdapterPosition() - 1].title);
                    else
                        itemViewHolder.clothesText.setText(context.getResources().getString(R.string.no_title_found));
                } else
                    itemViewHolder.clothesText.setText(context.getResources().getString(R.string.no_title_found));

                // A missing count or type is replaced by fixed English text, not by a resource
                // string.
                String number = order.items[itemViewHolder.getAdapterPosition() - 1].pivot.count != null ? order.items[itemViewHolder.getAdapterPosition() - 1].pivot.count : "No count found!";
                String types = order.items[itemViewHolder.getAdapterPosition() - 1].pivot.type != null ? order.items[itemViewHolder.getAdapterPosition() - 1].pivot.type : "No types found!";

                // For count "3" and a null type this shows "Number - 3 / No types found!".
                itemViewHolder.dataText.setText("Number - " + number + " / " + types);

                break;
        }
    }


    /**
     * Serves both item rows and the footer row; only the inflated layout differs.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView dataText;
        TextView clothesText;

        ItemViewHolder(View view) {
            super(view);
            clothesText = (TextView) view.findViewById(R.id.clothes);
            dataText = (TextView) view.findViewById(R.id.data);

            // Styled once at creation; rebinding does not change the font.
            AppUtils.applyTextViewsTypeface(new TextView[]{dataText,clothesText},typeface);
        }
    }

    /**
     * Header holder; the heading fields are looked up only so they receive the typeface.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView orderIdText;
        TextView orderDateText;
        LinearLayout laundryLayout;
        LinearLayout timeLayout;
        LinearLayout costLayout;
        LinearLayout container;
        TextView heading1;
        TextView heading2;
        TextView heading3;
        TextView heading4;
        TextView heading5;
        TextView timeText;
        TextView timeLabel;
        TextView addressText;
        TextView addressDetailsText;
        TextView phoneText;
        TextView laundryNameText;
        TextView laundryNameHeader;
        TextView costText;

        HeaderViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.c);
            orderIdText = (TextView) view.findViewById(R.id.orderId);
            orderDateText = (TextView) view.findViewById(R.id.orderDate);
            heading1 = (TextView) view.findViewById(R.id.h1);
            heading2 = (TextView) view.findViewById(R.id.h2);
            heading3 = (TextView) view.findViewById(R.id.h3);
            heading4 = (TextView) view.findViewById(R.id.h4);
            heading5 = (TextView) view.findViewById(R.id.h5);
            timeLabel = (TextView) view.findViewById(R.id.h);
            costText = (TextView) view.findViewById(R.id.cost);
            timeText = (TextView) view.findViewById(R.id.time);
            addressText = (TextView) view.findViewById(R.id.address);
            phoneText = (TextView) view.findViewById(R.id.phone);
            laundryLayout = (LinearLayout) view.findViewById(R.id.laundryLayout);
            laundryNameHeader = (TextView) view.findViewById(R.id.laundryNameHeader);
            laundryNameText = (TextView) view.findViewById(R.id.laundryName);
            costLayout = (LinearLayout) view.findViewById(R.id.costLayout);
            addressDetailsText = (TextView) view.findViewById(R.id.addressDetails);

            // The cost row is shown only for "d_receiver". This is decided once, when the header
            // holder is created, not on each bind.
            if (AppUtils.getPrefString(context, "role").equals("d_receiver")) {
                costLayout.setVisibility(View.VISIBLE);
            } else {
                costLayout.setVisibility(View.GONE);
            }

            // Binding hides this section for roles other than "d_receiver" and "d_sender".
            timeLayout = (LinearLayout) view.findViewById(R.id.mTime);


            AppUtils.applyTextViewsTypeface(new TextView[]{orderIdText, orderDateText, costText, timeLabel, heading1, heading2, heading5, heading3, heading4, timeText, addressText, phoneText, addressDetailsText, laundryNameHeader, laundryNameText}, typeface);
        }
    }

}
