/*
 * Shows a chat thread in a RecyclerView with one row per raw message map. The signed-in user's
 * messages use the right layout and all others use the left. Each bind converts the map to a
 * ChatMessage; for the four known types (outLink, text, image, docDecrypt) it shows that type's
 * panel and hides the other three. For outLink messages whose file is a video, each bind registers
 * a ProgressHandler with DownloadManager to keep the row's progress circle current. A tap then
 * either toggles the download, after the server authorises the link and possibly asks for a
 * password, or plays the finished file. Each holder remembers its current handler, so progress
 * events from an earlier bind stop drawing on a recycled row.
 */
package com.gallatia.nautilus.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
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
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.model.ChatMessage;
import com.gallatia.nautilus.model.DownloadInfo;
import com.gallatia.nautilus.dialog.InputPasswordDialog;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.util.BeanConverter;
import com.gallatia.nautilus.util.DatabaseHelper;
import com.gallatia.nautilus.util.DateUtil;
import com.gallatia.nautilus.util.DeviceInfoUtil;
import com.gallatia.nautilus.util.DownloadManager;
import com.gallatia.nautilus.util.DownloadTask;
import com.gallatia.nautilus.util.FileTypeUtil;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.ProgressCircle;
import com.gallatia.nautilus.view.WaitingDialogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends BaseRecycleViewAdapter {
    /**
     * getItemViewType returns this value or 0, and onCreateViewHolder inflates the right or left
     * message layout from it.
     */
    public static final int VIEW_TYPE_RIGHT = 1;
    private Activity activity;
    private boolean editMode = false;

    public MessageAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the flag and rebinds every row through notifyDataSetChanged.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only returns 0 or VIEW_TYPE_RIGHT, so one of the two branches below
        // replaces this null for every row.
        MessageHolder holder = null;
        if (viewType == 0) {
            holder = new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_message_left, parent, false));
        } else if (viewType == VIEW_TYPE_RIGHT) {
            holder = new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_message_right, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // items holds raw maps, so each bind converts the map at this position again rather than
        // keeping converted beans.
        ChatMessage chatMessage = BeanConverter.toBean((HashMap) items.get(position),ChatMessage.class);
        final MessageHolder messageHolder = (MessageHolder) holder;
        // Clears any handler left from an earlier bind first. A ProgressHandler still registered
        // for another message then fails its identity check and stops drawing on this reused
        // holder; only the video branch below sets a new one.
        messageHolder.progressHandler = null;
        // The portrait value is added as a query parameter to the per-user logo URL, so a changed
        // portrait produces a different URL for Glide to load.
        Glide.with(activity).load(ApiClient.userLogoUrl + chatMessage.getUserId() + "?photo=" + chatMessage.getUserPortrait()).apply(SysApplication.appIconOptions).into(messageHolder.icon);
        messageHolder.timeText.setText(DateUtil.formatDateTime(chatMessage.getTime()));
        if("outLink".equals(chatMessage.getType())){
            // The content is a JSON string; the outLink form is read for fileName, fileId and url,
            // and optionally icon and fileSize.
            final JSONObject json = JSONObject.parseObject(chatMessage.getContent());
            messageHolder.outLinkContent.setVisibility(View.VISIBLE);
            messageHolder.imgContent.setVisibility(View.GONE);
            messageHolder.textContent.setVisibility(View.GONE);
            messageHolder.docDecryptContent.setVisibility(View.GONE);
            messageHolder.titleText.setText("外链");
            messageHolder.fileNameText.setText(json.getString("fileName"));
            //设置文件图标
            if (json.get("icon") == null || "".equals(json.get("icon"))) {
                // Without an icon, FileTypeUtil picks a resource from the file name.
                messageHolder.fileIcon.setImageResource(FileTypeUtil.getFileIconResId(String.valueOf(json.getString("fileName"))));
            } else {
                // The icon is text with a comma before its Base64 payload, as in a data URI. The
                // second comma-separated piece is decoded into a bitmap and drawn with a 10 px
                // corner radius.
                byte[] decode = Base64.decode(String.valueOf(json.get("icon")).split(",")[1], Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                com.bumptech.glide.request.RequestOptions requestOptions = com.bumptech.glide.request.RequestOptions.bitmapTransform(new RoundedCorners(10));
                Glide.with(activity).load(bitmap).apply(requestOptions).into(messageHolder.fileIcon);
            }

            //设置文件大小
            if (json.get("fileSize") == null || "".equals(json.get("fileSize"))) {
                // A missing or empty fileSize hides the size label instead of showing a zero size.
                messageHolder.sizeText.setVisibility(View.GONE);
            } else {
                messageHolder.sizeText.setVisibility(View.VISIBLE);
                messageHolder.sizeText.setText(DeviceInfoUtil.formatFileSize(json.getString("fileSize") != null ? "" + json.getString("fileSize") : "0"));
            }
            messageHolder.descText.setText(json.getString("fileName"));
            messageHolder.outLinkContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Video files go through the download path. Any other file opens the link in a
                    // web view, with the signed-in user's id appended as a userId query parameter.
                    if(FileTypeUtil.isVideo(json.getString("fileName"))){
                        downloadOrOpenFile(null,json.getString("fileId"),json.getString("fileName"),json.getString("url"),messageHolder);
                    }else{
                        ActivityLauncher.startWebViewActivity(activity,json.getString("url") + "?userId=" + SysApplication.getUserInfo().getId());
                    }
                }
            });

            //如果是视频
            if (FileTypeUtil.isVideo(json.getString("fileName"))) {
                // A handler is registered with DownloadManager on each bind so that progress
                // messages update this holder, while it stays bound to this message.
                DownloadInfo transferInfo = DatabaseHelper.getOrCreateInfo("file", json.getString("fileId"), json.getString("fileName"));
                // The handler keeps this DownloadInfo object and updates its count and total as
                // download messages arrive.
                ProgressHandler handler = new ProgressHandler(transferInfo, messageHolder);
                messageHolder.progressHandler = handler;
                DownloadManager.addTask(transferInfo, handler);
                // With total still 0 there is nothing to measure progress against, so both
                // progress views are hidden.
                if (transferInfo.getTotal() != 0) {
                    // A count at or past total is treated as finished: the circle and pause text
                    // are hidden and the video icon replaces the file icon.
                    if (transferInfo.getCount() >= transferInfo.getTotal()) {
                        messageHolder.progressCircle.setVisibility(View.GONE);
                        messageHolder.pauseMsgText.setVisibility(View.GONE);
                        messageHolder.fileIcon.setImageResource(R.drawable.movie_1);
                    } else {
                        messageHolder.progressCircle.setVisibility(View.VISIBLE);
                        // Status 1 hides the pause text. Any other status shows it, together with
                        // the saved percentage; for example, 512 of 2048 gives 25. The float cast
                        // keeps the division from truncating to 0 before the multiply.
                        if (DownloadManager.getTaskStatus(transferInfo.getFileId()) == 1) {
                            messageHolder.pauseMsgText.setVisibility(View.GONE);
                        } else {
                            messageHolder.pauseMsgText.setVisibility(View.VISIBLE);
                            messageHolder.progressCircle.setProgress((int) ((float) transferInfo.getCount() / transferInfo.getTotal() * 100));
                        }
                    }
                } else {
                    messageHolder.progressCircle.setVisibility(View.GONE);
                    messageHolder.pauseMsgText.setVisibility(View.GONE);
                }
            } else {
                messageHolder.progressCircle.setVisibility(View.GONE);
                messageHolder.pauseMsgText.setVisibility(View.GONE);
            }
        }else if ("text".equals(chatMessage.getType())) {
            messageHolder.outLinkContent.setVisibility(View.GONE);
            messageHolder.imgContent.setVisibility(View.GONE);
            messageHolder.textContent.setVisibility(View.VISIBLE);
            messageHolder.docDecryptContent.setVisibility(View.GONE);
            JSONObject json = JSONObject.parseObject(chatMessage.getContent());
            // Text messages only read the text field of the JSON content.
            messageHolder.messageText.setText(json.getString("text"));
        } else if("image".equals(chatMessage.getType())){
            messageHolder.outLinkContent.setVisibility(View.GONE);
            messageHolder.imgContent.setVisibility(View.VISIBLE);
            messageHolder.textContent.setVisibility(View.GONE);
            messageHolder.docDecryptContent.setVisibility(View.GONE);
            final JSONObject json = JSONObject.parseObject(chatMessage.getContent());
            // Image paths are relative to ApiClient.downloadUrl; showImagePreview rebuilds the
            // same URL form for the pager.
            Glide.with(activity).load(ApiClient.downloadUrl + "/" + json.getString("image")).apply(SysApplication.defaultOptions).into(messageHolder.imageView);
            messageHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the raw path rather than the full URL, because showImagePreview
                    // matches it against each image message's path.
                    showImagePreview(json.getString("image"));
                }
            });
        }else if("docDecrypt".equals(chatMessage.getType())){
            messageHolder.outLinkContent.setVisibility(View.GONE);
            messageHolder.imgContent.setVisibility(View.GONE);
            messageHolder.textContent.setVisibility(View.GONE);
            messageHolder.docDecryptContent.setVisibility(View.VISIBLE);
            final JSONObject json = JSONObject.parseObject(chatMessage.getContent());
            messageHolder.docDecryptReasonText.setText(json.getString("text"));
            messageHolder.docDecryptContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the detail screen by the integer id stored in the content JSON.
                    ActivityLauncher.startDocDecryptDetailById(activity,json.getInteger("id"));
                }
            });
        }
    }

    /**
     * Builds the pager list from every image message in thread order and finds the tapped image's
     * index among images only. For example, items text, image A, text, image B give the list A, B,
     * and tapping B opens at index 1. If no path matches, the index stays 0; if the path appears
     * twice, the later match wins.
     */
    private void showImagePreview(String image) {
        ArrayList<String> list = new ArrayList<>();
        int index = 0;
        int imagePosition = 0;
        for (int i = 0; i < items.size(); i++) {
            ChatMessage chatMessage = BeanConverter.toBean((HashMap) items.get(i),ChatMessage.class);
            if ("image".equals(chatMessage.getType())) {
                JSONObject json = JSONObject.parseObject(chatMessage.getContent());
                list.add(ApiClient.downloadUrl + "/" + json.getString("image"));
                if (image.equals(json.getString("image"))) {
                    index = imagePosition;
                }
                imagePosition++;
            }
        }
        ActivityLauncher.startImagePagerActivity(activity, index, list);
    }

    /**
     * Called from a video link's tap, and again with a password from the password dialog. An
     * unfinished file toggles its download: status 1 cancels the task, while any other status asks
     * the server to authorise the link and starts the task only on code 0. A finished file is
     * played from its saved path and name.
     */
    private void downloadOrOpenFile(final String password, final String fileId, final String fileName, final String url,final MessageHolder holder) {
        DownloadInfo transferInfo = DatabaseHelper.getOrCreateInfo("file", fileId, fileName);
        // A count of 0 is treated as unfinished even when total is also 0, so a record that never
        // started still enters the download branch.
        if (transferInfo.getCount() == 0 || transferInfo.getCount() < transferInfo.getTotal()) {
            //判断任务状态
            int status = DownloadManager.getTaskStatus(transferInfo.getFileId());
            if (status == 1) {
                DownloadManager.cancelTask(transferInfo.getFileId());
                holder.pauseMsgText.setVisibility(View.VISIBLE);
            } else {
                holder.pauseMsgText.setVisibility(View.GONE);
                WaitingDialogManager.show(activity,"");
                // The link key sent to the server is the last path segment of url; for example,
                // a/b/key gives key. The password is null on the first attempt.
                NautilusApi.getOutLinkAuth(password,url.substring(url.lastIndexOf("/") + 1), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        WaitingDialogManager.dismissDialog();
                        try {
                            ApiListResponse response = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                            if ("0".equals((response.getCode()))) {
                                // Only the file id is passed here; the handler for this file was
                                // registered through addTask when the row was bound.
                                DownloadManager.startTask(fileId);
                            }else if("2".equals((response.getCode()))){
                                SysApplication.showLongToastText(response.getMessage());
                                final InputPasswordDialog  passwordDialog = new InputPasswordDialog(activity);
                                passwordDialog.setListener(new InputPasswordDialog.PasswordListener() {
                                    @Override
                                    public void onPasswordSubmitted(String password) {
                                        downloadOrOpenFile(password,fileId,fileName,url,holder);
                                        passwordDialog.dismiss();
                                    }
                                });
                                passwordDialog.show();
                            } else {
                                // Any other code only shows the server's message, and the row
                                // keeps its current state.
                                SysApplication.showLongToastText(response.getMessage());
                            }
                        } catch (Exception e) {
                            // A response body that fails to parse is only logged.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // On a request failure only the waiting dialog closes, leaving the row as
                        // it was so the user can tap again.
                        WaitingDialogManager.dismissDialog();
                    }
                });
            }
        } else {
            ActivityLauncher.playVideo(activity, new File(transferInfo.getFilePath(), transferInfo.getFileName()).getAbsolutePath(), transferInfo.getFileId());
        }
    }

    /**
     * Receives download events for one DownloadInfo and draws them on the holder it was created
     * with, as long as that holder is still bound to the same message.
     */
    class ProgressHandler extends Handler {
        MessageAdapter.MessageHolder holder;
        DownloadInfo transferTask;

        ProgressHandler(DownloadInfo transferTask, MessageAdapter.MessageHolder holder) {
            this.transferTask = transferTask;
            this.holder = holder;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case DownloadTask.MSG_FILE_LENGTH:
                    // arg1 carries the file length; it is stored on the record and written back
                    // through DatabaseHelper, and any database error is only logged.
                    int total = msg.arg1;
                    transferTask.setTotal(total);
                    try {
                        DatabaseHelper.getDb().update(transferTask);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case DownloadTask.MSG_PROGRESS:
                    // arg1 is an increment, not a running total, so it is added to count; for
                    // example, 0 plus 1024 and then another 1024 reaches 2048. The count is
                    // updated before the holder check, so the record stays current even when the
                    // row now shows another message.
                    int count = msg.arg1;
                    transferTask.setCount(transferTask.getCount() + count);
                    // A holder since bound to another message is no longer drawn on.
                    if (holder.progressHandler != this) {
                        break;
                    }
                    holder.progressCircle.setVisibility(View.VISIBLE);
                    // Uses the same float-cast percentage as onBindViewHolder; reaching 100 hides
                    // the circle and shows the finished video icon.
                    holder.progressCircle.setProgress((int) ((float) transferTask.getCount() / transferTask.getTotal() * 100));
                    if (holder.progressCircle.getProgress() == 100) {
                        try {
                            holder.progressCircle.setVisibility(View.GONE);
                            holder.fileIcon.setImageResource(R.drawable.movie_1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        ChatMessage chatMessage = BeanConverter.toBean((HashMap) items.get(position),ChatMessage.class);
        // The message's user id is turned into a string by concatenation before it is compared
        // with the signed-in user's id, so a value of 42 matches the text 42.
        if (SysApplication.getUserInfo().getId().equals(chatMessage.getUserId() + "")) {
            return VIEW_TYPE_RIGHT;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // There are no header or footer rows, so the row count equals the item count.
        return items.size();
    }


    /**
     * Holds the views of either layout; both layouts are looked up with the same ids, so a bind
     * can set any panel regardless of side.
     */
    public class MessageHolder extends RecyclerView.ViewHolder{
        private TextView timeText;
        private TextView titleText;
        private ImageView icon;
        private TextView descText;
        private View outLinkContent;
        private View textContent;
        private View imgContent;
        private TextView messageText;
        private ImageView imageView;
        private TextView docDecryptReasonText;

        private ProgressCircle progressCircle;
        private ImageView fileIcon;
        private TextView sizeText;
        private TextView fileNameText;
        private TextView summaryView;
        private View contentContainer;
        private View docDecryptContent;
        private TextView pauseMsgText;
        /**
         * The handler registered for this holder's current message, or null; ProgressHandler
         * compares itself with this field before drawing.
         */
        private ProgressHandler progressHandler;

        public MessageHolder(View view) {
            super(view);
            timeText = (TextView) view.findViewById(R.id.time);
            titleText = (TextView) view.findViewById(R.id.title);
            icon = (ImageView) view.findViewById(R.id.icon);
            descText = (TextView) view.findViewById(R.id.desc);
            outLinkContent = view.findViewById(R.id.outLinkContent);
            textContent = view.findViewById(R.id.textContent);
            imgContent = view.findViewById(R.id.imgContent);
            docDecryptContent = view.findViewById(R.id.docDecryptContent);
            messageText = (TextView) view.findViewById(R.id.text);
            imageView = (ImageView) view.findViewById(R.id.img);
            docDecryptReasonText = (TextView) view.findViewById(R.id.docDecryptReson);
            progressCircle = (ProgressCircle) view.findViewById(R.id.progressCircle);
            pauseMsgText = (TextView) view.findViewById(R.id.pauseMsg);
            fileNameText = (TextView) view.findViewById(R.id.fileName);
            sizeText = (TextView) view.findViewById(R.id.size);
            fileIcon = (ImageView) view.findViewById(R.id.fileIcon);
        }
    }
}
