/*
 * Binds a mixed list of folders, uploads in progress and files into RecyclerView rows, with one
 * footer row after them whenever the list is non-empty. Each row's item is a HashMap whose "type"
 * entry picks the layout. Folder and file rows carry a fastjson JSONObject under "doc" or "file",
 * which is turned into an entity again on every bind. Tapping a folder opens its listing, after a
 * server permission check unless the current user created it. Tapping a file opens the image
 * viewer, or starts, pauses or opens a local download tracked through DatabaseHelper and
 * DownloadManager; a ProgressHandler per bound file row feeds progress back into that row. The
 * overflow menus send delete, rename, tree-dialog, out-link and cache actions and patch the local
 * items list when the server reports success.
 */
package com.gallatia.nautilus.adapter;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.itensoft.core4android.sdk;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.model.DocEntity;
import com.gallatia.nautilus.model.DownloadInfo;
import com.gallatia.nautilus.model.FileEntity;
import com.gallatia.nautilus.dialog.InputPasswordDialog;
import com.gallatia.nautilus.dialog.InputTextDialog;
import com.gallatia.nautilus.dialog.DocTreeDialog;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.dialog.MobileNetworkHintDialog;
import com.gallatia.nautilus.dialog.MoreOptDialog;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.util.DatabaseHelper;
import com.gallatia.nautilus.util.DeviceInfoUtil;
import com.gallatia.nautilus.util.DownloadManager;
import com.gallatia.nautilus.util.DownloadTask;
import com.gallatia.nautilus.util.FileTypeUtil;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.ProgressCircle;
import com.gallatia.nautilus.view.RoundImageView;
import com.gallatia.nautilus.view.WaitingDialogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Swipeable adapter over the inherited items list. Every row uses R.id.swipeLayout as its swipe
 * layout, and one footer position is appended after the items.
 */
public class DocFilesAdapter extends BaseRecycleSwipeViewAdapter {

    private Activity activity;
    /**
     * Folder id from the constructor. The tree-dialog and rename calls parse it with
     * Integer.parseInt, so it must be numeric before those menu actions run.
     */
    private String parentId;
    /**
     * When true, tapping a folder opens its listing for a result, and opening a file goes to the
     * share out-link editor instead of downloading for viewing.
     */
    private boolean isShareMode;
    /**
     * Lets an admin see the more button on every row when mode is "0".
     */
    private boolean isAdmin=false;
    /**
     * Listing mode code. In mode "0" the more button and the out-link option are limited to
     * admins, creators or files with out-link rights; other modes show them for all rows. It is
     * also parsed as an int for tree and rename requests and passed on to child listings.
     */
    private String mode;
    /**
     * Share id passed to child listings and the share out-link editor. It stays null until
     * setShareId is called.
     */
    private String shareId;

    /**
     * shareId is not set here; call setShareId before share mode needs it.
     */
    public DocFilesAdapter(Activity activity, boolean isAdmin, boolean isShareMode, String mode, String docId){
        this.activity = activity;
        this.isAdmin = isAdmin;
        this.isShareMode = isShareMode;
        this.parentId = docId;
        this.mode = mode;
    }

    public void setShareId(String value){
        this.shareId = value;
    }

    /**
     * Maps the view types from getItemViewType to layouts. Upload and footer rows reuse
     * ItemViewHolder, so for the footer layout some of its fields may be null when the ids are
     * absent; onBindViewHolder never touches the footer holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if(viewType==0){//文件夹
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_dic_view, parent, false);
            viewHolder = new DicViewHolder(view);
        } else if (viewType == -1) {//上传文件
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_file_view, parent, false);
            viewHolder = new ItemViewHolder(view);
        }else if (viewType == 99) {//列表底部
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer, parent, false);
            viewHolder = new ItemViewHolder(view);
        }else {//文件
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_file_view, parent, false);
            viewHolder = new ItemViewHolder(view);
            // File rows are marked non-recyclable, so RecyclerView does not reuse this holder for
            // another position while it is marked. The ProgressHandler registered for the row
            // keeps a reference to this same holder.
            viewHolder.setIsRecyclable(false);
        }
        return viewHolder;
    }

    /**
     * Position == items.size() is the extra footer row counted by getItemCount. Otherwise "doc"
     * gives 0, "upload" gives -1, and any other value gives 1, including a missing type, which
     * String.valueOf turns into "null".
     */
    public int getItemViewType(int position) {
        if(position==getItems().size()) {
            return 99;
        }
        // Each entry of items must be a HashMap<String, Object>, or this cast throws.
        HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
        if("doc".equals(String.valueOf(item.get("type")))) {
            return 0;
        }else if ("upload".equals(String.valueOf(item.get("type")))) {
            return -1;
        }else{
            return 1;
        }
    }

