/*
 * Shows recharge records as swipeable rows, with an optional footer row after the last record. The
 * entries come from the base adapter's items as HashMap rows, and each is converted to a
 * RechargeLog only when its row is bound. getItemCount and getItemViewType together decide whether
 * the last position is the footer. onCreateViewHolder and onBindViewHolder then pick the layout
 * and holder from that view type.
 */
package com.gallatia.nautilus.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.model.RechargeLog;
import com.gallatia.nautilus.util.BeanConverter;

import java.util.HashMap;

public class RechargeLogsAdapter extends BaseRecycleSwipeViewAdapter {

    /**
     * View type of the footer row; record rows use type 0.
     */
    public final static int FOOT_VIEW_TYPE = 1;
    /**
     * When true and at least one record exists, one footer row follows the records.
     */
    private boolean showFooter = false;
    protected SwipeItemRecyclerMangerImpl swipeItemManager = new SwipeItemRecyclerMangerImpl(this);
    private Activity activity;

    public RechargeLogsAdapter(Activity activity) {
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
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_recharge_logs_view, parent, false);
            viewHolder = new ItemViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (getItemViewType(pos) == FOOT_VIEW_TYPE) {
            FootViewHolder footHolder = (FootViewHolder) holder;
            // The footer text is visible only when the footer is enabled and there is at least one
            // record.
            if (showFooter && items.size() != 0) {
                footHolder.noMoreView.setVisibility(View.VISIBLE);
            } else {
                //不显示
                footHolder.noMoreView.setVisibility(View.GONE);
            }
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Each entry must be a HashMap; it is converted into a RechargeLog before its fields
            // are read.
            RechargeLog rechargeLog = BeanConverter.toBean((HashMap) items.get(pos), RechargeLog.class);
            itemViewHolder.memoView.setText(rechargeLog.getMemo());
            itemViewHolder.unusedView.setText(rechargeLog.getUnused() + "");
            // Only the first ten characters of the valid-time string are shown after the label, so
            // the string must be at least ten characters long or substring throws.
            itemViewHolder.validTimeView.setText("有效期： " + rechargeLog.getValidTime().substring(0, 10));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer row only exists when showFooter adds it to the count.
        if (showFooter && position == getItemCount() - 1) {
            return FOOT_VIEW_TYPE;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // No records gives no rows, not even the footer; for example, 3 records give 4 rows with
        // the footer on and 3 with it off.
        if (items.size() == 0) {
            return 0;
        } else {
            return showFooter ? items.size() + 1 : items.size();
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipeLayout;
    }

    /**
     * Checks record positions 0 to size-1 and returns on the first row the swipe manager reports
     * as open; the footer position is not checked.
     */
    public boolean hasOpenedItem() {
        for (int i = 0; i < items.size(); i++) {
            if (swipeItemManager.isOpen(i)) return true;
        }
        return false;
    }

    /**
     * Holds the memo, unused-amount and valid-time text views of one record row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView memoView;
        private TextView unusedView;
        private TextView validTimeView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            memoView = itemView.findViewById(R.id.memo);
            unusedView = itemView.findViewById(R.id.unused);
            validTimeView = itemView.findViewById(R.id.time);
        }
    }

    public class FootViewHolder extends RecyclerView.ViewHolder {
        TextView noMoreView;

        public FootViewHolder(View view) {
            super(view);
            noMoreView = view.findViewById(R.id.no_more_data);
        }
    }
}
