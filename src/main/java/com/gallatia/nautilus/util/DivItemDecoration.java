/*
 * Spaces RecyclerView items through an ItemDecoration that is given a spacing and an edge flag,
 * and leaves the offset calculation to RecyclerView's base implementation.
 */
package com.gallatia.nautilus.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * <p>Description: DivItemDecoration 间隔</p>
 */
public class DivItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private boolean includeEdge;


    public DivItemDecoration(int spacing, boolean includeEdge) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
    }


}
