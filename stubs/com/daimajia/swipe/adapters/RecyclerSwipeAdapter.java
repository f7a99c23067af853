// Stand-in for daimajia AndroidSwipeLayout 1.2 (not served): RecyclerSwipeAdapter, a RecyclerView
// adapter that names, per position, the id of the SwipeLayout inside its row.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract int getSwipeLayoutResourceId(int position);
}
