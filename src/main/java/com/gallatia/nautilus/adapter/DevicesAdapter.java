/*
 * Lists the user's registered devices as swipeable rows whose revealed delete button removes a
 * device on the server. Each row is a raw map: deviceName picks the icon, and id is sent to the
 * delete call. A message dialog asks for confirmation, and a waiting dialog covers the request.
 * The row leaves the list only when the server reports success; otherwise the server's message is
 * shown as a toast.
 */
package com.gallatia.nautilus.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.WaitingDialogManager;

import java.util.HashMap;

public class DevicesAdapter extends BaseRecycleSwipeViewAdapter {
    /**
     * Swipe manager tied to this adapter; bindView at the end of each bind registers the row with
     * it by position.
     */
    protected SwipeItemRecyclerMangerImpl itemManager = new SwipeItemRecyclerMangerImpl(this);
    private Activity activity;

    public DevicesAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device_view, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        final HashMap item = (HashMap) items.get(position);
        itemViewHolder.nameView.setText(String.valueOf(item.get("deviceName")));
        // Both icons are loaded on every bind. setBounds is needed because setCompoundDrawables
        // draws with each drawable's own bounds.
        Drawable androidIcon= activity.getResources().getDrawable(R.drawable.icon_android_phone);
        androidIcon.setBounds(0, 0, androidIcon.getMinimumWidth(), androidIcon.getMinimumHeight());
        Drawable phoneIcon=activity.getResources().getDrawable(R.drawable.icon_phone);
        phoneIcon.setBounds(0,0,androidIcon.getMinimumWidth(),androidIcon.getMinimumHeight());
        // The match is case-sensitive: only names containing lowercase "iphone" get the phone
        // icon, so "iPhone 8" gets the Android icon.
        if(String.valueOf(item.get("deviceName")).contains("iphone")){
            itemViewHolder.nameView.setCompoundDrawables(phoneIcon, null, null, null);
        }else {
            itemViewHolder.nameView.setCompoundDrawables(androidIcon, null, null, null);
        }
        // The delete button is looked up inside the swipe layout on each bind, and its listener is
        // replaced so it captures this row's map.
        itemViewHolder.swipeLayout.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MessageDialog messageDialog = new MessageDialog(activity);
                // The delete request is sent only from the dialog's submit callback.
                messageDialog.configure("温馨提示", "确定要删除吗？", "确定", new MessageDialog.MessageListener() {
                    @Override
                    public void onSubmit() {
                        messageDialog.dismiss();
                        // The waiting dialog is dismissed in both the success and the failure
                        // callback, so it closes on either outcome.
                        WaitingDialogManager.show(activity, "");
                        NautilusApi.deleteUserDevice(String.valueOf(item.get("id")), new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                WaitingDialogManager.dismissDialog();
                                try {
                                    // The body is parsed as an ApiListResponse. A parse error is
                                    // caught and only printed, and the list is left unchanged.
                                    ApiListResponse apiResponse = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                                    if(apiResponse.isSuccess()){
                                        // The row's own entry is removed, since an earlier delete
                                        // may have shifted the position captured at bind time.
                                        items.remove(item);
                                        notifyDataSetChanged();
                                    }else{
                                        SysApplication.showLongToastText(apiResponse.getMessage());
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // On a transport failure only the waiting dialog closes; the row
                                // stays and no message is shown.
                                WaitingDialogManager.dismissDialog();
                            }
                        });
                    }
                });
                messageDialog.show();
                // The swipe layout closes right after the dialog opens, whatever the user chooses
                // next.
                itemViewHolder.swipeLayout.close(true);
            }
        });
        itemManager.bindView( itemViewHolder.itemView, position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private SwipeLayout swipeLayout;

        public ItemViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipeLayout);
        }

    }

    @Override
    public int getItemCount () {
        return this.items.size();
    }

    /**
     * Tells the swipe base which view id in each row is the swipe layout.
     */
    @Override
    public int getSwipeLayoutResourceId(int position){
        return R.id.swipeLayout;
    }

    @Override
    public int getItemViewType (int position){
        return 0;
    }

}
