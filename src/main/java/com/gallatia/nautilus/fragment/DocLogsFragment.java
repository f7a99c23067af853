/*
 * Shows a paged list of document log entries for the type read from the fragment arguments,
 * fetched through NautilusApi.docLog and displayed by DocLogsAdapter. Pull-to-refresh resets to
 * page 1 and replaces the list, while later pages are requested by the recycler view's more
 * listener and appended. After each response that reaches onSuccess, updateLoadMore uses the item
 * count to decide whether another page may exist. pageIndex and pageSize are therefore shared
 * state between the refresh path, the load-more path and the response handlers.
 */
package com.gallatia.nautilus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.adapter.DocLogsAdapter;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.NautilusApi;

import java.util.Date;

public class DocLogsFragment extends Fragment {
    /**
     * Type values a caller can pass in the "type" argument; this class forwards the value without
     * checking it.
     */
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_REMOTE = 2;
    private static final String TAG = "DocLogsFragment";
    private Context context;
    private View rootView;
    private SuperRecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private DocLogsAdapter adapter;
    private int type;
    /**
     * pageIndex is the 1-based page sent to the server. The mode parameter of loadPage only
     * chooses replace (1) or append (any other value).
     */
    private int pageIndex = 1;
    private int pageSize = 10;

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
        // Only the first call inflates and triggers the initial load; later calls reuse the view
        // and its list.
        if(rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_logs, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View view) {
        // Needs arguments to be set; a missing "type" key yields 0.
        type = getArguments().getInt("type");
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.mRefreshLayout);

        recyclerView = (SuperRecyclerView) view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DivItemDecoration(2, true));
        recyclerView.getMoreProgressView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adapter = new DocLogsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        final ClassicsHeader header = (ClassicsHeader) refreshLayout.getRefreshHeader();
        // The refresh layout's own load-more is turned off, and paging relies on
        // SuperRecyclerView's more listener instead.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if(header!=null) {
                    header.setLastUpdateTime(new Date(System.currentTimeMillis()));
                }
                // Resetting before the call matters because the request reads the field rather
                // than the mode.
                pageIndex = 1;
                loadPage(1);
            }
        });

        // First load on view creation, in replace mode with pageIndex still at 1.
        loadPage(1);
    }

    private void loadPage(final int mode) {
        // The request uses the field pageIndex, not mode, so callers must set pageIndex first.
        NautilusApi.docLog(type, pageIndex, pageSize, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    ApiListResponse response = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                    if (response.isSuccess()) {
                        // Replace mode drops the old rows, while append keeps earlier pages and
                        // adds the new rows after them.
                        if (mode == 1) {
                            adapter.setItems(response.getData());
                        } else {
                            adapter.getItems().addAll(response.getData());
                            adapter.notifyDataSetChanged();
                        }
                        refreshLayout.finishRefresh();
                    } else {
                        SysApplication.showLongToastText(response.getMessage());
                        refreshLayout.finishRefresh();
                    }
                    // Runs after successful and unsuccessful responses, and after one that can't be
                    // read, but not when the request fails.
                    updateLoadMore();
                } catch (Exception e) {
                    e.printStackTrace();
                    SysApplication.showLongToastText("网络请求异常");
                    refreshLayout.finishRefresh();
                    updateLoadMore();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
                refreshLayout.finishRefresh();
                // A failed load-more asks for the same page next time.
                if (mode != 1) {
                    pageIndex--;
                }
            }
        });
    }

    private void updateLoadMore() {
        // A full set of pages means more may follow. On page 2, 20 items equals 2*10, so the
        // listener is armed; 17 items does not equal 20, so paging stops and the footer shows.
        if (adapter.getItems().size() == pageIndex * pageSize) {
            recyclerView.setupMoreListener(new com.malinskiy.superrecyclerview.OnMoreListener() {
                @Override
                public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                    // Posting defers the increment and the request until the current more callback
                    // has returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Incremented before loadPage because the request reads the field; the
                            // failure handler undoes this for appends.
                            pageIndex++;
                            loadPage(2);
                        }
                    });
                }
            }, 2);
        } else {
            // Reached when the count falls short of a full set, which marks the end of the list.
            adapter.setShowFoot(true);
            recyclerView.removeMoreListener();
            recyclerView.hideMoreProgress();
        }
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
}
