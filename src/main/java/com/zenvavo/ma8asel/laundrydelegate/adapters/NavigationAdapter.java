/*
 * Fills a navigation drawer list with a header row followed by one row per menu string. The header
 * shows a name chosen once in the constructor from the stored role: the laundry's title or the
 * user's name. The other rows take their text from menuItems shifted by one for the header, pass
 * clicks to the listener set through setOnItemClickListener, and highlight the row whose position
 * equals NavDrawerFragment.selectedItem. The last row is inflated from a second layout but bound
 * like the others.
 */
package com.zenvavo.ma8asel.laundrydelegate.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.fragments.NavDrawerFragment;
import com.zenvavo.ma8asel.laundrydelegate.models.Laundry;
import com.zenvavo.ma8asel.laundrydelegate.models.User;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; only their being distinct matters.
     */
    private final int TYPE_ITEM = 1;
    private final int TYPE_FOOTER = 2;
    private final int TYPE_HEADER = 3;

    private String headerName;
    private Context context;
    private String[] menuItems;
    private Typeface typeface;

    public NavigationAdapter(Context context, String[] menuItems) {
        this.context = context;
        this.menuItems = menuItems;

        typeface = AppUtils.loadTypeface(context, 0);

        // Runs once, so the header keeps the value Laundry.laundry or User.user held when the
        // adapter was built. The call relies on getPrefString returning a non-null string, since
        // equals is invoked on its result.
        if (AppUtils.getPrefString(context, "role").equals("laundry")) {
            headerName = Laundry.laundry.title;
        } else {
            headerName = User.user.name;
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header: with 5 menu items there are 6 positions, 0 for the header
        // and 1 to 5 for menuItems[0] to menuItems[4].
        return menuItems.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else if (position == menuItems.length) {
            return TYPE_FOOTER;
        }

        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_nav_header_home, parent, false));
        } else if (viewType == TYPE_FOOTER) {
            return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_nav_2, parent, false));
        } else {
            return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_nav_1, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        switch (holder.getItemViewType()) {
            case TYPE_HEADER:
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

                // headerName is null when the chosen model field is null, and the no_name
                // placeholder is shown instead.
                if (headerName != null) {
                    headerHolder.accountType.setText(headerName);
                } else {
                    headerHolder.accountType.setText(context.getResources().getString(R.string.no_name));
                }

                break;
            case TYPE_ITEM:
            case TYPE_FOOTER:
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // Subtracting 1 undoes the header offset added in getItemCount.
                itemHolder.nameView.setText(menuItems[itemHolder.getAdapterPosition() - 1]);

                // A new click listener is set on each bind. It reads getAdapterPosition() at click
                // time, so the reported position stays current if rows moved after binding.
                // setOnItemClickListener needs to have been called before a row is clicked.
                itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(itemHolder.getAdapterPosition());
                    }
                });

                // NavDrawerFragment.selectedItem uses the same adapter positions that are passed to
                // onItemClick, with the header counted.
                if (NavDrawerFragment.selectedItem == itemHolder.getAdapterPosition()) {
                    // Both branches set a color so a recycled holder never keeps the highlight
                    // from the row it showed before.
                    itemHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
                } else {
                    itemHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                }

                break;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Non-static so the constructor can apply the adapter's typeface; item rows use the same
     * typeface.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView accountType;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            accountType = (TextView) itemView.findViewById(R.id.accountType);
            accountType.setTypeface(typeface);
        }

    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        TextView nameView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            itemLayout = (LinearLayout) itemView.findViewById(R.id.item);
            nameView = (TextView) itemView.findViewById(R.id.name);

            AppUtils.applyTextViewsTypeface(new TextView[]{nameView}, typeface);
        }
    }
}
