/*
 * Shows one cloud-drive folder as a refreshable list, lets the user upload files or add a
 * subfolder, and filters or sorts the loaded entries locally from a popup. onCreateView reads the
 * arguments and then builds the views, either directly or after a permission request. initView
 * then calls loadFileList, which keeps the response in serverList with the pending-upload
 * placeholders from uploadingList prepended. Picked files arrive through the broadcast receiver or
 * onActivityResult and go to uploadFile. applyFilters later derives filteredList from serverList
 * using the shared filters, ownerFilter and sortMode. The receiver is registered in onCreate and
 * unregistered in onDestroy, and onAttach must have stored context before any view is built.
 */
package com.gallatia.nautilus.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.ess.filepicker.model.EssFile;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.model.DocEntity;
import com.gallatia.nautilus.model.FileEntity;
import com.gallatia.nautilus.adapter.DocFilesAdapter;
import com.gallatia.nautilus.dialog.AddDialog;
import com.gallatia.nautilus.dialog.InputTextDialog;
import com.gallatia.nautilus.dialog.MobileNetworkHintDialog;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.DateCalcUtil;
import com.gallatia.nautilus.util.DeviceInfoUtil;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.DownloadManager;
import com.gallatia.nautilus.util.FileTypeUtil;
import com.gallatia.nautilus.util.NautilusApi;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Configured through its arguments bundle, read in onCreateView under the keys docId, title,
 * isUpload, isDelete, isSelect, chatId and type.
 */
public class MainFragment extends Fragment {

    /**
     * Null until initView runs; uploadFile and removeUpload change its item list in place and then
     * call notifyDataSetChanged.
     */
    private DocFilesAdapter adapter;
    private SuperRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SmartRefreshLayout refreshLayout;
    /**
     * Any value other than "0" shows the extra title view and the back button; fetchPermissions
     * parses it with Integer.parseInt, so on that path it must be numeric.
     */
    private String docId = "0";         // 目录ID，网盘全部文件初始ID为0
    private String title = "";
    /**
     * Only the exact string "0" sends the fragment to the server for permissions; any other value,
     * null included since "0".equals(null) is false, grants both upload and delete.
     */
    private String type;                // 云盘的类型
    /**
     * Handed to the adapter as its share id.
     */
    private String chatId;
    /**
     * Defaults to false, then comes from the arguments and is overwritten by the type rule or by
     * the permission response.
     */
    private boolean canUpload;
    private boolean canDelete;
    private boolean selectable;
    /**
     * Set only when the user picks the upload option in AddDialog; the receiver uploads only while
     * it is true and clears it first, so a selection broadcast that the fragment did not start is
     * ignored.
     */
    private boolean awaitingUpload = false;     // 是否准备好上传文件了（不是可以上传）
    /**
     * Placeholder rows for uploads in progress, newest first; they are prepended to every list
     * given to the adapter and dropped when their request succeeds or fails.
     */
    private List<HashMap<String, Object>> uploadingList = new ArrayList<>();
    private Context context;
    /**
     * Last successful server listing plus the placeholders; null until the first load succeeds,
     * and the source that applyFilters always starts from.
     */
    private List<HashMap<String, Object>> serverList;
    /**
     * Rebuilt from scratch on each applyFilters call, so serverList itself is never narrowed.
     */
    private List<HashMap<String, Object>> filteredList;
    /**
     * A key is present only when that type option is checked, and its value is always 1; an empty
     * map means "all types".
     */
    private HashMap<String, Integer> filters = new HashMap<>();
    /**
     * Changed only inside applyFilters, and only when one of the three source options is checked.
     */
    private int ownerFilter = 0;        // 文件来源 0-全部 1-我的 2-他人
    /**
     * Mode 0 keeps the server order, and only reset sets it back to 0.
     */
    private int sortMode = 0;           // 0-默认排序 1-按查看时间 2-按编辑时间 3-按文件名
    private View searchButton;
    private View filterButton;
    /**
     * Created on the first showFilterPopup call and reused after that.
     */
    private PopupWindow filterPopup;


    private static final String TAG = "MainFragment";

