/*
 * Shows a pull-to-refresh list of recharge records fetched from NautilusApi.rechargeRecord in
 * pages of pageSize items. The root view is inflated and wired only once, and that first wiring
 * issues a page-1 load. A pull resets page to 1 and reloads. loadPage replaces the adapter's items
 * in REFRESH_MODE or appends them in LOAD_MORE_MODE. checkHasMore then uses the item count to
 * decide whether SuperRecyclerView's load-more listener stays armed, and its callback bumps page
 * and calls loadPage again.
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
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.adapter.RechargeLogsAdapter;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.NautilusApi;

import java.util.Date;

public class RechargeLogsFragment extends Fragment {

    private static final String TAG = "RechargeLogsFragment";

    /**
     *  下拉刷新模式
     */
    public static final int REFRESH_MODE = 1;
    /**
     *  上提加载模式
     */
    public static final int LOAD_MORE_MODE = 2;

    /**
     * Context captured in onAttach and used to build the layout manager.
     */
    private Context context;

    private RechargeLogsAdapter adapter;

    private LinearLayoutManager layoutManager;

    private SuperRecyclerView recyclerView;

    private SmartRefreshLayout refreshLayout;

    /**
     * Cached so a re-created view reuses the same hierarchy without rewiring it or loading again.
     */
    private View rootView;

    /**
     * 1-based index of the last requested page. It is shared by the pull handler, the load-more
     * callback, the failure rollback and checkHasMore.
     */
    private int page = 1;

    /**
     * Items per request. checkHasMore also multiplies it by page to tell a full run of pages from
     * a short last one.
     */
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
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_logs, container, false);
            initViews(rootView);
        }
        return rootView;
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

    private void initViews(View rootView) {
        refreshLayout = (SmartRefreshLayout)rootView.findViewById(R.id.mRefreshLayout);
        recyclerView = (SuperRecyclerView)rootView.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DivItemDecoration(2, true));
        // Stretches the load-more progress view to the full list width.
        recyclerView.getMoreProgressView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adapter = new RechargeLogsAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        final ClassicsHeader refreshHeader = (ClassicsHeader)refreshLayout.getRefreshHeader();
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                if (refreshHeader != null) {
                    refreshHeader.setLastUpdateTime(new Date(System.currentTimeMillis()));
                }
                // A pull always goes back to page 1, and REFRESH_MODE makes loadPage replace the
                // items instead of appending.
                page = 1;
                loadPage(REFRESH_MODE);
            }
        });
        loadPage(REFRESH_MODE);
    }

    /**
     * page must already hold the page wanted when this is called. mode only chooses between
     * replacing and appending on success.
     */
    private void loadPage(final int mode) {
        NautilusApi.rechargeRecord(page, pageSize, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    // Decoded with the platform default charset and parsed by fastjson. Any
                    // exception while parsing or updating the adapter goes to the catch below.
                    ApiListResponse response = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                    if (response.isSuccess()) {
                        if (mode == REFRESH_MODE) {
                            adapter.setItems(response.getData());
                        } else {
                            // Appends to the adapter's item list and then notifies, so all rows
                            // rebind.
                            adapter.getItems().addAll(response.getData());
                            adapter.notifyDataSetChanged();
                        }
                        refreshLayout.finishRefresh();
                    } else {
                        SysApplication.showLongToastText(response.getMessage());
                        refreshLayout.finishRefresh();
                    }
                    // Runs after both a success and a server-reported error, so the load-more
                    // state always follows the current item count.
                    checkHasMore();
                } catch (Exception e) {
                    e.printStackTrace();
                    SysApplication.showLongToastText("网络请求异常");
                    refreshLayout.finishRefresh();
                    checkHasMore();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
                refreshLayout.finishRefresh();
                // A failed load-more asks for the same page next time.
                if (mode == LOAD_MORE_MODE) {
                    page -= 1;
                }
            }
        });
    }

    /**
     * More pages are assumed only while every page came back full. With page 3 and pageSize 10,
     * exactly 30 items arms the listener. With 24 items the list is treated as complete: the
     * footer is shown, and the listener and progress view are removed.
     */
    private void checkHasMore() {
        if(adapter.getItems().size() == page * pageSize) {
            recyclerView.setupMoreListener(new OnMoreListener() {
                @Override
                public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                    // Posts the page bump and request to the current thread's message loop so they
                    // run after the scroll callback returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            page += 1;
                            loadPage(LOAD_MORE_MODE);
                        }
                    });
                }
            }, 2);
        } else {
            adapter.setShowFooter(true);
            recyclerView.removeMoreListener();
            recyclerView.hideMoreProgress();
        }
    }
}
