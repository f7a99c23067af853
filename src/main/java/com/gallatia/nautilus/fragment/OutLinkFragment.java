/*
 * Shows a pull-to-refresh list of out-link entries fetched from NautilusApi.getOutLinks in pages
 * of pageSize items. The root view is inflated and wired only once. That first wiring issues a
 * page-1 load, and both a pull and an "outLinkRefresh" broadcast reset page to 1 and reload.
 * loadPage replaces the adapter's items in REFRESH_MODE or appends them in LOAD_MORE_MODE.
 * checkHasMore then uses the item count to decide whether SuperRecyclerView's load-more listener
 * stays armed, and that listener's callback bumps page and calls loadPage again. The page field is
 * the shared state tying these steps together.
 */
package com.gallatia.nautilus.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.gallatia.nautilus.adapter.OutLinksAdapter;
import com.gallatia.nautilus.util.ActivityUtil;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.NautilusApi;

import java.util.Date;

public class OutLinkFragment extends Fragment {

    /**
     *  下拉刷新模式
     */
    public static final int REFRESH_MODE = 1;
    /**
     *  上提加载模式
     */
    public static final int LOAD_MORE_MODE = 2;

    private static final String TAG = "OutLinkFragment";

    /**
     * Host activity captured in onAttach. It is the context for the layout manager and for
     * registering and unregistering refreshReceiver.
     */
    private Activity activity;

    private OutLinksAdapter adapter;

    private LinearLayoutManager layoutManager;

    private SuperRecyclerView recyclerView;

    private SmartRefreshLayout refreshLayout;

    /**
     * Kept across view re-creation, so when it is already set onCreateView skips initViews and the
     * first load and hands back the same view.
     */
    private View rootView;

    /**
     * 1-based index of the page most recently requested. checkHasMore multiplies it by pageSize to
     * get the item count that a run of full pages would give.
     */
    private int page = 1;

    /**
     * Items asked for per request, and the unit checkHasMore measures the adapter's size against.
     */
    private int pageSize = 10;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_outlink, container, false);
            initViews(rootView);
        }
        ActivityUtil.bindActivityView(activity, this, rootView);
        // Registered on every view creation and unregistered in onDestroyView, so each
        // registration has a matching removal. Any broadcast with the "outLinkRefresh" action
        // reloads page 1.
        IntentFilter mIntentFilter = new IntentFilter("outLinkRefresh");
        activity.registerReceiver(refreshReceiver, mIntentFilter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initViews(View rootView) {
        ((TextView)rootView.findViewById(R.id.mTvTitle)).setText("外链");
        refreshLayout = (SmartRefreshLayout)rootView.findViewById(R.id.mRefreshLayout);
        recyclerView = (SuperRecyclerView)rootView.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DivItemDecoration(2, true));
        // Stretches the load-more progress view to the full list width.
        recyclerView.getMoreProgressView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adapter = new OutLinksAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // Captured for the refresh listener, which stamps the header's last-update time on each
        // pull when a header is present.
        final ClassicsHeader refreshHeader = (ClassicsHeader)refreshLayout.getRefreshHeader();
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                if (refreshHeader != null) {
                    refreshHeader.setLastUpdateTime(new Date(System.currentTimeMillis()));
                }
                // A pull always restarts from the first page, and REFRESH_MODE makes loadPage
                // replace the list rather than append to it.
                page = 1;
                loadPage(REFRESH_MODE);
            }
        });
        // Initial load, run once per cached root view.
        loadPage(REFRESH_MODE);
    }

    /**
     * Handles the broadcast exactly like a pull: back to page 1 in REFRESH_MODE.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            page = 1;
            loadPage(REFRESH_MODE);
        }
    };

    /**
     * The caller must set page first: reset to 1 for a refresh, or incremented before a load-more.
     * mode only decides how a successful result enters the adapter.
     */
    private void loadPage(final int mode) {
        NautilusApi.getOutLinks(page, pageSize, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    // The body is decoded with the platform default charset and parsed by
                    // fastjson. Any exception thrown while parsing or updating the adapter lands
                    // in the catch below.
                    ApiListResponse response = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                    if (response.isSuccess()) {
                        if (mode == REFRESH_MODE) {
                            adapter.setItems(response.getData());
                        } else {
                            // Appends to the list the adapter hands out and then notifies, so all
                            // rows rebind.
                            adapter.getItems().addAll(response.getData());
                            adapter.notifyDataSetChanged();
                        }
                        refreshLayout.finishRefresh();
                    } else {
                        SysApplication.showLongToastText(response.getMessage());
                        refreshLayout.finishRefresh();
                    }
                    // Re-evaluated after every response, whether it succeeded or carried a
                    // server-side error, so the load-more listener follows the current item count.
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
     * Treats the list as possibly longer only when every page so far came back full. With page 2
     * and pageSize 10, exactly 20 items arms the listener. With 17 items the last page was short,
     * so the footer is shown and load-more is switched off.
     */
    private void checkHasMore() {
        if(adapter.getItems().size() == page * pageSize) {
            recyclerView.setupMoreListener(new OnMoreListener() {
                @Override
                public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                    // Defers the page bump and the request to a later pass of the current thread's
                    // message loop instead of running them inside the scroll callback.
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