    /**
     * Registered in onCreate for the four actions in its IntentFilter; each action either starts
     * uploads, reloads the listing or redraws the rows.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("uploadFileAction")) {
                // The file picker's selection travels in this extra as a parcelable list of
                // EssFile.
                List<EssFile> selected = intent.getParcelableArrayListExtra("extra_result_selection");
                if (selected.size() > 0 && awaitingUpload) {
                    // Cleared before any upload begins, so a repeated broadcast for the same pick
                    // cannot upload the files twice.
                    awaitingUpload = false;

                    // 10 MB 以上，判断非WiFi提醒
                    if (selected.get(0).getFile().length() > (1024 * 1024 * 10) && DeviceInfoUtil.getNetworkType(getActivity()) != 1 && DeviceInfoUtil.getNetworkType(MainFragment.this.context) != 1 && DeviceInfoUtil.getNetworkType(MainFragment.this.context) != 7 && SysApplication.getNetWorkHintFlag() == 0) {
                        // Only the first selected file's length is tested against 1024 * 1024 * 10
                        // = 10,485,760 bytes, and the test is strict. A first file of exactly that
                        // size skips the dialog, as does any case where the network type is 1 or 7
                        // or the app hint flag is not 0.
                        MobileNetworkHintDialog dialog = new MobileNetworkHintDialog(getActivity());
                        dialog.setOnSubmitListener(new MobileNetworkHintDialog.OnSubmitListener() {
                            @Override
                            public void onSubmit() {
                                // On this path the files are uploaded only from this confirm
                                // callback, one after another.
                                dialog.dismiss();
                                for (EssFile file : selected) {
                                    uploadFile(file.getFile());
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        // Each file gets its own placeholder row and its own request through
                        // uploadFile.
                        for (EssFile file : selected) {
                            uploadFile(file.getFile());
                        }
                    }
                }
            } else if (intent.getAction().equals("bindPhoneNoSuccess")) {
                // Reached when the phone-binding screen reports success; awaitingUpload is left as
                // it was, so a later picker result is still accepted.
                loadFileList();
            } else if (intent.getAction().equals("refreshFileList")) {
                loadFileList();
            } else if (intent.getAction().equals("joinApp")) {
                // Rows are redrawn without a new request; adapter is null if the views are not
                // built yet.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These action strings must match the ones the broadcasting screens send, or onReceive
        // never sees them.
        IntentFilter filter = new IntentFilter("uploadFileAction");
        filter.addAction("bindPhoneNoSuccess");
        filter.addAction("refreshFileList");
        filter.addAction("joinApp");
        // Registered on the host activity rather than on a local broadcast manager; onDestroy
        // undoes this with the same receiver object.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the layout manager, the inflater and drawable lookups; Android calls onAttach
        // before onCreate and onCreateView, so it is set before any view code uses it.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Missing arguments leave the defaults: root folder "0", an empty title, no permissions
        // and a null type.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            docId = bundle.getString("docId");
            title = bundle.getString("title");
            canUpload = bundle.getBoolean("isUpload", false);
            canDelete = bundle.getBoolean("isDelete", false);
            selectable = bundle.getBoolean("isSelect", false);
            chatId = bundle.getString("chatId");
            type = bundle.getString("type");
        }
        View contentView = inflater.inflate(R.layout.fragment_main, container, false);
        if (!"0".equals(docId)) {
            contentView.findViewById(R.id.tview).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.tview).setVisibility(View.GONE);
        }

        // Decides when initView runs: right away when the type is not "0", or only after the
        // permission response arrives.
        if (!"0".equals(type)) {
            // type 不为 0 时默认具有上传权限和删除权限
            canUpload = true;
            canDelete = true;
            initView(contentView);
        } else {
            // initView runs only inside a successful permission response; until then adapter and
            // refreshLayout stay null, and the receiver guards against that only for joinApp.
            fetchPermissions(contentView);
        }
        return contentView;
    }

    /**
     * Wires the header, the upload button, the list, pull-to-refresh and the search and filter
     * buttons, then starts the first load; canUpload, canDelete and context must already be set,
     * because the adapter and button visibility read them here.
     */
    private void initView(View contentView) {
        TextView titleTv = (TextView) contentView.findViewById(R.id.mTvTitle);
        TextView submitButton = (TextView) contentView.findViewById(R.id.mTvRight);
        TextView mTvBack = (TextView) contentView.findViewById(R.id.mTvBack);
        titleTv.setText(title);

        // Only sub-folders get a back button; it clears the cached folder with three empty strings
        // and closes the host activity.
        if (!"0".equals(docId)) {
            mTvBack.setVisibility(View.VISIBLE);
            mTvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SysApplication.saveDocCache("", "", "");
                    getActivity().finish();
                }
            });
        }

        if (canUpload) {
            contentView.findViewById(R.id.uploadBtn).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.uploadBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddDialog dialog = new AddDialog(getActivity());
                    dialog.setOptionListener(new AddDialog.OptionListener() {
                        @Override
                        public void onSelected(int which) {
                            // Option 0 starts a file upload; every other option opens the
                            // new-folder name dialog.
                            if (which == 0) {
                                // Set before the picker opens so the selection broadcast that
                                // comes back is accepted.
                                awaitingUpload = true;

                                // A null or empty phone number sends the user to phone binding
                                // instead of the picker.
                                if (SysApplication.getUserInfo().getPhone() != null && !"".equals(SysApplication.getUserInfo().getPhone())) {
                                    ActivityLauncher.startFileDicActivity(getActivity());
                                } else {
                                    ActivityLauncher.startBindPhoneActivity(getActivity());
                                }
                            } else {
                                final InputTextDialog inputDialog = new InputTextDialog(getActivity());
                                inputDialog.setTitleText("新增目录");
                                inputDialog.setListener(new InputTextDialog.TextListener() {
                                    @Override
                                    public void onTextSubmitted(String name) {
                                        // A null or empty name does nothing, and the input dialog
                                        // stays open.
                                        if (name != null && !"".equals(name)) {
                                            // The new folder is created under the folder shown,
                                            // with the same type; a success reloads the listing.
                                            NautilusApi.addDoc(name, docId, type, new AsyncHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                    try {
                                                        SysApplication.getInstance().dismissWaitingDialog();
                                                        ApiListResponse response = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                                                        if (response.isSuccess()) {
                                                            loadFileList();
                                                        } else {
                                                            SysApplication.showLongToastText(response.getMessage());
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    // The input dialog is dismissed after both a success
                                                    // and a parse error, and also in onFailure.
                                                    inputDialog.dismiss();
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                    inputDialog.dismiss();
                                                }
                                            });
                                        }
                                    }
                                });
                                inputDialog.show();
                            }
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            contentView.findViewById(R.id.uploadBtn).setVisibility(View.GONE);
        }

        refreshLayout = contentView.findViewById(R.id.mRefreshLayout);
        recyclerView = contentView.findViewById(R.id.recyclerView);
        // Uses the stored context from onAttach, not getActivity().
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DivItemDecoration(2, true));
        recyclerView.getMoreProgressView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Receives the final permission flags, so it has to be built after the type rule or the
        // permission response has set them.
        adapter = new DocFilesAdapter(getActivity(), canDelete, selectable, type, docId);
        adapter.setShareId(chatId);
        recyclerView.setAdapter(adapter);

        // The header may not be a ClassicsHeader instance at runtime; the refresh listener checks
        // it for null before stamping the update time.
        final ClassicsHeader header = (ClassicsHeader) refreshLayout.getRefreshHeader();
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (header != null) {
                    header.setLastUpdateTime(new Date(System.currentTimeMillis()));
                }
                // A pull refresh repeats the same request as the first load, and every response
                // branch finishes the refresh animation.
                loadFileList();
            }
        });

        // First load of the folder; from here on the list only changes through reloads, uploads or
        // applyFilters.
        loadFileList();

        searchButton = contentView.findViewById(R.id.search);
        filterButton = contentView.findViewById(R.id.filter);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLauncher.startSearchFileActivity(context);
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View filterView = LayoutInflater.from(context).inflate(R.layout.view_file_filter, null);
                showFilterPopup(filterView);
            }
        });

    }

    /**
     * Requests the folder's entries for docId and type. On success it replaces serverList, puts
     * the current placeholders back on top and gives the result to the adapter unfiltered; the
     * stored filters and sort take effect again only on the next applyFilters. All response
     * branches stop the refresh animation, and the catch and failure paths check refreshLayout for
     * null first.
     */
    private void loadFileList() {
        NautilusApi.getFiles(docId, type, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    ApiListResponse response = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                    if (response.isSuccess()) {
                        serverList = response.getData();
                        // Reloads happen while uploads are still running, so without this step
                        // their progress rows would vanish from the list until the upload ended.
                        serverList.addAll(0, uploadingList);
                        adapter.setItems(serverList);
                        refreshLayout.finishRefresh();
                    } else {
                        SysApplication.showLongToastText(response.getMessage());
                        refreshLayout.finishRefresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse or adapter error only shows a toast when the list views exist.
                    if (refreshLayout != null) {
                        SysApplication.showLongToastText("网络请求异常");
                        refreshLayout.finishRefresh();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                }
            }
        });
    }

    /**
     * 获取目录的具体权限
     */
    public void fetchPermissions(final View contentView) {
        // Integer.parseInt throws NumberFormatException for a non-numeric docId before any request
        // is sent.
        NautilusApi.getDocAuth(Integer.parseInt(docId), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    ApiResponse response = JSONObject.parseObject(new String(responseBody), ApiResponse.class);
                    if (response.isSuccess()) {
                        // String.valueOf turns a missing key into "null", which parses as false;
                        // only a value that prints as "true", ignoring case, grants the
                        // permission. For example Boolean true or "TRUE" gives true, while 1 gives
                        // false.
                        canDelete = Boolean.parseBoolean(String.valueOf(response.getData().get("isDelete")));
                        canUpload = Boolean.parseBoolean(String.valueOf(response.getData().get("isUpload")));
                        // The list is built only here, after both flags are set from the response.
                        initView(contentView);
                    } else {
                        SysApplication.showLongToastText(response.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // On failure only a toast appears; the view is not initialized and upload and
                // delete stay at their earlier values.
                SysApplication.showLongToastText("获取权限失败");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 is handled here; other results fall through
        // to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            final List<EssFile> selected = data.getParcelableArrayListExtra("extra_result_selection");
            // Unlike the receiver, this path uploads only the first selected file, and it does not
            // check or clear awaitingUpload.
            if (selected.size() > 0) {
                // 10 MB 以上，判断非WiFi提醒
                if (selected.get(0).getFile().length() > (1024 * 1024 * 10) && DeviceInfoUtil.getNetworkType(getActivity()) != 1 && DeviceInfoUtil.getNetworkType(context) != 1 && DeviceInfoUtil.getNetworkType(context) != 7 && SysApplication.getNetWorkHintFlag() == 0) {
                    MobileNetworkHintDialog dialog = new MobileNetworkHintDialog(getActivity());
                    dialog.setOnSubmitListener(new MobileNetworkHintDialog.OnSubmitListener() {
                        @Override
                        public void onSubmit() {
                            dialog.dismiss();
                            uploadFile(selected.get(0).getFile());
                        }
                    });
                    dialog.show();
                } else {
                    uploadFile(selected.get(0).getFile());
                }
            }
        }
    }

    /**
     * 上传到服务器
     */
    private void uploadFile(File file) {
        // The placeholder map has type "upload", so the adapter and applyFilters can tell it apart
        // from server entries of type "doc" or file; count holds the percent and status the label.
        final HashMap<String, Object> uploadItem = new HashMap<>();
        uploadItem.put("type", "upload");
        uploadItem.put("fileName", file.getName());
        uploadItem.put("count", 0);
        uploadItem.put("status", "上传中");

        // It goes into both lists at index 0, so the newest upload is shown first and survives the
        // next reload.
        uploadingList.add(0, uploadItem);
        adapter.getItems().add(0, uploadItem);
        adapter.notifyDataSetChanged();

        // The request targets the current docId and type; the callbacks below share uploadItem by
        // reference, so changes to it show up in the adapter.
        NautilusApi.uploadFile(docId, file, type, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    ApiListResponse response = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                    if (response.isSuccess()) {
                        // Only uploadingList drops the placeholder here; the reload that follows
                        // replaces serverList and the adapter's items with a fresh listing that
                        // does not contain it.
                        uploadingList.remove(uploadItem);
                        loadFileList();
                    } else {
                        SysApplication.showLongToastText(response.getMessage());
                        // A rejected upload removes the placeholder from every list that may hold
                        // it.
                        removeUpload(uploadItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
                removeUpload(uploadItem);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // 更新进度
                int progress = (int) (bytesWritten * 1.0 / totalSize * 100);
                uploadItem.put("count", progress);
                // At 100 the bytes are all sent but the server has not replied yet; the label
                // stays until the placeholder is removed or the list reloads.
                if (progress == 100) {
                    uploadItem.put("status", "文件处理中");
                }
                // The whole list is rebound on every progress callback, since the row's position
                // is not tracked.
                adapter.notifyDataSetChanged();
                Log.e("上传 Progress>>>>>", bytesWritten + " / " + totalSize);

            }
        });
    }

    private void showFilterPopup(View filterView) {
        if (filterPopup == null) {
            int[] location = new int[2];
            filterButton.getLocationInWindow(location);
            Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
            // The height fills the space from the filter button's top down to the bottom of the
            // display, less 10 px; for example 1920 - 300 - 10 = 1610 when the button sits at y =
            // 300.
            filterPopup = new PopupWindow(filterView, ViewGroup.LayoutParams.MATCH_PARENT, display.getHeight() - location[1] - 10);
            filterPopup.setOutsideTouchable(true);
            // Focusable plus outside-touchable lets a tap outside or the back key close the popup.
            filterPopup.setFocusable(true);
            filterPopup.setElevation(1000f);
        }

        // The 10 px vertical offset matches the 10 px taken off the height above.
        filterPopup.showAsDropDown(filterButton, 0, 10);

        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // Binding runs on every show, so the checks always reflect the saved filter state rather
        // than unconfirmed taps from the last time.
        bindFilterItems(filterView);
    }

    private boolean isFilterChecked(TextView textView) {
        // No separate flag is kept; an option counts as checked when its current background has
        // the same ConstantState as the checked drawable, which drawables loaded from the same
        // resource share.
        return textView.getBackground().getCurrent().getConstantState() == context.getDrawable(R.drawable.bg_checkbox_p).getConstantState();
    }

    /**
     * Sets each option's look from filters, ownerFilter and sortMode, then attaches click
     * handlers. Taps on options only change backgrounds; the state changes only when sure or reset
     * calls applyFilters, which reads those backgrounds back.
     */
    private void bindFilterItems(final View view) {
        final TextView allView = view.findViewById(R.id.all);
        final TextView starView = view.findViewById(R.id.star);
        final TextView pdfView = view.findViewById(R.id.pdf);
        final TextView wordView = view.findViewById(R.id.word);
        final TextView excelView = view.findViewById(R.id.excel);
        final TextView pptView = view.findViewById(R.id.ppt);
        final TextView imgView = view.findViewById(R.id.img);
        final TextView videoView = view.findViewById(R.id.video);
        final TextView otherView = view.findViewById(R.id.other);
        final TextView allSourceView = view.findViewById(R.id.allsource);
        final TextView mineView = view.findViewById(R.id.mine);
        final TextView othersView = view.findViewById(R.id.others);
        final TextView viewTimeView = view.findViewById(R.id.viewtime);
        final TextView editTimeView = view.findViewById(R.id.edittime);
        final TextView fileNameView = view.findViewById(R.id.filename);
        final TextView resetView = view.findViewById(R.id.reset);
        final TextView sureView = view.findViewById(R.id.sure);

        // "All" is shown checked only when no type filter is stored.
        setItemChecked(allView, this.filters.size() == 0);
        setItemChecked(starView, this.filters.get("star") != null);
        setItemChecked(pdfView, this.filters.get("pdf") != null);
        setItemChecked(wordView, this.filters.get("word") != null);
        setItemChecked(excelView, this.filters.get("excel") != null);
        setItemChecked(pptView, this.filters.get("ppt") != null);
        setItemChecked(imgView, this.filters.get("img") != null);
        setItemChecked(videoView, this.filters.get("video") != null);
        setItemChecked(otherView, this.filters.get("other") != null);
        setItemChecked(allSourceView, this.ownerFilter == 0);
        setItemChecked(mineView, this.ownerFilter == 1);
        setItemChecked(othersView, this.ownerFilter == 2);
        // With mode 0, none of the three sort options is checked.
        setItemChecked(viewTimeView, this.sortMode == 1);
        setItemChecked(editTimeView, this.sortMode == 2);
        setItemChecked(fileNameView, this.sortMode == 3);

        // Tapping "all" checks it and clears every type option; tapping it again does not uncheck
        // it.
        allView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemChecked(allView, true);
                setItemChecked(starView, false);
                setItemChecked(pdfView, false);
                setItemChecked(wordView, false);
                setItemChecked(excelView, false);
                setItemChecked(pptView, false);
                setItemChecked(imgView, false);
                setItemChecked(videoView, false);
                setItemChecked(otherView, false);
            }
        });

        // Order matters here: the state is cleared and the options are rebound first, because
        // applyFilters reads the backgrounds. It then sees "all" and "all sources" checked with no
        // sort option, so sortMode stays 0.
        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filters.clear();
                ownerFilter = 0;
                sortMode = 0;
                bindFilterItems(view);
                applyFilters(view);
                filterPopup.dismiss();
            }
        });
        // Saves whatever the options show into the state and narrows the list before the popup
        // closes.
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilters(view);
                filterPopup.dismiss();
            }
        });

        // The type options combine freely; each one toggles itself and unchecks "all".
        starView.setOnClickListener(new FilterToggleListener(allView, starView));
        pdfView.setOnClickListener(new FilterToggleListener(allView, pdfView));
        wordView.setOnClickListener(new FilterToggleListener(allView, wordView));
        excelView.setOnClickListener(new FilterToggleListener(allView, excelView));
        pptView.setOnClickListener(new FilterToggleListener(allView, pptView));
        imgView.setOnClickListener(new FilterToggleListener(allView, imgView));
        videoView.setOnClickListener(new FilterToggleListener(allView, videoView));
        otherView.setOnClickListener(new FilterToggleListener(allView, otherView));

        // The three source options act as a radio group, so exactly one stays checked after any
        // tap.
        allSourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemChecked(allSourceView, true);
                setItemChecked(mineView, false);
                setItemChecked(othersView, false);
            }
        });
        mineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemChecked(allSourceView, false);
                setItemChecked(mineView, true);
                setItemChecked(othersView, false);
            }
        });
        othersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemChecked(allSourceView, false);
                setItemChecked(mineView, false);
                setItemChecked(othersView, true);
            }
        });
        // Each sort tap checks exactly one option and none unchecks all three, so once a sort is
        // chosen only reset brings sortMode back to 0.
        viewTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemChecked(viewTimeView, true);
                setItemChecked(editTimeView, false);
                setItemChecked(fileNameView, false);
            }
        });
        editTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemChecked(viewTimeView, false);
                setItemChecked(editTimeView, true);
                setItemChecked(fileNameView, false);
            }
        });
        fileNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemChecked(viewTimeView, false);
                setItemChecked(editTimeView, false);
                setItemChecked(fileNameView, true);
            }
        });
    }

    /**
     * 上传被拒或失败：从上传中列表、服务器列表和当前显示的列表中去掉占位
     */
    private void removeUpload(HashMap<String, Object> uploadItem) {
        // List.remove(Object) matches by HashMap equality, so it drops the first map whose keys
        // and values equal this placeholder's.
        uploadingList.remove(uploadItem);
        // serverList is null when no load has succeeded yet.
        if (serverList != null) {
            serverList.remove(uploadItem);
        }
        adapter.getItems().remove(uploadItem);
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies the option backgrounds into filters, ownerFilter and sortMode, then builds
     * filteredList from serverList in four steps: filter by type, filter by source, sort, and put
     * the upload placeholders back on top.
     */
    private void applyFilters(View view) {
        final TextView allView = view.findViewById(R.id.all);
        final TextView starView = view.findViewById(R.id.star);
        final TextView pdfView = view.findViewById(R.id.pdf);
        final TextView wordView = view.findViewById(R.id.word);
        final TextView excelView = view.findViewById(R.id.excel);
        final TextView pptView = view.findViewById(R.id.ppt);
        final TextView imgView = view.findViewById(R.id.img);
        final TextView videoView = view.findViewById(R.id.video);
        final TextView otherView = view.findViewById(R.id.other);
        final TextView allSourceView = view.findViewById(R.id.allsource);
        final TextView mineView = view.findViewById(R.id.mine);
        final TextView othersView = view.findViewById(R.id.others);
        final TextView viewTimeView = view.findViewById(R.id.viewtime);
        final TextView editTimeView = view.findViewById(R.id.edittime);
        final TextView fileNameView = view.findViewById(R.id.filename);

        // Rebuilt from the checked options only; "all" stores nothing, so an empty map means no
        // type filter.
        filters.clear();
        if (isFilterChecked(starView)) {
            filters.put("star", 1);
        }
        if (isFilterChecked(pdfView)) {
            filters.put("pdf", 1);
        }
        if (isFilterChecked(wordView)) {
            filters.put("word", 1);
        }
        if (isFilterChecked(excelView)) {
            filters.put("excel", 1);
        }
        if (isFilterChecked(pptView)) {
            filters.put("ppt", 1);
        }
        if (isFilterChecked(imgView)) {
            filters.put("img", 1);
        }
        if (isFilterChecked(videoView)) {
            filters.put("video", 1);
        }
        if (isFilterChecked(otherView)) {
            filters.put("other", 1);
        }
        // ownerFilter keeps its old value if no source option is checked.
        if (isFilterChecked(allSourceView)) {
            ownerFilter = 0;
        }
        if (isFilterChecked(mineView)) {
            ownerFilter = 1;
        }
        if (isFilterChecked(othersView)) {
            ownerFilter = 2;
        }
        // Like the source, sortMode changes only when one of these options is checked.
        if (isFilterChecked(viewTimeView)) {
            sortMode = 1;
        }
        if (isFilterChecked(editTimeView)) {
            sortMode = 2;
        }
        if (isFilterChecked(fileNameView)) {
            sortMode = 3;
        }

        // 过滤文件
        filteredList = new ArrayList<>();
        // If nothing has loaded yet, filteredList holds only the upload placeholders at the end.
        if (serverList != null) {
            filteredList.addAll(serverList);
            // 上传中的占位没有文件信息，不参与筛选和排序，最后放回顶部
            filteredList.removeAll(uploadingList);
            Iterator<HashMap<String, Object>> iterator = filteredList.iterator();
            while (iterator.hasNext()) {
                HashMap<String, Object> item = iterator.next();
                // With no type filter stored, every entry passes this step.
                if (filters.size() != 0) {
                    boolean matched = false;
                    // Folders never match a type filter, so any checked type option removes all
                    // folders from the result.
                    if ("doc".equals(String.valueOf(item.get("type")))) {
                        DocEntity entity = ((JSONObject) item.get("doc")).toJavaObject(DocEntity.class);
                        // 筛选后只保留文件
                        matched = false;
                    } else {
                        // file 文件
                        FileEntity entity = ((JSONObject) item.get("file")).toJavaObject(FileEntity.class);
                        // The options combine with OR: with star and pdf both checked, a file
                        // stays if it is starred or if FileTypeUtil sees it as a PDF.
                        if (filters.get("star") != null && entity.getStarFlag() == 1) {
                            matched = true;
                        }
                        if (!matched && filters.get("pdf") != null && FileTypeUtil.isPdf(entity.getFileName())) {
                            matched = true;
                        }
                        if (!matched && filters.get("word") != null && FileTypeUtil.isWord(entity.getFileName())) {
                            matched = true;
                        }
                        if (!matched && filters.get("excel") != null && FileTypeUtil.isExcel(entity.getFileName())) {
                            matched = true;
                        }
                        if (!matched && filters.get("ppt") != null && FileTypeUtil.isPowerPoint(entity.getFileName())) {
                            matched = true;
                        }
                        if (!matched && filters.get("img") != null && FileTypeUtil.isImage(entity.getFileName())) {
                            matched = true;
                        }
                        if (!matched && filters.get("video") != null && FileTypeUtil.isVideo(entity.getFileName())) {
                            matched = true;
                        }
                        // "Other" matches only a file that is not starred and fails every
                        // FileTypeUtil check named here.
                        if (!matched && filters.get("other") != null && !FileTypeUtil.isVideo(entity.getFileName()) && !FileTypeUtil.isImage(entity.getFileName()) && !FileTypeUtil.isPdf(entity.getFileName()) && !FileTypeUtil.isPowerPoint(entity.getFileName()) && !FileTypeUtil.isWordOrExcel(entity.getFileName()) && entity.getStarFlag() != 1) {
                            matched = true;
                        }
                    }

                    if (!matched) {
                        // Removal goes through the iterator, so the list can change while it is
                        // being walked.
                        iterator.remove();
                    }
                }
            }
        }

        // 过滤文件来源
        Iterator<HashMap<String, Object>> iterator = filteredList.iterator();
        // ownerFilter 0 keeps everything. For 1 and 2, folders compare getCreator and files
        // compare getCreateBy, each turned into text by string concatenation, against the current
        // user's id.
        while (iterator.hasNext()) {
            HashMap<String, Object> item = iterator.next();
            if (ownerFilter == 1) {
                // 仅我的
                if ("doc".equals(String.valueOf(item.get("type")))) {
                    DocEntity entity = ((JSONObject) item.get("doc")).toJavaObject(DocEntity.class);
                    // The concatenation turns a numeric creator such as 42 into "42", so a match
                    // depends on getId returning the same digits as a String.
                    if (!(entity.getCreator() + "").equals(SysApplication.getUserInfo().getId())) {
                        iterator.remove();
                    }
                } else {
                    FileEntity entity = ((JSONObject) item.get("file")).toJavaObject(FileEntity.class);
                    if (!(entity.getCreateBy() + "").equals(SysApplication.getUserInfo().getId())) {
                        iterator.remove();
                    }
                }
            } else if (ownerFilter == 2) {
                // 仅他人
                if ("doc".equals(String.valueOf(item.get("type")))) {
                    DocEntity entity = ((JSONObject) item.get("doc")).toJavaObject(DocEntity.class);
                    if ((entity.getCreator() + "").equals(SysApplication.getUserInfo().getId())) {
                        iterator.remove();
                    }
                } else {
                    FileEntity entity = ((JSONObject) item.get("file")).toJavaObject(FileEntity.class);
                    if ((entity.getCreateBy() + "").equals(SysApplication.getUserInfo().getId())) {
                        iterator.remove();
                    }
                }
            }
        }

        // 排序
        if (sortMode == 1) {
            // Entries are ordered by comparing their view-time strings as text with a
            // Chinese-locale Collator.
            final Collator collator = Collator.getInstance(Locale.CHINA);
            Collections.sort(filteredList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (o1 instanceof HashMap && o2 instanceof HashMap) {
                        String time1 = "", time2 = "";
                        HashMap map1 = (HashMap) o1;
                        HashMap map2 = (HashMap) o2;
                        if ("doc".equals(String.valueOf(map1.get("type")))) {
                            // Folders have no view time here, so they use the current moment
                            // formatted by DateCalcUtil; a file without an opt time keeps the
                            // empty string.
                            time1 = DateCalcUtil.formatDate(new Date(), "YYYY-MM-dd HH:mm:ss");
                        } else {
                            FileEntity entity = ((JSONObject) map1.get("file")).toJavaObject(FileEntity.class);
                            if (entity.getOptTime() != null && !"".equals(entity.getOptTime())) {
                                time1 = entity.getOptTime();
                            }
                        }
                        if ("doc".equals(String.valueOf(map2.get("type")))) {
                            time2 = DateCalcUtil.formatDate(new Date(), "YYYY-MM-dd HH:mm:ss");
                        } else {
                            FileEntity entity = ((JSONObject) map2.get("file")).toJavaObject(FileEntity.class);
                            if (entity.getOptTime() != null && !"".equals(entity.getOptTime())) {
                                time2 = entity.getOptTime();
                            }
                        }
                        // The arguments are swapped, so the order runs from latest to earliest,
                        // and an empty time string sorts after any non-empty one.
                        return collator.compare(time2, time1);
                    } else {
                        throw new ClassCastException("不能转换为Emp类型");
                    }
                }
            });
        } else if (sortMode == 2) {
            final Collator collator = Collator.getInstance(Locale.CHINA);
            Collections.sort(filteredList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (o1 instanceof HashMap && o2 instanceof HashMap) {
                        String time1 = "", time2 = "";
                        HashMap map1 = (HashMap) o1;
                        HashMap map2 = (HashMap) o2;
                        if ("doc".equals(String.valueOf(map1.get("type")))) {
                            DocEntity entity = ((JSONObject) map1.get("doc")).toJavaObject(DocEntity.class);
                            // Falls back to the creation time when the update time is null or
                            // empty; note the different getter names, getUpdatetime on DocEntity
                            // and getUpdateTime on FileEntity.
                            time1 = (entity.getUpdatetime() != null && !"".equals(entity.getUpdatetime()) ? entity.getUpdatetime() : entity.getCreatetime());
                        } else {
                            FileEntity entity = ((JSONObject) map1.get("file")).toJavaObject(FileEntity.class);
                            time1 = (entity.getUpdateTime() != null && !"".equals(entity.getUpdateTime()) ? entity.getUpdateTime() : entity.getCreateTime());
                        }
                        if ("doc".equals(String.valueOf(map2.get("type")))) {
                            DocEntity entity = ((JSONObject) map2.get("doc")).toJavaObject(DocEntity.class);
                            time2 = (entity.getUpdatetime() != null && !"".equals(entity.getUpdatetime()) ? entity.getUpdatetime() : entity.getCreatetime());
                        } else {
                            FileEntity entity = ((JSONObject) map2.get("file")).toJavaObject(FileEntity.class);
                            time2 = (entity.getUpdateTime() != null && !"".equals(entity.getUpdateTime()) ? entity.getUpdateTime() : entity.getCreateTime());
                        }
                        // Swapped arguments again give the most recently edited entries first.
                        return collator.compare(time2, time1);
                    } else {
                        throw new ClassCastException("不能转换为Emp类型");
                    }
                }
            });
        } else if (sortMode == 3) {
            // Folders and files are sorted together by display name, each taken from its own
            // entity type.
            final Collator collator = Collator.getInstance(Locale.CHINA);
            Collections.sort(filteredList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (o1 instanceof HashMap && o2 instanceof HashMap) {
                        String name1 = "", name2 = "";
                        HashMap map1 = (HashMap) o1;
                        HashMap map2 = (HashMap) o2;
                        if ("doc".equals(String.valueOf(map1.get("type")))) {
                            DocEntity entity = ((JSONObject) map1.get("doc")).toJavaObject(DocEntity.class);
                            name1 = entity.getName();
                        } else {
                            FileEntity entity = ((JSONObject) map1.get("file")).toJavaObject(FileEntity.class);
                            name1 = entity.getFileName();
                        }
                        if ("doc".equals(String.valueOf(map2.get("type")))) {
                            DocEntity entity = ((JSONObject) map2.get("doc")).toJavaObject(DocEntity.class);
                            name2 = entity.getName();
                        } else {
                            FileEntity entity = ((JSONObject) map2.get("file")).toJavaObject(FileEntity.class);
                            name2 = entity.getFileName();
                        }
                        // Normal argument order, so names come out in ascending collation order.
                        return collator.compare(name1, name2);
                    } else {
                        throw new ClassCastException("不能转换为Emp类型");
                    }
                }
            });
        }

        // The placeholders were removed before filtering and go back on top here, newest first,
        // whatever the sort.
        filteredList.addAll(0, uploadingList);
        // serverList itself is left as it was, so the next applyFilters call starts again from the
        // full listing.
        adapter.setItems(filteredList);
    }

    /**
     * The background chosen here is the only record of the checked state that isFilterChecked
     * reads, so every check change has to go through this method.
     */
    private void setItemChecked(TextView textView, boolean checked) {
        if (checked) {
            textView.setBackground(context.getDrawable(R.drawable.bg_checkbox_p));
            textView.setTextColor(context.getResources().getColor(R.color.color_label_press));
        } else {
            textView.setBackground(context.getDrawable(R.drawable.bg_checkbox));
            textView.setTextColor(context.getResources().getColor(R.color.color_label_normal));
        }
    }

    /**
     * Changes the alpha of the host activity's whole window, from 0.0 for fully transparent to 1.0
     * for opaque.
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = alpha;
        getActivity().getWindow().setAttributes(lp);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Android runs this before onDestroy, so DownloadManager tasks are cancelled while the
        // receiver is still registered.
        DownloadManager.cancelAllTasks();
    }

    @Override
    public void onDestroy() {
        // The fragment is still attached at this point, since onDetach comes later, so
        // getActivity() returns the host that registered the receiver.
        super.onDestroy();
        // 与 onCreate 中的注册成对
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Toggles one type option on each tap. Checking it clears "all", but unchecking the last type
     * option does not check "all" again; applyFilters then stores an empty map, and the next bind
     * shows "all" as checked.
     */
    class FilterToggleListener implements View.OnClickListener {
        TextView allView;
        TextView targetView;

        public FilterToggleListener(TextView allView, TextView targetView) {
            this.targetView = targetView;
            this.allView = allView;
        }

        @Override
        public void onClick(View v) {
            // The checked state is read from the background on every tap, so this stays correct
            // after a rebind or a reset.
            if (isFilterChecked(targetView)) {
                setItemChecked(targetView, false);
            } else {
                setItemChecked(allView, false);
                setItemChecked(targetView, true);
            }
        }
    }
}
