/*
 * Keeps the row list and swipe callback for plain RecyclerView adapters; subclasses read the
 * protected fields directly.
 */
package com.gallatia.nautilus.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecycleViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> items = new ArrayList<T>();
    protected ItemSwipeCallback listener;

    public List<T> getItems() {
        if(items==null){
            items = new ArrayList<T>();
        }
        return items;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later edits to it show up on the next
     * refresh.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(ItemSwipeCallback listener) {
        this.listener = listener;
    }
}
