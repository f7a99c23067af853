/*
 * Lists recharge records page by page, with pull-to-refresh and load-more. The page and pageSize
 * fields go to NautilusApi.rechargeRecord. REFRESH_MODE replaces the adapter's items and
 * LOAD_MORE_MODE appends to them. After each parsed or failed-to-parse response,
 * updateLoadMoreState decides whether another page can exist by comparing the item count with page
 * times pageSize. Load-more raises page before its request, and every error path lowers it again.
 */
package com.gallatia.nautilus.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.gallatia.nautilus.BaseActivity;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.adapter.RechargeLogsAdapter;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.NautilusApi;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

public class AccountDetailActivity extends BaseActivity {

    /**
     * Modes passed to loadLogs. They choose between replacing and appending, and decide whether
     * page is rolled back on error.
     */
    public static final int REFRESH_MODE = 1;
    public static final int LOAD_MORE_MODE = 2;

    private SmartRefreshLayout refreshLayout;
    private SuperRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RechargeLogsAdapter adapter;
    /**
     * 1-based. It is advanced before a load-more request and rolled back if that request fails.
     */
    private int page = 1;
    /**
     * Rows requested per page. It is also the unit of the full-page test in updateLoadMoreState.
     */
    private int pageSize = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_detail);
        SysApplication.getInstance().addActivity(this);
        initTitleBar("账户明细");

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.mRefreshLayout);
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DivItemDecoration(2, true));
        // Stretches the load-more progress view to the full row width.
        recyclerView.getMoreProgressView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adapter = new RechargeLogsAdapter(this);
        recyclerView.setAdapter(adapter);

        // The cast assumes any refresh header is a ClassicsHeader. The null check covers a layout
        // with no header set.
        final ClassicsHeader header = (ClassicsHeader)refreshLayout.getRefreshHeader();

        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if(header != null) {
                    header.setLastUpdateTime(new Date(System.currentTimeMillis()));
                }
                // Reset before refreshing, so the first page is fetched and the full-page test
                // compares against one page's worth of rows.
                page = 1;
                loadLogs(REFRESH_MODE);
            }
        });

        // The initial load goes through the same refresh path, so the list starts at page 1 with
        // replaced items.
        loadLogs(REFRESH_MODE);
    }

    private void loadLogs(final int mode) {
        NautilusApi.rechargeRecord(page, pageSize,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    String respStr = new String(responseBody);
                    ApiListResponse response = JSONObject.parseObject(respStr, ApiListResponse.class);
                    if(response.isSuccess()) {
                        if(mode == REFRESH_MODE) {
                            adapter.setItems(response.getData());
                        } else {
                            // Appends to the list that getItems returns, then redraws the whole
                            // list.
                            adapter.getItems().addAll(response.getData());
                            adapter.notifyDataSetChanged();
                        }
                        refreshLayout.finishRefresh();
                    } else {
                        SysApplication.showLongToastText(response.getMessage());
                        refreshLayout.finishRefresh();
                        // Rolled back so that the next load-more asks for the same page again
                        // instead of skipping it.
                        if(mode == LOAD_MORE_MODE) {
                            page --;
                        }
                    }
                    // Called after both outcomes of a parsed response. onFailure does not call it,
                    // so the more-listener stays as it was after a network failure.
                    updateLoadMoreState();
                } catch (Exception e) {
                    e.printStackTrace();
                    SysApplication.showLongToastText("网络请求异常");
                    refreshLayout.finishRefresh();
                    if(mode == LOAD_MORE_MODE) {
                        page --;
                    }
                    updateLoadMoreState();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
                refreshLayout.finishRefresh();
                // The same rollback as for a failed response. For example, a failed request for
                // page 3 leaves page at 2.
                if(mode == LOAD_MORE_MODE) {
                    page --;
                }
            }
        });
    }

    /**
     * When the item count equals page times pageSize, the last page came back full and more may
     * exist, so a more-listener is installed with a threshold of 2. Otherwise loading more stops.
     * For example, page 2 with 20 items keeps loading, page 2 with 17 shows the footer, and an
     * empty page 3 leaves 20, not 30, items, which also stops.
     */
    private void updateLoadMoreState() {
        if(adapter.getItems().size() == page * pageSize) {
            recyclerView.setupMoreListener(new OnMoreListener() {
                @Override
                public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                    // Posting defers the page increment and the request to a later turn of the
                    // message loop, outside the scroll callback that asked for more.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            page ++;
                            loadLogs(LOAD_MORE_MODE);
                        }
                    });
                }
            }, 2);
        } else {
            // Marks the adapter to show its footer, then removes the listener and the spinner, so
            // scrolling no longer requests pages.
            adapter.setShowFooter(true);
            recyclerView.removeMoreListener();
            recyclerView.hideMoreProgress();
        }
    }

    private void initTitleBar(String title) {
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);//标题文字
        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);//返回按键

        if (mTvTitle != null)
            mTvTitle.setText(title);
        if (mTvBack != null) {
            mTvBack.setVisibility(View.VISIBLE);
            mTvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
