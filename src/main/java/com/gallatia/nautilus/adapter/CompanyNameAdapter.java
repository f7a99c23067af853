/*
 * Backs a list widget with a list of strings, inflating one company row per position and putting
 * that position's string into the row's name text. The list passed to the constructor is stored as
 * is, not copied, so later changes to it show up in getCount and getItem.
 */
package com.gallatia.nautilus.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallatia.nautilus.R;

import java.util.List;

public class CompanyNameAdapter extends BaseAdapter {

    private List<String> items;
    private Context context;

    public CompanyNameAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        // The cast holds only while every entry in the list is a String.
        String item = (String) getItem(position);
        // A new row is inflated on each call, and no parent is passed to the inflater.
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_company, null);
        TextView itemNameView = itemView.findViewById(R.id.name);
        itemNameView.setText(item);
        return itemView;
    }

    @Override
    public int getCount() {
        // An empty list gives a count of 0, so no rows are drawn.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