    /**
     * Dispatches on the view type again for each bind. Upload rows show their own status, folder
     * rows and file rows get click and menu handlers, and the footer (99) binds nothing.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if(getItemViewType(position)==-1){
            final HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Upload rows show the name followed by the status text and "...", so the same layout
            // doubles as a progress line.
            itemHolder.nameView.setText(item.get("fileName") + "  " + item.get("status") + "...");
            itemHolder.iconView.setImageResource(FileTypeUtil.getFileIconResId(String.valueOf(item.get("fileName"))));
            // "count" must hold an integer string; it is used as the bar's progress value
            // directly.
            itemHolder.progressBar.setProgress(Integer.parseInt(String.valueOf(item.get("count"))));
            // Tints the bar's indeterminate drawable with the primary color each time the row is
            // bound.
            itemHolder.progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
            itemHolder.progressBar.setVisibility(View.VISIBLE);
        }else if(getItemViewType(position)==0){
            final HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
            final DicViewHolder dicHolder = (DicViewHolder) holder;
            // A fresh DocEntity is built from the row's JSONObject on every bind, which is why the
            // rename handler only has to edit that JSONObject and call notifyItemChanged.
            final DocEntity doc = ((JSONObject)item.get("doc")).toJavaObject(DocEntity.class);

            dicHolder.nameView.setText(doc.getName());
            // Shows the update time, falling back to the create time when the update time is null
            // or empty.
            dicHolder.timeView.setText(doc.getUpdatetime()==null||"".equals(doc.getUpdatetime()) ? doc.getCreatetime() : doc.getUpdatetime());

            dicHolder.bodyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The creator opens the folder at once with all three permission flags true
                    // and no server call. The ids are compared as strings, so the creator value is
                    // turned into text first.
                    if(SysApplication.getUserInfo().getId().equals(""+doc.getCreator())){
                        ActivityLauncher.startDocFileListActivity(activity, doc.getName(), doc.getId().toString(),true,true,true, mode);
                    }else{
                        // Anyone else gets permissions from the server first; the folder opens
                        // only if the response reports success.
                        NautilusApi.getDocAuth(doc.getId(), new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    SysApplication.getInstance().dismissWaitingDialog();
                                    String response = new String(responseBody);
                                    ApiResponse apiResponse = JSONObject.parseObject(response, ApiResponse.class);
                                    if(apiResponse.isSuccess()){
                                        // In share mode the child listing is opened for a result
                                        // with request code 100 and carries shareId. Otherwise the
                                        // three flags come from the response data:
                                        // Boolean.parseBoolean yields true only for the text
                                        // "true", ignoring case. A missing key throws inside the
                                        // try and is only printed.
                                        if(isShareMode){
                                            ActivityLauncher.startDocFileListForResult(activity, doc.getName(), doc.getId().toString(), true, 100, shareId, mode);
                                        }else{
                                            ActivityLauncher.startDocFileListActivity(activity, doc.getName(), doc.getId().toString(), Boolean.parseBoolean(apiResponse.getData().get("isOutLink").toString()), Boolean.parseBoolean(apiResponse.getData().get("isDelete").toString()), Boolean.parseBoolean(apiResponse.getData().get("isUpload").toString()), mode);
                                        }
                                    }else{
                                        SysApplication.showLongToastText(apiResponse.getMessage());
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                SysApplication.showLongToastText("获取权限失败");
                            }
                        });
                    }
                }
            });
            // In mode "0" the folder menu appears only for admins or the folder's creator; in
            // every other mode it is shown on all folder rows.
            if("0".equals(this.mode)){
                if(isAdmin||SysApplication.getUserInfo().getId().equals(String.valueOf(doc.getCreator()))){
                    dicHolder.moreButton.setVisibility(View.VISIBLE);
                }else{
                    dicHolder.moreButton.setVisibility(View.GONE);
                }
            }else{
                dicHolder.moreButton.setVisibility(View.VISIBLE);
            }
            dicHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu receives the position captured at bind time, which the delete and
                    // rename handlers later use to index items.
                    showDocMenu(doc,position);
                }
            });
        }else if(getItemViewType(position)!=99){
            final HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final FileEntity file = ((JSONObject)item.get("file")).toJavaObject(FileEntity.class);

            itemHolder.nameView.setText(file.getFileName());
            // Shows the update time, or the create time if that is null or empty, then five spaces
            // and the formatted size. A null size is formatted as "0".
            itemHolder.timeView.setText((file.getUpdateTime()==null||"".equals(file.getUpdateTime()) ? file.getCreateTime() : file.getUpdateTime()) + "     " + DeviceInfoUtil.formatFileSize(file.getFileSize()==null ? "0" : ""+file.getFileSize()));
            // An image with a non-empty icon uses the embedded thumbnail. Only the text after the
            // first comma is Base64-decoded, so the icon value must contain a comma. Any other
            // file gets the type icon chosen from its name.
            if(FileTypeUtil.isImage(file.getFileName()) && file.getIcon()!=null && !"".equals(file.getIcon())){
                byte[] image = Base64.decode(file.getIcon().split(",")[1], Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                RequestOptions options=RequestOptions.bitmapTransform(new RoundedCorners(10));
                // Glide shows the decoded bitmap with corners rounded at radius 10, tied to the
                // activity's lifecycle.
                Glide.with(activity).load(bitmap).apply(options).into(itemHolder.iconView);
            }else{
                itemHolder.iconView.setImageResource(FileTypeUtil.getFileIconResId(file.getFileName()));
            }
            // starFlag 1 shows the filled star ic_star2; any other value shows the empty star.
            if(file.getStarFlag()==1){
                itemHolder.starView.setImageResource(R.drawable.ic_star2);
            }else{
                itemHolder.starView.setImageResource(R.drawable.ic_star);
            }
            itemHolder.starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isFastClick drops quick repeated taps, so a double tap cannot send two
                    // toggle requests.
                    if (DeviceInfoUtil.isFastClick()) {
                        return;
                    }
                    // The action depends on the flag held in this bind's FileEntity. On success
                    // the flag and the icon are flipped together, so the next tap sends the
                    // opposite request.
                    if (file.getStarFlag() == 1) {
                        WaitingDialogManager.show(activity, "");
                        NautilusApi.removeStar(file.getId(), new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    WaitingDialogManager.dismissDialog();
                                    String response = new String(responseBody);
                                    ApiResponse apiResponse = JSONObject.parseObject(response, ApiResponse.class);
                                    if (apiResponse.isSuccess()) {
                                        file.setStarFlag(0);
                                        itemHolder.starView.setImageResource(R.drawable.ic_star);
                                    } else {

                                        SysApplication.showLongToastText(apiResponse.getMessage());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // On failure the waiting dialog is closed and the star keeps its
                                // old state.
                                WaitingDialogManager.dismissDialog();
                            }
                        });
                    } else {
                        WaitingDialogManager.show(activity, "");
                        NautilusApi.addStar(file.getId(), new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    WaitingDialogManager.dismissDialog();
                                    String response = new String(responseBody);
                                    ApiResponse apiResponse = JSONObject.parseObject(response, ApiResponse.class);
                                    if (apiResponse.isSuccess()) {
                                        file.setStarFlag(1);
                                        itemHolder.starView.setImageResource(R.drawable.ic_star2);
                                    } else {
                                        SysApplication.showLongToastText(apiResponse.getMessage());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                WaitingDialogManager.dismissDialog();

                            }
                        });
                    }
                }
            });
            //获取下载任务 更改对应UI
            final DownloadInfo info = DatabaseHelper.getOrCreateInfo("file", String.valueOf(file.getId()), file.getFileName());
            // Every bind registers a new ProgressHandler for this file's DownloadInfo and this
            // holder. Download messages for the file therefore update whichever holder bound it
            // most recently through this call.
            DownloadManager.addTask(info, new ProgressHandler(info, itemHolder));
            System.out.println(JSONObject.toJSONString(info));
            // A total of 0 means the file length was never received, so neither the progress ring
            // nor the pause text is shown. A total that has been reached means the download is
            // complete, and video files get the movie icon. Otherwise the download is partial.
            if (info.getTotal() != 0) {
                if (info.getCount() >= info.getTotal()) {
                    itemHolder.progressCircle.setVisibility(View.GONE);
                    itemHolder.pauseMsgView.setVisibility(View.GONE);
                    if(FileTypeUtil.isVideo(file.getFileName())){
                        itemHolder.iconView.setImageResource(R.drawable.movie_1);
                    }
                    itemHolder.nameView.setText(file.getFileName());
                } else {
                    itemHolder.progressCircle.setVisibility(View.VISIBLE);
                    // Status 1 means the task is running: the ring stays visible and the handler
                    // updates it. Any other status shows the pause text and a fixed percentage.
                    if (DownloadManager.getTaskStatus(info.getFileId()) == 1) {//下载中
                        itemHolder.pauseMsgView.setVisibility(View.GONE);
                    } else {
                        itemHolder.pauseMsgView.setVisibility(View.VISIBLE);
                        // The percentage uses float division and is then truncated. For example,
                        // count 3,000,000 of total 12,000,000 gives 0.25 * 100 = 25.
                        itemHolder.progressCircle.setProgress((int) ((info.getCount() / (float) info.getTotal()) * 100));
                    }
                }
            } else {
                itemHolder.progressCircle.setVisibility(View.GONE);
                itemHolder.pauseMsgView.setVisibility(View.GONE);
            }

            itemHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFileMenu(file,position);
                }
            });


            itemHolder.bodyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Image files never use the local download path; they open in the pager viewer
                    // with server URLs.
                    if (FileTypeUtil.isImage(file.getFileName())) {
                        openPhotoViewer(String.valueOf(file.getId()));
                        return;
                    }
                    // The record is read again at tap time rather than reusing the bind-time copy,
                    // so progress saved since the bind is taken into account.
                    final DownloadInfo info = DatabaseHelper.getOrCreateInfo("file", String.valueOf(file.getId()), file.getFileName());
                    // The file counts as incomplete when nothing is downloaded or count is below
                    // total. This also covers a record that was never started, with count 0 and
                    // total 0.
                    if (info.getCount() == 0 || info.getCount() < info.getTotal()) {
                        // A tap on a running task cancels it and shows the pause text. A tap on an
                        // idle task hides the pause text and starts or resumes it.
                        if (DownloadManager.getTaskStatus(info.getFileId()) == 1) {//下载中
                            DownloadManager.cancelTask(info.getFileId());
                            itemHolder.pauseMsgView.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.pauseMsgView.setVisibility(View.GONE);
                            // The hint dialog appears only when the size exceeds 10*1024*1024 =
                            // 10,485,760 bytes, the network type is neither 1 nor 7, the app's
                            // hint flag is 0, and nothing has been downloaded yet. For example, a
                            // 12 MB file starting from zero on network type 2 shows the dialog,
                            // while the same file resuming with count > 0 starts at once.
                            if (file.getFileSize() != null && file.getFileSize() > 10*1024*1024 && DeviceInfoUtil.getNetworkType(activity)!=1 && DeviceInfoUtil.getNetworkType(activity)!=7 &&
                                    SysApplication.getNetWorkHintFlag() == 0 && info.getCount() == 0) {//大于10M，非wifi网络 开始下载前提示手机流量费
                                // The id is copied into a final local so the dialog listener can
                                // start the task after the user confirms.
                                final String fileId = info.getFileId();
                                final MobileNetworkHintDialog hintDialog = new MobileNetworkHintDialog(
                                        activity);
                                hintDialog.setOnSubmitListener(new MobileNetworkHintDialog.OnSubmitListener() {
                                    @Override
                                    public void onSubmit() {
                                        hintDialog.dismiss();
                                        DownloadManager.startTask(fileId);
                                    }
                                });
                                hintDialog.show();
                            } else {
                                DownloadManager.startTask(info.getFileId());
                            }
                        }
                    } else {
                        // A complete download goes to openFile instead of restarting the task.
                        openFile(file, info);
                    }
                }
            });
            // Same visibility rule as for folders, but creatorship is checked against the file's
            // createBy.
            if("0".equals(this.mode)){
                if(isAdmin||SysApplication.getUserInfo().getId().equals(String.valueOf(file.getCreateBy()))){
                    itemHolder.moreButton.setVisibility(View.VISIBLE);
                }else{
                    itemHolder.moreButton.setVisibility(View.GONE);
                }
            }else{
                itemHolder.moreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Videos play straight from the local file at filePath/fileName. Other types either go to the
     * share out-link editor (share mode) or through downloadAndOpen, which needs server approval
     * and a key before the viewer opens.
     */
    public void openFile(FileEntity file, DownloadInfo info){
        if(FileTypeUtil.isVideo(file.getFileName())){
            ActivityLauncher.playVideo(activity,new File(info.getFilePath(), info.getFileName()).getAbsolutePath(), info.getFileId());
        }else {
            if(isShareMode){
                // In share mode a file can be shared only if it has out-link rights (outLink > 0)
                // or the current user created it; otherwise a toast is shown and nothing opens.
                if(file.getOutLink()>0 || SysApplication.getUserInfo().getId().equals(String.valueOf(file.getCreateBy()))) {
                    ActivityLauncher.startEditOutLinkForShare(activity, String.valueOf(file.getId()), file.getFileName(), "file",
                            null, true, shareId);
                }else{
                    SysApplication.showLongToastText("该文件您无外链权限！");
                }
            }else{
                // An empty string is sent as the out-link id for the first attempt;
                // downloadAndOpen sends a password in that place if the server asks for one.
                downloadAndOpen("", String.valueOf(file.getId()),info);
            }
        }
    }

