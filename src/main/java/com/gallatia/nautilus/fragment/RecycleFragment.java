/*
 * Lists recycle-bin files of one type, taken from the "type" argument and filtered by a status
 * string that a spinner switches between "1" and "0". loadFiles fetches the whole list for the
 * current fileType and status in one request and, on success, replaces the adapter's items. It
 * runs on view creation, on every pull, on each spinner selection, and after a successful
 * restore-all or remove-all. Both bulk actions in onClick send the same fileType and status used
 * to load the list. There is no paging.
 */
package com.gallatia.nautilus.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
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
import com.gallatia.nautilus.adapter.RecycleFilesAdapter;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.NautilusApi;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RecycleFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "RecycleFragment";

    private Context context;

    private RecycleFilesAdapter adapter;

    private LinearLayoutManager layoutManager;

    private SuperRecyclerView recyclerView;

    private SmartRefreshLayout refreshLayout;

    /**
     * Read from the "type" argument in onCreateView. It stays null when no arguments were given:
     * it is then passed to NautilusApi as null, and the spinner stays visible because
     * "1".equals(null) is false.
     */
    private String fileType;

    private Spinner spinner;

    /**
     * Filter sent with every request. It starts at "1", which matches spinner position 0, and only
     * the spinner listener changes it.
     */
    private String status = "1";

    /**
     * The list from the last successful load, the same object handed to the adapter.
     */
    private List<HashMap<String, Object>> files;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            fileType = getArguments().getString("type");
        }
        // Inflated afresh on every view creation, so each re-creation rewires the views and runs a
        // new load.
        View rootView = inflater.inflate(R.layout.fragment_recycle, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        refreshLayout = (SmartRefreshLayout)rootView.findViewById(R.id.mRefreshLayout);
        recyclerView = (SuperRecyclerView)rootView.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DivItemDecoration(2, true));
        recyclerView.getMoreProgressView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adapter = new RecycleFilesAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // Captured for the refresh listener, which stamps the last-update time on each pull when a
        // header is present.
        final ClassicsHeader refreshHeader = (ClassicsHeader)refreshLayout.getRefreshHeader();
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                if (refreshHeader != null) {
                    refreshHeader.setLastUpdateTime(new Date(System.currentTimeMillis()));
                }
                // A pull reloads with the current fileType and status; there is no page to reset.
                loadFiles();
            }
        });
        spinner = (Spinner)rootView.findViewById(R.id.spinner);
        // For fileType "1" the status filter is hidden from the user.
        if("1".equals(fileType)){
            spinner.setVisibility(View.GONE);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to status "1" and every other position maps to "0". Each
                // selection reloads the list with the new filter.
                if (position == 0) {
                    status = "1";
                    loadFiles();
                } else {
                    status = "0";
                    loadFiles();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Both buttons route to onClick, which tells them apart by view id.
        rootView.findViewById(R.id.removeAllFile).setOnClickListener(this);
        rootView.findViewById(R.id.recoveryAllFile).setOnClickListener(this);
        loadFiles();
    }

    /**
     * Every outcome, including a parse error or a network failure, ends by finishing the refresh
     * animation. Only a successful response changes the list.
     */
    private void loadFiles() {
        NautilusApi.getRecycleBinFile(fileType, status, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    ApiListResponse response = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                    if (response.isSuccess()) {
                        files = response.getData();
                        adapter.setItems(files);
                        refreshLayout.finishRefresh();
                    } else {
                        SysApplication.showLongToastText(response.getMessage());
                        refreshLayout.finishRefresh();
                    }
                } catch (Exception e) {
                    // A parse or adapter error is only logged. Unlike a server-reported error, it
                    // shows no toast.
                    e.printStackTrace();
                    refreshLayout.finishRefresh();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // A network failure shows no message here; it only clears the waiting dialog and
                // the refresh animation.
                SysApplication.getInstance().dismissWaitingDialog();
                refreshLayout.finishRefresh();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each bulk action sends the fileType and status the list is currently loaded with, and
     * reloads the list only when the server reports success. A rejected or failed call only
     * dismisses the waiting dialog, with no message.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recoveryAllFile) {
            NautilusApi.recoveryAllFile(fileType, status, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        SysApplication.getInstance().dismissWaitingDialog();
                        // Parsed as a plain ApiResponse, since only the success flag is read.
                        ApiResponse response = JSONObject.parseObject(new String(bytes), ApiResponse.class);
                        if (response.isSuccess()) {
                            loadFiles();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    SysApplication.getInstance().dismissWaitingDialog();
                }
            });
        } else if (v.getId() == R.id.removeAllFile) {
            NautilusApi.removeAllFile(fileType, status, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        SysApplication.getInstance().dismissWaitingDialog();
                        ApiResponse response = JSONObject.parseObject(new String(bytes), ApiResponse.class);
                        if (response.isSuccess()) {
                            loadFiles();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    SysApplication.getInstance().dismissWaitingDialog();
                }
            });
        }
    }
}
