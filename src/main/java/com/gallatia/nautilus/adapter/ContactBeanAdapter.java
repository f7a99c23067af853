/*
 * Shows a single-choice contact list whose rows may be either ContactInfo or UserInfo objects.
 * Tapping a name toggles that row. Deselecting clears only that row, while selecting first clears
 * every item, then marks the tapped one and redraws the whole list. UserInfo rows also show an
 * avatar, and their checkbox can make a selection too.
 */
package com.gallatia.nautilus.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.UserInfo;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.util.ContactInfo;
import com.gallatia.nautilus.view.SmoothCheckBox;

public class ContactBeanAdapter extends BaseRecycleViewAdapter {

    public final static int VIEW_TYPE_ITEM = 1;
    private Activity activity;
    private boolean enabled = false;

    public ContactBeanAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_contact, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        // The object's class decides how the row binds; an object of any other type leaves the
        // holder showing its previous content.
        Object object = items.get(position);
        if(object instanceof ContactInfo){
            final ContactInfo contactInfo = (ContactInfo) object;
            itemViewHolder.nameView.setText(contactInfo.getName());
            itemViewHolder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(contactInfo.isSelected()){
                        contactInfo.setSelected(false);
                        notifyDataSetChanged();
                    }else{
                        // Clearing casts every item to ContactInfo, so this path requires the list
                        // to hold only ContactInfo objects.
                        for(int a=0;a<items.size();a++){
                            ContactInfo item = (ContactInfo) items.get(a);
                            item.setSelected(false);
                        }
                        // Marking only after clearing leaves at most one selected row.
                        // notifyDataSetChanged then rebinds every row so each checkbox matches its
                        // flag.
                        contactInfo.setSelected(true);
                        notifyDataSetChanged();
                    }
                }
            });
            // The checkbox state is written on every bind because holders are recycled between
            // rows.
            if(contactInfo.isSelected()){
                itemViewHolder.checkBox.setChecked(true);
            }else{
                itemViewHolder.checkBox.setChecked(false);
            }
        }else if(object instanceof UserInfo){
            final UserInfo userInfo = (UserInfo) object;
            itemViewHolder.nameView.setText(userInfo.getName());
            itemViewHolder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(userInfo.isChecked()){
                        userInfo.setChecked(false);
                        notifyDataSetChanged();
                    }else{
                        for(int a=0;a<items.size();a++){
                            // Same single-kind precondition as the ContactInfo branch: every item
                            // is cast to UserInfo.
                            UserInfo item = (UserInfo) items.get(a);
                            item.setChecked(false);
                        }
                        userInfo.setChecked(true);
                        notifyDataSetChanged();
                    }
                }
            });
            if(userInfo.isChecked()){
                itemViewHolder.checkBox.setChecked(true);
            }else{
                itemViewHolder.checkBox.setChecked(false);
            }
            // The avatar URL is the logo base, a slash, the user id and the photo as a query, e.g.
            // base + "/7?photo=p.jpg". It is cropped to a circle, with the app drawable shown as a
            // placeholder.
            String url = ApiClient.userLogoUrl+ "/" + userInfo.getId() + "?photo=" + userInfo.getPhoto();
            com.bumptech.glide.Glide.with(activity).load(url).circleCrop().apply(SysApplication.defaultOptions).placeholder(R.drawable.app_iocn).into(itemViewHolder.logoView);
            // Unlike a name tap, a checkbox tap never deselects; it always makes this the only
            // checked user.
            itemViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for(int a=0;a<items.size();a++){
                        UserInfo item = (UserInfo) items.get(a);
                        item.setChecked(false);
                    }
                    userInfo.setChecked(true);
                    notifyDataSetChanged();
                }
            });
        }

    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private SmoothCheckBox checkBox;
        private ImageView logoView;

        public ItemViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            checkBox = (SmoothCheckBox) v.findViewById(R.id.checkBox);
            logoView = (ImageView) v.findViewById(R.id.logo);
        }
    }

    public int getItemViewType (int position){
        return 0;
    }

    @Override
    public int getItemCount () {
        return this.items.size();
    }
}
