/*
 * Plain RecyclerView holder that only wraps the given item view.
 */
package com.gallatia.nautilus.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class TitleViewHolder extends RecyclerView.ViewHolder {

    public TitleViewHolder(View itemView) {
        super(itemView);
    }

}
