/*
 * Lists the log entries of an outside link, one row per raw map. Each row shows the operator's
 * name, the creation time with an optional duration, and a label chosen from the type code. All
 * rows share one view type and one swipe layout id.
 */
package com.gallatia.nautilus.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.util.DateCalcUtil;
import com.gallatia.nautilus.util.DateUtil;

import java.util.Date;
import java.util.HashMap;

public class OutLinkLogsAdapter extends BaseRecycleSwipeViewAdapter {
    private Activity activity;

    public OutLinkLogsAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_outlink_logs_view, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        HashMap map = (HashMap) items.get(position);
        // A missing optName falls back to a fixed placeholder label.
        String optName = map.get("optName") == null ? "未知" : String.valueOf(map.get("optName"));
        String endTime = map.get("endTime") == null ? null : String.valueOf(map.get("endTime"));
        String createTime = map.get("createTime") == null ? null : String.valueOf(map.get("createTime"));
        String durationText = "";
        // A duration is shown only when endTime exists. Both times are parsed with the seconds
        // pattern, and DateUtil.formatDuration formats the span from createTime to endTime.
        if (endTime != null) {
            Date createDate = DateCalcUtil.parseDate(createTime, "yyyy-MM-dd HH:mm:ss");
            Date endDate = DateCalcUtil.parseDate(endTime, "yyyy-MM-dd HH:mm:ss");
            durationText = "查看了" + DateUtil.formatDuration(createDate.getTime(), endDate.getTime());
        }
        // String.valueOf turns a missing type into the text null, which matches none of the codes
        // and leaves the label empty.
        String optType = String.valueOf(map.get("type"));
        itemHolder.nameText.setText(optName);
        itemHolder.timeText.setText(createTime + "  " + durationText);
        if ("1".equals(optType)) {
            itemHolder.typeText.setText("创建");
        } else if ("4".equals(optType)) {
            itemHolder.typeText.setText("查看");
        } else if ("2".equals(optType)) {
            itemHolder.typeText.setText("更新");
        } else if ("3".equals(optType)) {
            itemHolder.typeText.setText("删除");
        } else {
            itemHolder.typeText.setText("");
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView timeText;
        private TextView typeText;

        public ItemViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.name);
            timeText = (TextView) view.findViewById(R.id.time);
            typeText = (TextView) view.findViewById(R.id.type);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id.
        return R.id.swipeLayout;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
