/*
 * Shows strings as tappable text rows in a swipeable list, with an optional footer row after them.
 * A tap is passed to the registered listener together with the row's position and text. Entries in
 * the base adapter's items are read as Strings. getItemCount and getItemViewType let the footer
 * exist only when it is enabled and at least one string is present, and the create and bind
 * methods branch on that view type.
 */
package com.gallatia.nautilus.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatia.nautilus.R;

public class SearchRecordAdapter extends BaseRecycleSwipeViewAdapter {


    /**
     * View type of the footer row; text rows use type 0.
     */
    public final static int FOOT_VIEW_TYPE = 1;
    private boolean showFooter = false;
    private Activity activity;
    /**
     * Optional; while it is null, tapping a row does nothing.
     */
    private OnItemClickListener onItemClickListener;

    public SearchRecordAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The whole list is redrawn because switching the footer changes the row count.
     */
    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == FOOT_VIEW_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.foot_view, parent, false);
            viewHolder = new FootViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_name, parent, false);
            viewHolder = new ItemViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        if (getItemViewType(pos) == FOOT_VIEW_TYPE) {
            FootViewHolder footHolder = (FootViewHolder) holder;
            // The footer text is visible only when the footer is enabled and the list is not
            // empty.
            if (showFooter && items.size() != 0) {
                footHolder.noMoreView.setVisibility(View.VISIBLE);
            } else {
                //不显示
                footHolder.noMoreView.setVisibility(View.GONE);
            }
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Entries must be Strings here; any other type makes the cast throw
            // ClassCastException.
            final String text = (String)items.get(pos);
            itemViewHolder.nameView.setText(text);
            itemViewHolder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at tap time, so a listener set after binding still
                    // receives taps.
                    if (onItemClickListener != null) {
                        // The position passed is the one captured at bind time, and the text is
                        // the string bound to the row.
                        onItemClickListener.onItemClick(pos,text);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With the footer on, the extra last position is the footer. For example, 4 terms with the
        // footer on give 5 rows, and position 4 is the footer.
        if (showFooter && position == getItemCount() - 1) {
            return FOOT_VIEW_TYPE;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // An empty list returns 0 even with the footer on, so the footer never appears alone.
        if (items.size() == 0) {
            return 0;
        } else {
            return showFooter ? items.size() + 1 : items.size();
        }
    }

    /**
     * Replaces any earlier listener, and rows already bound use the new one because they read the
     * field when tapped.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipeLayout;
    }

    /**
     * Receives the tapped row's position and its text.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, String text);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
        }
    }

    /**
     * Holds the text view that onBindViewHolder shows or hides on the footer row.
     */
    public class FootViewHolder extends RecyclerView.ViewHolder {
        TextView noMoreView;

        public FootViewHolder(View view) {
            super(view);
            noMoreView = view.findViewById(R.id.no_more_data);
        }
    }
}