    /**
     * Option codes: 0 and 1 open the folder tree in two modes, 2 deletes, 3 edits the out-link, 4
     * renames and 5 deletes the local cache. Which options appear is set after the listener is
     * attached, just before show().
     */
    public void showFileMenu(final FileEntity file, final int position){
        MoreOptDialog dialog = new MoreOptDialog(activity);
        dialog.setOptionListener(new MoreOptDialog.OptionListener() {
            @Override
            public void onSelected(int type) {
                if (type == 0) {
                    DocTreeDialog treeDialog = new DocTreeDialog(activity);
                    // Tree mode 0, with the file id, current folder and mode code. parentId and
                    // mode must both parse as ints here.
                    treeDialog.loadTree(0, file.getId(), Integer.parseInt(parentId), Integer.parseInt(mode));
                    treeDialog.setResultListener(new DocTreeDialog.TreeCallback() {
                        @Override
                        public void onComplete() {
                            // When the tree action finishes, a "refreshFileList" broadcast is sent
                            // so any registered receiver can reload the list; this adapter does
                            // not change items itself here.
                            Intent intent=new Intent("refreshFileList");
                            activity.sendBroadcast(intent);
                        }
                    });
                    treeDialog.show();
                } else if (type == 1) {
                    DocTreeDialog treeDialog = new DocTreeDialog(activity);
                    // Same as option 0 but with tree mode 1; completion sends the same refresh
                    // broadcast.
                    treeDialog.loadTree(1, file.getId(), Integer.parseInt(parentId), Integer.parseInt(mode));
                    treeDialog.setResultListener(new DocTreeDialog.TreeCallback() {
                        @Override
                        public void onComplete() {
                            Intent intent=new Intent("refreshFileList");
                            activity.sendBroadcast(intent);
                        }
                    });
                    treeDialog.show();
                } else if (type == 2) {
                    final MessageDialog messageDialog = new MessageDialog(activity);
                    messageDialog.configure("温馨提示", "确定要删除文件吗？",
                            "确定", new MessageDialog.MessageListener() {
                                @Override
                                public void onSubmit() {
                                    messageDialog.dismiss();
                                    WaitingDialogManager.show(activity, "");
                                    // Deletion runs only after the user confirms in the message
                                    // dialog.
                                    NautilusApi.deleteFile(file.getId()+"", new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            try {
                                                WaitingDialogManager.dismissDialog();
                                                String response = new String(responseBody);
                                                ApiResponse apiResponse = JSONObject.parseObject(response, ApiResponse.class);
                                                if(apiResponse.isSuccess()){
                                                    // Removes the row at the position captured at bind
                                                    // time. notifyDataSetChanged then rebinds every row,
                                                    // so the positions captured by the other rows'
                                                    // handlers are refreshed.
                                                    items.remove(position);
                                                    notifyDataSetChanged();
                                                }else{
                                                    SysApplication.showLongToastText(apiResponse.getMessage());
                                                }
                                            }catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            WaitingDialogManager.dismissDialog();
                                            SysApplication.showLongToastText("网络请求异常");
                                        }
                                    });

                                }
                            });
                    messageDialog.show();
                } else if (type == 3) {
                    // Opens the out-link editor for this file with a null fourth argument.
                    ActivityLauncher.startEditOutLinkActivity(activity, String.valueOf(file.getId()), file.getFileName(), "file",
                            null);

                } else if (type == 4) {
                    final InputTextDialog inputDialog = new InputTextDialog(activity);
                    inputDialog.setTitleText("文件重命名");
                    inputDialog.setListener(new InputTextDialog.TextListener() {
                        @Override
                        public void onTextSubmitted(final String baseName) {
                            // The user edits only the base name, and the old extension is appended
                            // again. For example, "report.pdf" is shown as "report"; submitting
                            // "q3" sends "q3.pdf". A name with no dot is edited whole. An unchanged
                            // name sends no request.
                            final String name = file.getFileName().indexOf('.') < 0 ? baseName : baseName + "." + FileTypeUtil.getFileExtension(file.getFileName());
                            // An unchanged name sends no request.
                            if(!name.equals(file.getFileName())){
                                WaitingDialogManager.show(activity, "");
                                NautilusApi.renameFile(file.getId(), name, Integer.parseInt(parentId), Integer.parseInt(mode), new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        try {
                                            WaitingDialogManager.dismissDialog();
                                            String response = new String(responseBody);
                                            ApiResponse apiResponse = JSONObject.parseObject(response, ApiResponse.class);
                                            if(apiResponse.isSuccess()){
                                                HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
                                                JSONObject fileObj = (JSONObject)item.get("file");
                                                // Patches the row's JSONObject so the rebind from
                                                // notifyItemChanged shows the new name. The dialog
                                                // closes only on success, so after an error the user
                                                // can edit and submit again.
                                                fileObj.put("fileName",name);
                                                notifyItemChanged(position);
                                                inputDialog.dismiss();
                                            }else{
                                                SysApplication.showLongToastText(apiResponse.getMessage());
                                            }
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        WaitingDialogManager.dismissDialog();
                                        SysApplication.showLongToastText("error");
                                    }
                                });
                            }
                        }
                    });
                    // Pre-fills the text without the extension; a name with no '.' is shown whole.
                    inputDialog.setInputText(file.getFileName().indexOf('.') < 0 ? file.getFileName() : file.getFileName().substring(0, file.getFileName()
                            .lastIndexOf('.')));
                    inputDialog.show();
                } else if (type == 5) {
                    // The record is looked up or created so the cache can be removed even if this
                    // row has never been downloaded.
                    final DownloadInfo info = DatabaseHelper.getOrCreateInfo("file", String.valueOf(file.getId()), file.getFileName());
                    try {
                        // The local file is deleted before its record. If either step throws, the
                        // rest of the block is skipped and the error is only printed. Rebinding
                        // then creates a fresh record with total 0, which hides the progress ring.
                        DownloadManager.deleteTaskFile(info);
                        DatabaseHelper.getDb().delete(info);
                        notifyItemChanged(position);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        // In mode "0" the out-link option needs out-link rights or creatorship; other modes always
        // show it.
        if("0".equals(this.mode)){
            if(file.getOutLink()>0||SysApplication.getUserInfo().getId().equals(String.valueOf(file.getCreateBy()))){
                dialog.showOutLink();
            }else{
                dialog.hideOutLink();
            }
        }else {
            dialog.showOutLink();
        }
        // The delete-cache option is added only for videos.
        if (FileTypeUtil.isVideo(file.getFileName())) {
            dialog.showDeleteCache();
        }
        dialog.show();
    }

    /**
     * Folder menu: showRenameAndDeleteOnly limits the options, and only codes 2 (delete) and 4
     * (rename) are handled; any other code does nothing.
     */
    public void showDocMenu(final DocEntity doc, final int position){
        MoreOptDialog dialog = new MoreOptDialog(activity);
        dialog.setOptionListener(new MoreOptDialog.OptionListener() {
            @Override
            public void onSelected(int type) {
                if (type == 2) {
                    final MessageDialog messageDialog = new MessageDialog(activity);
                    messageDialog.configure("温馨提示", "确定要删除目录吗？",
                            "确定", new MessageDialog.MessageListener() {
                                @Override
                                public void onSubmit() {
                                    messageDialog.dismiss();
                                    WaitingDialogManager.show(activity, "");
                                    // The folder is deleted only after the user confirms, and the
                                    // row is removed by its bind-time position when the server
                                    // reports success.
                                    NautilusApi.dicDelete(doc.getId()+"", new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            try {
                                                WaitingDialogManager.dismissDialog();
                                                String response = new String(responseBody);
                                                ApiResponse apiResponse = JSONObject.parseObject(response, ApiResponse.class);
                                                if(apiResponse.isSuccess()){
                                                    items.remove(position);
                                                    notifyDataSetChanged();
                                                }else{
                                                    SysApplication.showLongToastText(apiResponse.getMessage());
                                                }
                                            }catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            WaitingDialogManager.dismissDialog();
                                            SysApplication.showLongToastText("网络请求异常");
                                        }
                                    });
                                }
                            });
                    messageDialog.show();
                } else if (type == 4) {
                    final InputTextDialog inputDialog = new InputTextDialog(activity);
                    inputDialog.setTitleText("目录重命名");
                    inputDialog.setListener(new InputTextDialog.TextListener() {
                        @Override
                        public void onTextSubmitted(final String name) {
                            // Folder names are sent whole, with no extension handling as there is
                            // for files; an unchanged name sends no request.
                            if(!name.equals(doc.getName())){
                                WaitingDialogManager.show(activity, "");
                                NautilusApi.dicRename(doc.getId()+"", name, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        try {
                                            WaitingDialogManager.dismissDialog();
                                            String response = new String(responseBody);
                                            ApiResponse apiResponse = JSONObject.parseObject(response, ApiResponse.class);
                                            if(apiResponse.isSuccess()){
                                                HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
                                                JSONObject docObj = (JSONObject)item.get("doc");
                                                // Updates the "name" key of the row's JSONObject,
                                                // which is the field the next bind reads into
                                                // DocEntity.
                                                docObj.put("name",name);
                                                notifyItemChanged(position);
                                                inputDialog.dismiss();
                                            }else{
                                                SysApplication.showLongToastText(apiResponse.getMessage());
                                            }
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        WaitingDialogManager.dismissDialog();
                                        SysApplication.showLongToastText("error");
                                    }
                                });
                            }
                        }
                    });
                    inputDialog.setInputText(doc.getName());
                    inputDialog.show();
                }
            }
        });
        dialog.showRenameAndDeleteOnly();
        dialog.show();
    }

    /**
     * Opens the image pager for the image files in the current list. The SDK is started if the
     * stored state flag is non-zero, then the file key is fetched and inserted before the viewer
     * starts.
     */
    private void openPhotoViewer(final String fileId){
        WaitingDialogManager.show(activity, "");
        //解密
        if(SysApplication.getInstance().getStateFlag()!=0){
            //创建播放器实例，结果不使用
            new IjkMediaPlayer();
            // The Start result is stored as the new state flag, so when it returns 0 later calls
            // skip this block; any other result makes the next call try again.
            int ret2 = sdk.Start("YOUR_SDK_KEY");
            SysApplication.getInstance().setStateFlag(ret2);
        }
        NautilusApi.getFileKey(fileId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    WaitingDialogManager.dismissDialog();
                    String response = new String(responseBody);
                    JSONObject obj = JSONObject.parseObject(response);
                    // The response code is compared as text; only "0" counts as success. Any other
                    // code shows the server's message.
                    if("0".equals(obj.getString("code"))){
                        sdk.insertKey(obj.getString("data"));
                        //图片查看
                        ArrayList<String> imageUrls = new ArrayList<>();
                        int imgPosition = 0;
                        // Starts at 0, so the pager opens at the first image when the tapped file
                        // id matches none of them.
                        int tappedIndex = 0;
                        // Builds the list from image files only, in list order. tappedIndex counts
                        // among images, not adapter positions. With [dir, imgA, pdf, imgB],
                        // tapping imgB gives urls [A, B] and index 1. If no match is found, index
                        // 0 is used.
                        for (int i = 0; i < items.size(); i++) {
                            HashMap<String, Object> item = (HashMap<String, Object>) items.get(i);
                            if("file".equals(String.valueOf(item.get("type")))){
                                FileEntity file = ((JSONObject)item.get("file")).toJavaObject(FileEntity.class);
                                if(file!=null && FileTypeUtil.isImage(String.valueOf(file.getFileName()))) {
                                    // Each image URL is ApiClient.downloadUrl with the file id
                                    // appended, in the order the images appear in items.
                                    imageUrls.add(String.format(ApiClient.downloadUrl+file.getId()+""));
                                    if (fileId.equals(String.valueOf(file.getId() + ""))) {
                                        tappedIndex = imgPosition;
                                    }
                                    imgPosition++;
                                }
                            }
                        }
                        // Opens the pager at tappedIndex within the image-only list.
                        ActivityLauncher.startImagePagerActivity(activity, tappedIndex, imageUrls);
                    }else {
                        SysApplication.showLongToastText(obj.getString("message"));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                WaitingDialogManager.dismissDialog();
                SysApplication.showLongToastText("网络请求异常");
            }
        });
    }

    /**
     * Two-step open: first the server checks access to the file, then the file key is fetched and
     * given to the SDK before the viewer opens the local copy. Code "2" asks for a password, and
     * the method calls itself again with that password as the out-link id.
     */
    private void downloadAndOpen(final String outLinkId, final String fileId, final DownloadInfo info) {
        WaitingDialogManager.show(activity, "");
        //解密
        if(SysApplication.getInstance().getStateFlag()!=0){
            //创建播放器实例，结果不使用
            new IjkMediaPlayer();
            int ret2 = sdk.Start("YOUR_SDK_KEY");
            SysApplication.getInstance().setStateFlag(ret2);
        }
        // outLinkId is "" on the first try and holds the user's password on retries.
        NautilusApi.getFileAuth(outLinkId, fileId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody);
                    JSONObject obj = JSONObject.parseObject(response);
                    // Only after access code "0" is the key fetched; the viewer opens only if that
                    // second request also returns "0".
                    if("0".equals(obj.getString("code"))){
                        NautilusApi.getFileKey(fileId, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    WaitingDialogManager.dismissDialog();
                                    String response = new String(responseBody);
                                    JSONObject obj = JSONObject.parseObject(response);
                                    if("0".equals(obj.getString("code"))){
                                        sdk.insertKey(obj.getString("data"));
                                        // The viewer gets the local path and name from the
                                        // download record, so it opens the file already on the
                                        // device.
                                        ActivityLauncher.startFileViewActivity(activity,
                                                info.getFilePath(), info.getFileName(),fileId);
                                    }else {
                                        WaitingDialogManager.dismissDialog();
                                        SysApplication.showLongToastText(obj.getString("message"));
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                WaitingDialogManager.dismissDialog();
                            }
                        });
                    }else if("2".equals(obj.getString("code"))){
                        // Code "2" shows the server message and then asks for a password. Each
                        // submission makes a new request, so a wrong password can prompt again.
                        SysApplication.showLongToastText(obj.getString("message"));
                        final InputPasswordDialog passwordDialog = new InputPasswordDialog(activity);
                        passwordDialog.setListener(new InputPasswordDialog.PasswordListener() {
                            @Override
                            public void onPasswordSubmitted(String password) {
                                // The password goes in the out-link id position, not as a separate
                                // argument.
                                downloadAndOpen(password,fileId,info);
                                passwordDialog.dismiss();
                            }
                        });
                        passwordDialog.show();
                    }else {
                        // Any other code closes the waiting dialog and shows the server's message.
                        WaitingDialogManager.dismissDialog();
                        SysApplication.showLongToastText(obj.getString("message"));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On network failure the waiting dialog is closed with no message.
                WaitingDialogManager.dismissDialog();
            }
        });
    }

    /**
     * An empty list has no rows, not even the footer. Otherwise one row is added: 3 items give a
     * count of 4, and position 3 is the footer.
     */
    @Override
    public int getItemCount() {
        return items.size()==0 ? 0 : items.size() + 1;
    }
    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every position uses the same swipe layout id.
        return R.id.swipeLayout;
    }

    /**
     * Holder for file, upload and footer rows. The fields are looked up by id once, and fields
     * missing from a layout stay null.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder{
        private TextView nameView;
        private TextView timeView;
        private RoundImageView iconView;
        private ProgressCircle progressCircle;
        private TextView pauseMsgView;
        private ProgressBar progressBar;
        private View bodyView;
        private ImageView moreButton, starView;
        public ItemViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            timeView = view.findViewById(R.id.time);
            iconView = view.findViewById(R.id.icon);
            progressCircle = view.findViewById(R.id.progressCircle);
            pauseMsgView = view.findViewById(R.id.pauseMsg);
            progressBar = view.findViewById(R.id.progressBar);
            bodyView = view.findViewById(R.id.body);
            moreButton = view.findViewById(R.id.more);
            starView = view.findViewById(R.id.starImg);
        }
    }

    /**
     * Holder for folder rows. It has no icon, star or progress views, so folder binds touch only
     * these four fields.
     */
    public class DicViewHolder extends RecyclerView.ViewHolder{
        private TextView nameView;
        private TextView timeView;
        private View bodyView;
        private ImageView moreButton;
        public DicViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            timeView = view.findViewById(R.id.time);
            bodyView = view.findViewById(R.id.body);
            moreButton = view.findViewById(R.id.more);
        }
    }

    /**
     * Turns download messages into row updates for one DownloadInfo and the holder it was
     * registered with. The total is saved when it arrives. Progress is kept in memory and saved
     * only when the percentage reaches 100, and a finished non-video file is opened at once.
     */
    class ProgressHandler extends Handler {
        DownloadInfo task;
        ItemViewHolder holder;
        ProgressHandler(DownloadInfo task, ItemViewHolder holder) {
            this.task = task;
            this.holder = holder;
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloadTask.MSG_FILE_LENGTH://获取总量
                    // arg1 carries the file length, which becomes the total that the percentage is
                    // computed from.
                    int total = msg.arg1;
                    task.setTotal(total);
                    try {
                        // The total is saved at once, so after a restart the row shows a partial
                        // download instead of an unstarted one.
                        DatabaseHelper.getDb().update(task);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case DownloadTask.MSG_PROGRESS://下载进度
                    int count = msg.arg1;
                    // arg1 is a byte increment, not a running total; it is added to the stored
                    // count. For example, with total 1000, messages of 400 and then 600 give 40%
                    // and then 100%.
                    task.setCount(task.getCount() + count);
                    holder.progressCircle.setVisibility(View.VISIBLE);
                    holder.progressCircle.setProgress((int) ((task.getCount() / (float) task.getTotal()) * 100));
                    // Completion is detected from the truncated integer percentage, so 999 of 1000
                    // gives 99 and does not count yet.
                    if (holder.progressCircle.getProgress() == 100) {//下载完成
                        try {
                            DatabaseHelper.getDb().update(task);
                            holder.progressCircle.setVisibility(View.GONE);
                            // Finished videos get the movie icon; they are not opened
                            // automatically and are played later from openFile.
                            if(FileTypeUtil.isVideo(task.getFileName())){
                                holder.iconView.setImageResource(R.drawable.movie_1);
                            }
                            if(FileTypeUtil.isVideo(task.getFileName())){
                                return;
                            }
                            // A finished non-video file goes straight into the auth-and-key flow
                            // and opens in the viewer, using the record itself as the download
                            // info.
                            downloadAndOpen("",task.getFileId(),task);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }


}
