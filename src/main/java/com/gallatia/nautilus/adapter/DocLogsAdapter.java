/*
 * Lists document log entries (file icon and name, time and user) from raw maps converted to DocLog
 * beans. When setShowFoot is on and the list is non-empty, one extra position is appended after
 * the last entry and bound as a footer with a no-more-data label. hasOpenItem asks the swipe
 * manager whether any entry position is currently swiped open.
 */
package com.gallatia.nautilus.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.model.DocLog;
import com.gallatia.nautilus.util.BeanConverter;
import com.gallatia.nautilus.util.FileTypeUtil;

import java.util.HashMap;

public class DocLogsAdapter extends BaseRecycleSwipeViewAdapter {

    public final static int FOOT_VIEW_TYPE = 1;
    private Activity activity;
    private boolean showFoot = false;
    /**
     * Swipe manager keyed by position; here only hasOpenItem queries it, and no row is bound to
     * it.
     */
    protected SwipeItemRecyclerMangerImpl itemManager = new SwipeItemRecyclerMangerImpl(this);

    public DocLogsAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setShowFoot(boolean showFoot) {
        this.showFoot = showFoot;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == FOOT_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.foot_view, parent, false);
            holder = new FootViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_doc_logs_view, parent, false);
            holder = new ItemViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == FOOT_VIEW_TYPE) {
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            // A footer position exists only when showFoot is set and items is non-empty, so the
            // label is visible whenever this branch runs.
            if (this.showFoot && this.items.size() != 0) {
                footViewHolder.noMoreView.setVisibility(View.VISIBLE);
            } else {
                footViewHolder.noMoreView.setVisibility(View.GONE);
            }
        }else{
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Entry positions stay below items.size(), because the footer, when present, takes the
            // last index.
            final HashMap item = (HashMap) items.get(position);
            DocLog docLog = BeanConverter.toBean(item, DocLog.class);
            // FileTypeUtil chooses the icon resource from the file name.
            itemViewHolder.iconView.setImageResource(FileTypeUtil.getFileIconResId(docLog.getFileName()));
            itemViewHolder.nameView.setText(docLog.getFileName());
            itemViewHolder.timeView.setText(docLog.getCreateTime());
            itemViewHolder.userView.setText(docLog.getUserName());
        }
    }

    @Override
    public int getItemViewType(int position){
        // The footer row only exists when showFoot adds it to the count
        if (showFoot && position == getItemCount() - 1) {
            return FOOT_VIEW_TYPE;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount () {
        // An empty list reports no rows, so a footer never appears on its own. For example, 5
        // items with showFoot give 6 positions, and index 5 is the footer.
        if(items.size() == 0) {
            return 0;
        }else{
            return showFoot ? items.size() + 1 : items.size();
        }
    }

    public boolean hasOpenItem(){
        // Only entry positions 0 to size-1 are checked; the footer position is not.
        for(int i=0;i<items.size();i++){
            if(itemManager.isOpen(i)){
                return true;
            }
        }
        return false;
    }

    @Override
    public int getSwipeLayoutResourceId(int position){
        return R.id.swipeLayout;
    }

    public class FootViewHolder extends RecyclerView.ViewHolder {
        TextView noMoreView;

        public FootViewHolder(View itemView) {
            super(itemView);
            noMoreView = (TextView) itemView.findViewById(R.id.no_more_data);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView timeView;
        private ImageView iconView;
        private TextView userView;
        private View bodyView;

        public ItemViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            timeView = (TextView) v.findViewById(R.id.time);
            iconView = (ImageView) v.findViewById(R.id.icon);
            userView = (TextView) v.findViewById(R.id.user);
            bodyView = v.findViewById(R.id.body);
        }
    }

}
