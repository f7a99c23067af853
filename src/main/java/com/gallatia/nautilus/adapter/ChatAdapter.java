/*
 * Binds chat session summaries to list rows. Each item is a raw HashMap converted into a
 * ChatRecord, which supplies the name, the avatar URL, the unread badge and a preview of the last
 * message parsed from JSON. A record with user id 0 is handled as a shared file entry: tapping it
 * opens a web view or, for video files, a download screen. Tapping any other row opens the chat
 * screen. A footer holder is defined and toggled by setShowFoot, and the time column is read
 * straight from the map's time key.
 */
package com.gallatia.nautilus.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ChatRecord;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.util.BeanConverter;
import com.gallatia.nautilus.util.DateUtil;
import com.gallatia.nautilus.util.FileTypeUtil;

import java.util.HashMap;

import q.rorbin.badgeview.QBadgeView;

public class ChatAdapter extends BaseRecycleViewAdapter {

    public final static int FOOT_VIEW_TYPE = 1;
    private Activity activity;
    /**
     * This flag only affects the footer's no-more-data label; setShowFoot redraws every row after
     * changing it.
     */
    private boolean showFoot = false;

    public ChatAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setShowFoot(boolean showFoot) {
        this.showFoot = showFoot;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == FOOT_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.foot_view, parent, false);
            holder = new FootViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_message, parent, false);
            holder = new ItemViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == FOOT_VIEW_TYPE) {
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            // The label shows only when the footer is requested and at least one record exists, so
            // an empty list never shows it.
            if (this.showFoot && this.items.size() != 0) {
                footViewHolder.noMoreView.setVisibility(View.VISIBLE);
            } else {
                footViewHolder.noMoreView.setVisibility(View.GONE);
            }
        } else {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Rows are stored as raw maps. The map is still read directly below for the time
            // value, besides being converted to a bean.
            final HashMap hashMap = (HashMap) items.get(position);
            final ChatRecord chatRecord = BeanConverter.toBean(hashMap, ChatRecord.class);
            // A user id of 0 marks a record whose name and portrait are shown as given; the
            // portrait value is loaded directly as the URL, not built into a logo URL.
            if (chatRecord.getUserId() == 0) {
                itemViewHolder.nameView.setText(chatRecord.getUserName());
                com.bumptech.glide.Glide.with(activity).load(chatRecord.getUserPortrait()).apply(SysApplication.appIconOptions).into(itemViewHolder.iconView);
            } else {
                // The logged-in id is a String, so the record's id is compared as a string. When
                // the current user is the record's user, the other party's name and photo are
                // shown instead. The avatar URL is the logo base plus the user id plus the photo
                // as a query parameter, e.g. base + 42 + "?photo=abc".
                if (SysApplication.getUserInfo().getId().equals(String.valueOf(chatRecord.getUserId()))) {
                    itemViewHolder.nameView.setText(chatRecord.getAnotherName());
                    String url = ApiClient.userLogoUrl +  chatRecord.getAnotherId() + "?photo=" + chatRecord.getAnotherPortrait();
                    com.bumptech.glide.Glide.with(activity).load(url).apply(SysApplication.appIconOptions).into(itemViewHolder.iconView);
                } else {
                    itemViewHolder.nameView.setText(chatRecord.getUserName());
                    String url = ApiClient.userLogoUrl + chatRecord.getUserId() + "?photo=" + chatRecord.getUserPortrait();
                    com.bumptech.glide.Glide.with(activity).load(url).apply(SysApplication.appIconOptions).into(itemViewHolder.iconView);
                }
            }
            // Null and zero unread counts hide the badge (the holder may show an earlier row's).
            if(chatRecord.getUnread()!=null && chatRecord.getUnread()!=0){
                itemViewHolder.badgeView.setBadgeNumber(chatRecord.getUnread());
            }else{
                itemViewHolder.badgeView.hide(false);
            }
            // The status view serves only as the badge's anchor and is reset to a blank space on
            // every bind.
            itemViewHolder.statusView.setText(" ");
            final String lastContent = chatRecord.getLastContent();
            // Only the empty string counts as having no last message; every other value is handed
            // to the JSON parser.
            if (!"".equals(lastContent)) {
                JSONObject jsonObject = JSONObject.parseObject(lastContent);
                // For a user-id-0 record, the JSON describes a shared file, so the preview is a
                // bracketed label followed by the file name.
                if (chatRecord.getUserId() == 0) {
                    Integer fileId = jsonObject.getInteger("fileId");
                    String fileName = jsonObject.getString("fileName");
                    String serverUrl = jsonObject.getString("serverUrl");
                    String guid = jsonObject.getString("guid");
                    itemViewHolder.messageView.setText("[外链]" + fileName);
                } else {
                    // Other records carry a type field. text shows its text, image shows a fixed
                    // label, and outLink and docDecrypt show a label plus the file name or text.
                    // An unknown type leaves whatever the recycled holder showed before.
                    if("text".equals(jsonObject.getString("type"))) {
                        itemViewHolder.messageView.setText(jsonObject.getString("text"));
                    }else if("image".equals(jsonObject.getString("type"))) {
                        itemViewHolder.messageView.setText("[图片]");
                    }else if("outLink".equals(jsonObject.getString("type"))) {
                        itemViewHolder.messageView.setText("[外链]" + jsonObject.getString("fileName"));
                    }else if("docDecrypt".equals(jsonObject.getString("type"))) {
                        itemViewHolder.messageView.setText("[申请解密]" + jsonObject.getString("text"));
                    }
                }
            } else {
                itemViewHolder.messageView.setText("");
            }
            // The time goes through its string form so that both Integer and Long map values
            // parse. A missing key yields the string "null", and Long.parseLong then throws.
            itemViewHolder.timeView.setText(DateUtil.formatTime(Long.parseLong(String.valueOf(hashMap.get("time")))));

            // The listener captures this bind's record and last content. It is replaced on every
            // rebind, so a recycled holder acts on its current row.
            itemViewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatRecord.getUserId() == 0) {
                        // The last content is parsed again at click time to get the file id, name,
                        // server URL and guid.
                        JSONObject jsonObject = JSONObject.parseObject(lastContent);
                        Integer fileId = jsonObject.getInteger("fileId");
                        String fileName = jsonObject.getString("fileName");
                        String serverUrl = jsonObject.getString("serverUrl");
                        String guid = jsonObject.getString("guid");
                        // Non-video files open in a web view at serverUrl + "/doc/outLink/" +
                        // guid, with the current user id as a query parameter. Videos go to the
                        // download screen with the same file details.
                        if (!FileTypeUtil.isVideo(fileName)) {
                            String url = serverUrl + "/doc/outLink/" + guid + "?userId=" + SysApplication.getUserInfo().getId();
                            ActivityLauncher.startWebViewActivity(activity, url);
                        } else {
                            ActivityLauncher.startDownloadActivity(activity, fileId + "", fileName, serverUrl, guid);
                        }
                    } else {
                        //进入聊天页面
                        if (SysApplication.getUserInfo().getId().equals(String.valueOf(chatRecord.getUserId()))) {
                            // The chat screen gets the session id and the other party's name,
                            // picked the same way as when binding.
                            ActivityLauncher.startChatActivity(activity, chatRecord.getId() + "", chatRecord.getAnotherName());
                        } else {
                            ActivityLauncher.startChatActivity(activity, chatRecord.getId() + "", chatRecord.getUserName());
                        }
                    }
                }
            });

        }

    }

    /**
     * Holds one chat row's views plus an unread badge that is created per holder and anchored to
     * the status view.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView timeView;
        private TextView statusView;
        private ImageView iconView;
        private View contentView;
        private TextView messageView;
        private QBadgeView badgeView;

        public ItemViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            timeView = (TextView) v.findViewById(R.id.time);
            statusView = (TextView) v.findViewById(R.id.status);
            iconView = (ImageView) v.findViewById(R.id.icon);
            contentView = v.findViewById(R.id.content);
            messageView = (TextView) v.findViewById(R.id.message);
            // The badge is built from the adapter's activity, which is why this holder is an inner
            // class rather than a static one.
            badgeView = new QBadgeView(activity);
            badgeView.bindTarget(statusView);
            badgeView.setExactMode(false);
            badgeView.setBadgeTextSize(12f, false);
            badgeView.setBadgePadding( 4f, true);
            badgeView.setBadgeGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
    }

    public class FootViewHolder extends RecyclerView.ViewHolder {
        TextView noMoreView;

        public FootViewHolder(View itemView) {
            super(itemView);
            noMoreView = (TextView) itemView.findViewById(R.id.no_more_data);
        }
    }
    /**
     * Every position reports view type 0, so onCreateViewHolder builds item rows for all of them.
     */
    @Override
    public int getItemViewType (int position){
        return 0;
    }

    /**
     * Counts records only; no extra slot is added for a footer.
     */
    @Override
    public int getItemCount () {
        return this.items.size();
    }
}
