/*
 * Provides file search with a keyword history: past keywords come from NautilusApi.getSearchRecord
 * and a submitted keyword goes to NautilusApi.searchFiles, whose results fill a pull-to-refresh
 * list. The two lists trade visibility: emptying the box shows history and hides results, a
 * history tap hides history, and a search answer shows results. A search starts from the Enter
 * key, a history tap or a pull, each reading the box's current text, and the first two hide the
 * keyboard first.
 */
package com.gallatia.nautilus.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONArray;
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
import com.gallatia.nautilus.adapter.DocFilesAdapter;
import com.gallatia.nautilus.adapter.SearchRecordAdapter;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.util.SimpleTextWatcher;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 描述：   搜索文件
 */

public class SearchFileActivity extends AppCompatActivity implements View.OnClickListener {

    private DocFilesAdapter docFilesAdapter;
    private LinearLayoutManager layoutManager;

    private SmartRefreshLayout refreshLayout;

    private SuperRecyclerView recyclerView;

    private EditText searchEditText;
    /**
     * Used only to hide the soft keyboard before a search or when leaving the screen.
     */
    private InputMethodManager inputMethodManager;

    private RecyclerView recordRecyclerView;
    private LinearLayoutManager recordLayoutManager;
    private SearchRecordAdapter recordAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        SysApplication.getInstance().addActivity(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
    }

    private void initViews() {
        recordRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        recordLayoutManager = new LinearLayoutManager(this);
        recordRecyclerView.setLayoutManager(recordLayoutManager);
        recordAdapter = new SearchRecordAdapter(this);
        recordRecyclerView.setAdapter(recordAdapter);
        // The history list stays hidden until records load or the search box is cleared.
        recordRecyclerView.setVisibility(View.GONE);
        // Puts the chosen keyword in the box and searches it at once; searchEditText is assigned
        // further down, but this listener can only fire after initViews has finished.
        recordAdapter.setOnItemClickListener(new SearchRecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String keyword) {
                searchEditText.setText(keyword);
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
                }
                searchFiles();
                recordRecyclerView.setVisibility(View.GONE);
            }
        });
        // The cancel button hides the keyboard, if it is showing, and closes the screen.
        findViewById(R.id.cannel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
                }
                SearchFileActivity.this.finish();
            }
        });
        searchEditText = (EditText) findViewById(R.id.searchEt);
        // Only an emptied box changes visibility here; typed text leaves both lists as they are
        // until a search answer arrives. recyclerView is assigned below, which holds because text
        // changes come only after setup.
        searchEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (TextUtils.isEmpty(searchEditText.getText())) {
                    recordRecyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });


        refreshLayout = (SmartRefreshLayout) findViewById(R.id.mRefreshLayout);
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DivItemDecoration(2, true));
        recyclerView.getMoreProgressView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        docFilesAdapter = new DocFilesAdapter(this, false, false, "0", "0");
        recyclerView.setAdapter(docFilesAdapter);
        recyclerView.setVisibility(View.GONE);
        // The null check in the refresh listener covers a refresh layout that has no header.
        final ClassicsHeader header = (ClassicsHeader) refreshLayout.getRefreshHeader();
        refreshLayout.setEnableLoadMore(true);
        // A pull reruns the box's current text; with an empty box searchFiles just ends the pull.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                if (header != null) {
                    header.setLastUpdateTime(new Date(System.currentTimeMillis()));
                }
                searchFiles();
            }
        });
        // Runs once at creation; if the box is empty at this point this only calls finishRefresh.
        searchFiles();

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key down only, so one Enter press starts one search; returning false
                // lets the EditText handle the key as well.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) { // 是否是回车键
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
                    }
                    searchFiles();
                }
                return false;
            }
        });

        // History is fetched once for each screen; a code of 0 means success, and then the "data"
        // array replaces the adapter's items and the history list is shown whatever the box holds.
        NautilusApi.getSearchRecord(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    JSONObject jsonObject = JSONObject.parseObject(new String(responseBody));
                    if (jsonObject.getInteger("code") == 0) {
                        JSONArray jsonArray = JSONArray.parseArray(jsonObject.getString("data"));
                        recordAdapter.setItems(jsonArray);
                        recordRecyclerView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
            }
        });
    }

    private void searchFiles() {
        // An empty query never reaches the server, and the current results stay as they are; a
        // pull on it ends at once.
        if (TextUtils.isEmpty(searchEditText.getText())) {
            refreshLayout.finishRefresh();
            return;
        }
        NautilusApi.searchFiles(null, searchEditText.getText().toString(), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    // The body is parsed into ApiListResponse; a success replaces the adapter's
                    // items with the returned list.
                    ApiListResponse apiResponse = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);
                    if (apiResponse.isSuccess()) {
                        List<HashMap<String, Object>> items = apiResponse.getData();
                        docFilesAdapter.setItems(items);
                        refreshLayout.finishRefresh();
                    } else {
                        // An error answer is shown, and the results of an earlier search go.
                        SysApplication.showLongToastText(apiResponse.getMessage());
                        docFilesAdapter.getItems().clear();
                        docFilesAdapter.notifyDataSetChanged();
                        refreshLayout.finishRefresh();
                    }
                    // Reached after both success and error answers, so the results list becomes
                    // visible even when an error has emptied it; an exception skips this.
                    recyclerView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Any exception while handling the answer, such as an unparseable body, leaves
                    // the list as it was and still ends a pull.
                    e.printStackTrace();
                    SysApplication.showLongToastText("网络请求异常");
                    refreshLayout.finishRefresh();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network failure shows a toast and ends a pull; list contents and visibility
                // are left unchanged.
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
                refreshLayout.finishRefresh();
            }
        });

    }

    @Override
    public void onClick(View v) {

    }
}
