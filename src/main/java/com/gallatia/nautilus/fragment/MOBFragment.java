/*
 * Shows a list of system chat messages from NautilusApi.getSysChats in a ChatAdapter, and each
 * load replaces the whole list. A reload happens on every onResume, on pull-to-refresh, and
 * whenever the activity receives a "sendOutLinkMessageSuccess" or "bindPhoneNoSuccess" broadcast.
 * The receiver is registered on the attached activity in each onCreateView and unregistered in
 * onDestroyView, so the two calls stay paired for each view lifecycle.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.gallatia.nautilus.adapter.ChatAdapter;
import com.gallatia.nautilus.util.ActivityUtil;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.NautilusApi;

import java.util.Date;

public class MOBFragment extends Fragment {
    private static final String TAG = "MOBFragment";
    private Activity activity;
    private View rootView;
    private SuperRecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private ChatAdapter adapter;
    /**
     * Created with the fragment and reused for every registration; with a plain registerReceiver,
     * broadcasts arrive on the main thread.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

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
        // The view and list setup happen once, but the registration below runs on every call so
        // that it matches the unregister in onDestroyView.
        if(rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_mob, container, false);
            initViews(rootView);
        }
        IntentFilter filter=new IntentFilter("sendOutLinkMessageSuccess");
        filter.addAction("bindPhoneNoSuccess");
        activity.registerReceiver(refreshReceiver,filter);
        ActivityUtil.bindActivityView(activity, this, rootView);
        return rootView;
    }

    private void initViews(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.mTvTitle);
        titleView.setText("消息");

        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.mRefreshLayout);
        recyclerView = (SuperRecyclerView) view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DivItemDecoration(2, true));
        recyclerView.getMoreProgressView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adapter = new ChatAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        final ClassicsHeader header = (ClassicsHeader) refreshLayout.getRefreshHeader();
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if(header!=null) {
                    header.setLastUpdateTime(new Date(System.currentTimeMillis()));
                }
                loadMessages();
            }
        });
    }

    /**
     * Each call fetches the full list with no paging, so when calls overlap, the response that
     * arrives last sets the list.
     */
    private void loadMessages() {
        NautilusApi.getSysChats(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The shared waiting dialog is dismissed before parsing, so it closes even
                    // when the body can't be read.
                    SysApplication.getInstance().dismissWaitingDialog();
                    ApiListResponse response = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                    if (response.isSuccess()) {
                        adapter.setItems(response.getData());
                        // Every branch here, in the catch and in onFailure ends the refresh, so
                        // the pull spinner stops whatever the outcome.
                        refreshLayout.finishRefresh();
                    } else {
                        SysApplication.showLongToastText(response.getMessage());
                        refreshLayout.finishRefresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SysApplication.showLongToastText("网络请求异常");
                    refreshLayout.finishRefresh();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
                refreshLayout.finishRefresh();
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each return to the screen, including the first; this is what fills the list
        // initially, since initViews does not load.
        loadMessages();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; the activity field was set in onAttach.
        activity.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
