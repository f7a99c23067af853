/*
 * Renders a document folder tree for picking one folder. Each row is a JSON node, and a non-empty
 * children array is shown in a nested RecyclerView run by a new DocTreeAdapter. The selected id is
 * passed down to every level. Clicks do not change it locally; instead they send a what=1 message
 * to the shared Handler carrying either the node id or -1. The check marks therefore change only
 * after something calls setSelectedId with the new id.
 */
package com.gallatia.nautilus.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.view.SmoothCheckBox;

public class DocTreeAdapter extends BaseRecycleSwipeViewAdapter {
    private Context context;
    private Handler handler;
    /**
     * -1 stands for no selection; it is also the value sent when a checked node is clicked again.
     */
    private int selectedId = -1;

    public DocTreeAdapter(Context context, Handler handler, int selectedId) {
        this.context = context;
        this.handler = handler;
        this.selectedId = selectedId;
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tree_doc_view, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        final JSONObject item = (JSONObject) items.get(position);
        itemViewHolder.nameView.setText(String.valueOf(item.get("name")));
        // A node with children gets a fresh child adapter on every bind, carrying the current
        // selectedId. A node without children hides the nested list and hides the status icon with
        // INVISIBLE, which keeps its space in the layout.
        if(item.getJSONArray("children")!=null && item.getJSONArray("children").size()>0){
            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(context);
            itemViewHolder.childrenView.setLayoutManager(mLinearLayoutManager);
            DocTreeAdapter adapter = new DocTreeAdapter(context, handler, selectedId);
            itemViewHolder.childrenView.setAdapter(adapter);
            // The JSONArray is itself a List, so the child adapter binds the same node objects.
            adapter.setItems(item.getJSONArray("children"));
            itemViewHolder.childrenView.setVisibility(View.VISIBLE);
            itemViewHolder.statusView.setVisibility(View.VISIBLE);
        }else{
            itemViewHolder.childrenView.setVisibility(View.GONE);
            itemViewHolder.statusView.setVisibility(View.INVISIBLE);
        }
        // The node's Integer id is unboxed for the comparison with selectedId.
        if(selectedId == item.getInteger("id")){
            itemViewHolder.checkBox.setChecked(true);
        }else{
            itemViewHolder.checkBox.setChecked(false);
        }
        itemViewHolder.checkBox.setClickable(false);

        itemViewHolder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking a checked node asks to clear the selection with arg1 -1. Clicking an
                // unchecked one asks to select its id, e.g. id 12 sends what=1, arg1=12.
                if(itemViewHolder.checkBox.isChecked()){
                    Message message = new Message();
                    message.what = 1;
                    message.arg1 = -1;
                    handler.sendMessage(message);
                }else{
                    Message message = new Message();
                    message.what = 1;
                    message.arg1 = item.getInteger("id");
                    handler.sendMessage(message);
                }
            }
        });

        // The checkbox repeats the name's toggle logic, so either target sends the same message.
        itemViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemViewHolder.checkBox.isChecked()){
                    Message message = new Message();
                    message.what = 1;
                    message.arg1 = -1;
                    handler.sendMessage(message);
                }else{
                    Message message = new Message();
                    message.what = 1;
                    message.arg1 = item.getInteger("id");
                    handler.sendMessage(message);
                }
            }
        });

    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private RecyclerView childrenView;
        private SmoothCheckBox checkBox;
        private ImageView statusView;

        public ItemViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            childrenView = (RecyclerView) v.findViewById(R.id.mRecyclerView);
            checkBox = (SmoothCheckBox) v.findViewById(R.id.checkBox);
            statusView = (ImageView) v.findViewById(R.id.status);
        }
    }

    public int getItemViewType (int position){
        return 0;
    }

    @Override
    public int getItemCount () {
        return this.items.size();
    }

    /**
     * Returns the swipeLayout id required by the swipe base; rows here are not bound to a swipe
     * manager.
     */
    @Override
    public int getSwipeLayoutResourceId(int position){
        return R.id.swipeLayout;
    }


}
