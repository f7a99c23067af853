/*
 * Lists the outside links created for files, with an optional footer row after the last item. Each
 * row shows the file name, icon, creation time, memo, password marker, use count and remaining
 * time. Swiping a row open reveals a delete button, which confirms, calls the server and removes
 * the row on success; tapping a closed row opens its edit screen. swipeItemManager tracks which
 * rows are open: every item bind registers its view, and hasOpenedItem and the content tap read
 * that state. The footer exists only when showFooter is set and the list is not empty, and
 * getItemCount and getItemViewType must agree on this.
 */
package com.gallatia.nautilus.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.model.OutLink;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.BeanConverter;
import com.gallatia.nautilus.util.DateCalcUtil;
import com.gallatia.nautilus.util.DateUtil;
import com.gallatia.nautilus.util.FileTypeUtil;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.RoundImageView;

import java.util.Date;
import java.util.HashMap;

import mehdi.sakout.fancybuttons.FancyButton;

public class OutLinksAdapter extends BaseRecycleSwipeViewAdapter {
    /**
     * View type of the single footer row, which always sits after the last item.
     */
    public static final int VIEW_TYPE_FOOT = 1;
    private Activity activity;
    private boolean showFooter = false;

    public OutLinksAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds or removes the footer and rebinds all rows, so counts and view types are recomputed.
     */
    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
        notifyDataSetChanged();
    }

    /**
     * Keeps the open or closed state of each row's swipe layout by position.
     */
    protected SwipeItemRecyclerMangerImpl swipeItemManager = new SwipeItemRecyclerMangerImpl(this);


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_FOOT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.foot_view, parent, false);
            holder = new FootViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_file_outlink_view, parent, false);
            holder = new ItemViewHolder(view);
        }
        return holder;
    }


    public class FootViewHolder extends RecyclerView.ViewHolder {
        TextView noMoreDataView;

        public FootViewHolder(View view) {
            super(view);
            noMoreDataView = (TextView) view.findViewById(R.id.no_more_data);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == VIEW_TYPE_FOOT) {
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            // The no-more-data text shows only when the footer is on and there is at least one
            // item; getItemCount already returns 0 for an empty list.
            if (showFooter && items.size() != 0) {
                footViewHolder.noMoreDataView.setVisibility(View.VISIBLE);
            } else {
                footViewHolder.noMoreDataView.setVisibility(View.GONE);
            }
        } else {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final HashMap map = (HashMap) items.get(position);
            // The raw map stays in use: the icon is read from it directly, and this same map
            // object is removed on delete.
            final OutLink outLink = BeanConverter.toBean(map,OutLink.class);
            itemHolder.nameText.setText(outLink.getFileName());
            itemHolder.timeText.setText(DateUtil.formatDateTime(outLink.getCreateTime()));
            if(map.get("icon") == null || "".equals(map.get("icon"))) {
                itemHolder.iconView.setImageResource(FileTypeUtil.getFileIconResId(outLink.getFileName()));
            }else{
                // The icon is handled the same way as in chat messages: the second comma-separated
                // piece is Base64-decoded and drawn with a 10 px corner radius.
                byte[] decode = Base64.decode(String.valueOf(map.get("icon")).split(",")[1], Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                com.bumptech.glide.request.RequestOptions requestOptions= com.bumptech.glide.request.RequestOptions.bitmapTransform(new RoundedCorners(10));
                Glide.with(activity).load(bitmap).apply(requestOptions).into(itemHolder.iconView);
            }

            // The memo is followed by a colon separator and wxName when wxName is present, and
            // only that suffix is coloured. For memo abc and wxName xyz, the text is abc : xyz and
            // the span covers positions 3 to 9.
            String memoText = (outLink.getMemo() == null ? "" : outLink.getMemo()) + ""
                    + (outLink.getWxName() == null ? "" : " : "+outLink.getWxName());
            SpannableString memoSpanText = new SpannableString(memoText);
            memoSpanText.setSpan(new ForegroundColorSpan(Color.parseColor("#1EA8FF")),(outLink.getMemo()==null?"":outLink.getMemo()).length(),
                    memoText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            itemHolder.memoText.setText(memoSpanText);
            // Each time the row opens, plays a Tada animation on the delete button, lasting 500 ms
            // after a 100 ms delay.
            itemHolder.swipeLayout.addSwipeListener(new com.daimajia.swipe.SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout swipeLayout) {
                    com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.Tada)
                            .duration(500L).delay(100L).playOn(swipeLayout.findViewById(R.id.delete));
                }
            });
            // Deleting asks for confirmation first. On server success the row's own entry is
            // removed and the whole list rebinds; on failure nothing changes.
            itemHolder.swipeLayout.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MessageDialog messageDialog = new MessageDialog(activity);
                    messageDialog.configure("温馨提示","确定要删除外链吗？","确定", new MessageDialog.MessageListener() {
                        @Override
                        public void onSubmit() {
                            messageDialog.dismiss();
                            NautilusApi.deleteOutLink(outLink.getId()+"",new AsyncHttpResponseHandler(){
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    try {
                                        ApiListResponse response = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                                        if(response.isSuccess()){
                                            // Removing by map object rather than by the bound
                                            // position still finds the right entry if the list
                                            // shifted while the request ran.
                                            items.remove(map);
                                            notifyDataSetChanged();
                                        }else{
                                            SysApplication.showLongToastText(response.getMessage());
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                }
                            });
                        }
                    });
                    messageDialog.show();
                    // The row closes as soon as the dialog is shown, before the user answers it.
                    itemHolder.swipeLayout.close(true);
                }
            });

            itemHolder.swipeLayout.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While any row is open, a tap only closes all rows; the edit screen opens
                    // only when no row is open.
                    if (hasOpenedItem()) {
                        swipeItemManager.closeAllItems();
                    } else {
                        // Passes the file id, the file name, the fixed kind outLink and the link
                        // id, all as strings.
                        ActivityLauncher.startEditOutLinkActivity(activity,outLink.getFileId()+"",String.valueOf(outLink.getFileName()),"outLink",outLink.getId()+"");
                        // All rows are closed 1000 ms after the edit screen is started, through a
                        // Handler on the thread running this click callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeItemManager.closeAllItems();
                            }
                        },1000);
                    }
                }
            });
            if(outLink.getPassword() == null || "".equals(outLink.getPassword())){
                // The password marker shows only for a non-empty password.
                itemHolder.passwordIcon.setVisibility(View.GONE);
            }else{
                itemHolder.passwordIcon.setVisibility(View.VISIBLE);
            }
            if(outLink.getMemo() == null || "".equals(outLink.getMemo())){
                // An empty memo hides the whole memo line, including the wxName suffix.
                itemHolder.memoText.setVisibility(View.GONE);
            }else{
                itemHolder.memoText.setVisibility(View.VISIBLE);
            }

            if(outLink.getOpenTimes() == null){
                // The use count reads as viewTimes over openTimes, such as 3/10 with a count
                // suffix, or as viewTimes with a no-limit label when openTimes is null.
                itemHolder.leftOpenTimesButton.setText(outLink.getViewTimes()+"/不限次数");
            }else{
                itemHolder.leftOpenTimesButton.setText(outLink.getViewTimes()+"/"+outLink.getOpenTimes()+"次");
            }

            if(outLink.getEndTime() == null){
                itemHolder.leftTimeButton.setText("时间不限");
            }else{
                // endTime is parsed to minute precision and measured from now. An empty result
                // from DateUtil.formatDuration is shown as expired, and anything else as remaining
                // time.
                String remainingTime = DateUtil.formatDuration(new Date().getTime(), DateCalcUtil.parseDate(outLink.getEndTime(),"yyyy-MM-dd HH:mm").getTime());
                if("".equals(remainingTime)){
                    itemHolder.leftTimeButton.setText("已过期");
                }else{
                    itemHolder.leftTimeButton.setText("剩余"+remainingTime);
                }
            }

            // Registers this row's view at its position with swipeItemManager, whose isOpen and
            // closeAllItems calls depend on that registration.
            swipeItemManager.bindView(itemHolder.itemView, position);
            // The delete button is made visible again on every bind.
            itemHolder.swipeLayout.findViewById(R.id.delete).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With showFooter on, getItemCount has added one slot, and that last position is the
        // footer.
        if (showFooter && position == (getItemCount() - 1)) {
            return VIEW_TYPE_FOOT;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // An empty list yields no rows at all, footer included; 5 items with the footer on give 6
        // rows.
        if (items.size() == 0) {
            return 0;
        }
        return showFooter ? items.size() + 1 : items.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView timeText;
        private RoundImageView iconView;
        private SwipeLayout swipeLayout;
        private ImageView passwordIcon;
        private FancyButton leftOpenTimesButton;
        private FancyButton leftTimeButton;
        private TextView memoText;

        public ItemViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.name);
            timeText = (TextView) view.findViewById(R.id.time);
            iconView = (RoundImageView) view.findViewById(R.id.icon);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipeLayout);
            passwordIcon = (ImageView) view.findViewById(R.id.password);
            leftOpenTimesButton = (FancyButton) view.findViewById(R.id.leftOpenTimes);
            leftTimeButton = (FancyButton) view.findViewById(R.id.leftTime);
            memoText = (TextView) view.findViewById(R.id.memo);
        }
    }


    /**
     * Checks item positions only, so the footer row never counts as open.
     */
    public boolean hasOpenedItem() {
        for (int i = 0; i < items.size(); i++) {
            if (swipeItemManager.isOpen(i)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id.
        return R.id.swipeLayout;
    }
}
