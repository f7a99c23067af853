/*
 * Lists the user's devices, fetched once through NautilusApi.getUserDevices, in a recycler view
 * wrapped in a refresh layout with load-more turned off. initViews builds the list and starts the
 * request. On success the callback replaces the adapter's items and ends the refresh indicator.
 * The activity also registers itself with the application singleton.
 */
package com.gallatia.nautilus.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.adapter.DevicesAdapter;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.NautilusApi;

import java.util.HashMap;
import java.util.List;

public class DeviceListActivity extends AppCompatActivity  implements View.OnClickListener{

    private SuperRecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private DevicesAdapter adapter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        // Adds this activity to the collection kept by the application singleton.
        SysApplication.getInstance().addActivity(this);
        // initViews already starts the network request; the title is set right after on the same
        // thread, so the response callback comes later.
        initViews();
        initTitleBar("登录设备列表");
    }

    private void initViews(){
        refreshLayout = findViewById(R.id.mRefreshLayout);
        recyclerView=findViewById(R.id.recyclerView);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DivItemDecoration(2,true));
        recyclerView.getMoreProgressView().getLayoutParams().width= ViewGroup.LayoutParams.MATCH_PARENT;
        adapter=new DevicesAdapter(this);

        recyclerView.setAdapter(adapter);

        ClassicsHeader header = (ClassicsHeader) refreshLayout.getRefreshHeader();
        // Load-more is switched off, so the layout offers no paging.
        refreshLayout.setEnableLoadMore(false);


        loadDevices();
    }

    /**
     * On success, the response data replaces the adapter's items and the refresh indicator is
     * finished. A server-side error shows its message and leaves the indicator running, and a
     * parse error is only printed.
     */
    private void loadDevices() {
        NautilusApi.getUserDevices(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String json = new String(responseBody);
                    ApiListResponse response = JSONObject.parseObject(json,ApiListResponse.class);
                    if (response.isSuccess()) {
                        // The response data is used directly as a list of string-keyed maps, one
                        // per device.
                        List<HashMap<String, Object>> list = response.getData();
                        adapter.setItems(list);
                        refreshLayout.finishRefresh();
                    }else{
                        SysApplication.showLongToastText(response.getMessage());
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }


            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport failures show a fixed toast and close any waiting dialog; the list
                // keeps its previous items.
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
            }
        });
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Sets the title and makes the back view finish the activity; views missing from the layout
     * are skipped.
     */
    private void initTitleBar(String title){
        TextView mTvTitle= findViewById(R.id.mTvTitle);

        TextView mTvBack= findViewById(R.id.mTvBack);


        if(mTvTitle != null){
            mTvTitle.setText(title);
        }
        if(mTvBack != null){
            mTvBack.setVisibility(View.VISIBLE);
            mTvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
}
