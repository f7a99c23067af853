/*
 * Lists file entries as swipeable rows and adds one footer row after them whenever the list has
 * entries. Each raw entry is converted to a FileItem both when its view type is worked out and
 * when it is bound. Type "doc" uses the list_dic_view layout, and every other type uses the file
 * layout with an icon chosen from the name. A row's more button opens a RecycleMoreOptDialog.
 * Option 0 sends a recoveryFile request and option 1 sends a removeFile request, and a successful
 * response removes that entry from items and redraws the list.
 */
package com.gallatia.nautilus.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.dialog.RecycleMoreOptDialog;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.model.FileItem;
import com.gallatia.nautilus.util.BeanConverter;
import com.gallatia.nautilus.util.FileTypeUtil;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.ProgressCircle;
import com.gallatia.nautilus.view.RoundImageView;
import com.gallatia.nautilus.view.WaitingDialogManager;

public class RecycleFilesAdapter extends BaseRecycleSwipeViewAdapter {
    private String currentPath;
    private Activity activity;
    private boolean inEditMode;
    private String searchKey;
    private String sortField;
    private boolean showMore;

    public RecycleFilesAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    /**
     * View types come from getItemViewType. Type 0 gets list_dic_view, 99 gets list_footer, and
     * any other type gets list_file_view.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_dic_view, parent, false);
            viewHolder = new DicViewHolder(v);
        } else if (viewType == -1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_file_view, parent, false);
            viewHolder = new ItemViewHolder(v);
        } else if (viewType == 99) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer, parent, false);
            // The footer reuses ItemViewHolder, and onBindViewHolder skips type 99, so none of its
            // fields are read.
            viewHolder = new ItemViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_file_view, parent, false);
            viewHolder = new ItemViewHolder(v);
            // Holders of non-doc rows are marked not recyclable, so RecyclerView does not return
            // them to its pool for reuse at other positions.
            viewHolder.setIsRecyclable(false);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (getItemViewType(pos) == 0) {
            // Type 0 rows get the name, the getOptName text and a visible more button; no icon is
            // set for them.
            DicViewHolder viewHolder = (DicViewHolder) holder;
            final FileItem fileItem = BeanConverter.toBean(items.get(pos), FileItem.class);
            viewHolder.nameView.setText(fileItem.getName());
            viewHolder.timeView.setText(fileItem.getOptName());
            viewHolder.moreView.setVisibility(View.VISIBLE);
            viewHolder.moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured here is the one at bind time, and it is the index
                    // removed from items if the request succeeds.
                    showMoreOptions(fileItem, pos);
                }
            });
        } else if (getItemViewType(pos) != 99) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            final FileItem fileItem = BeanConverter.toBean(items.get(pos), FileItem.class);
            viewHolder.nameView.setText(fileItem.getName());
            viewHolder.timeView.setText(fileItem.getOptName());
            // FileTypeUtil picks the icon resource from the file name alone.
            viewHolder.iconView.setImageResource(FileTypeUtil.getFileIconResId(fileItem.getName()));
            // The star image is hidden for every file row in this list.
            viewHolder.starImageView.setVisibility(View.GONE);
            viewHolder.moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreOptions(fileItem, pos);
                }
            });
            viewHolder.moreView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog reports a chosen option index. 0 sends recoveryFile and 1 sends removeFile, both
     * with the entry's type and id, and any other value sends nothing. Both success handlers
     * dismiss the waiting dialog first, then parse the body as an ApiListResponse.
     */
    public void showMoreOptions(final FileItem fileItem, final int position) {
        RecycleMoreOptDialog optDialog = new RecycleMoreOptDialog(activity);
        optDialog.setOptionListener(new RecycleMoreOptDialog.OptionListener() {
            @Override
            public void onSelected(int option) {
                if (option == 0) {
                    NautilusApi.recoveryFile(fileItem.getType(), fileItem.getId(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            // Any exception while parsing or updating is caught and only printed,
                            // so a malformed body leaves the list unchanged.
                            try {
                                WaitingDialogManager.dismissDialog();
                                ApiListResponse result = JSONObject.parseObject(new String(response), ApiListResponse.class);
                                // On success the entry at the captured position is removed; for
                                // example, recovering position 2 of 5 entries leaves 4 entries and
                                // 5 rows counting the footer.
                                if (result.isSuccess()) {
                                    items.remove(position);
                                    notifyDataSetChanged();
                                } else {
                                    // A failed result shows the server's message as a long toast.
                                    SysApplication.showLongToastText(result.getMessage());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            // On a network failure the waiting dialog is dismissed and a fixed
                            // error toast is shown.
                            WaitingDialogManager.dismissDialog();
                            SysApplication.showLongToastText("网络请求异常");
                        }
                    });
                } else if (option == 1) {
                    // Same flow as the recovery branch, but it sends the remove request for this
                    // entry.
                    NautilusApi.removeFile(fileItem.getType(), fileItem.getId(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                WaitingDialogManager.dismissDialog();
                                ApiListResponse result = JSONObject.parseObject(new String(response), ApiListResponse.class);
                                if (result.isSuccess()) {
                                    items.remove(position);
                                    notifyDataSetChanged();
                                } else {
                                    SysApplication.showLongToastText(result.getMessage());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            WaitingDialogManager.dismissDialog();
                            SysApplication.showLongToastText("网络请求异常");
                        }
                    });
                }
            }
        });
        // The listener is attached before the dialog is shown, so the selection reaches the
        // handler above.
        optDialog.show();
    }

    @Override
    public int getItemViewType(int position) {
        // The position one past the last entry is the footer; with 3 entries, position 3 returns
        // 99 before any list lookup, which would otherwise be out of range.
        if (position == getItems().size()) {
            return 99;
        }
        FileItem fileItem = BeanConverter.toBean(items.get(position), FileItem.class);
        // The constant is compared first, so a null type falls to type 1 rather than throwing.
        if ("doc".equals(fileItem.getType())) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer and exists only when there are entries; an empty list shows
        // nothing.
        return items.size() == 0 ? 0 : items.size() + 1;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipeLayout;
    }

    /**
     * Holds the views of a list_dic_view row used for type 0 entries.
     */
    public class DicViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView timeView;
        private ImageView moreView;
        private View bodyView;

        public DicViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            timeView = itemView.findViewById(R.id.time);
            bodyView = itemView.findViewById(R.id.body);
            moreView = itemView.findViewById(R.id.more);
        }
    }

    /**
     * Holds the views of a list_file_view row; onBindViewHolder sets only name, time, icon, more
     * and star.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView timeView;
        private RoundImageView iconView;
        private ImageView moreView;
        private ProgressCircle progressView;
        private TextView pauseMsgView;
        private ProgressBar progressBar;
        private View bodyView;
        private ImageView starImageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            timeView = itemView.findViewById(R.id.time);
            iconView = itemView.findViewById(R.id.icon);
            progressView = itemView.findViewById(R.id.progressCircle);
            pauseMsgView = itemView.findViewById(R.id.pauseMsg);
            progressBar = itemView.findViewById(R.id.progressBar);
            bodyView = itemView.findViewById(R.id.body);
            moreView = itemView.findViewById(R.id.more);
            starImageView = itemView.findViewById(R.id.starImg);
        }
    }
}
