/*
 * Edits the user's watermark settings, made up of two check boxes and a free-text field. onCreate
 * binds the views, makes the title bar's right button call saveWatermark, and then calls
 * loadWatermark to fill the form from the server. Both requests show a waiting dialog that every
 * success and failure callback dismisses. Responses are parsed as ApiResponse, and only code "0"
 * counts as success. Switches travel as the strings "T" and "F" in both directions, and a
 * successful save closes the screen.
 */
package com.gallatia.nautilus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.BaseActivity;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.SmoothCheckBox;
import com.gallatia.nautilus.view.WaitingDialogManager;

import java.util.HashMap;

/**
 * 水印管理：显示并保存用户的水印设置（是否显示日期时间、是否显示用户名、水印内容）。
 * 开关与外链设置一样用 "T"/"F" 传给服务器。
 */
public class WatermarkActivity extends BaseActivity {

    /**
     * A checked box is sent as "T" and an unchecked one as "F".
     */
    private SmoothCheckBox showDateTimeBox, showUserNameBox;
    private EditText contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark);
        SysApplication.getInstance().addActivity(this);
        setTitleBar("水印管理");

        showDateTimeBox = (SmoothCheckBox) findViewById(R.id.showDateTime);
        showUserNameBox = (SmoothCheckBox) findViewById(R.id.showUserName);
        contentView = (EditText) findViewById(R.id.watermarkContent);

        TextView saveView = (TextView) findViewById(R.id.mTvRight);
        saveView.setText("保存");
        saveView.setVisibility(View.VISIBLE);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWatermark();
            }
        });

        // Called only after all views are bound, because the response handler writes into them.
        loadWatermark();
    }

    private void setTitleBar(String title) {
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);
        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);
        mTvTitle.setText(title);
        mTvBack.setVisibility(View.VISIBLE);
        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 读取当前的水印设置
     */
    private void loadWatermark() {
        WaitingDialogManager.show(this, "");
        NautilusApi.getUserWatermark(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                WaitingDialogManager.dismissDialog();
                try {
                    ApiResponse response = JSONObject.parseObject(new String(responseBody), ApiResponse.class);
                    if (response.isSuccess()) {
                        HashMap<String, Object> data = response.getData();
                        // A success response without data leaves the form at its layout defaults.
                        if (data != null) {
                            // String.valueOf turns a missing key into "null", so anything other
                            // than exactly "T" leaves the box unchecked: a missing key, "F", or a
                            // JSON boolean true, which becomes "true".
                            showDateTimeBox.setChecked("T".equals(String.valueOf(data.get("showDateTime"))));
                            showUserNameBox.setChecked("T".equals(String.valueOf(data.get("showUserName"))));
                            // A null content becomes an empty field instead of the literal text
                            // "null" that String.valueOf would produce.
                            contentView.setText(data.get("content") == null ? "" : String.valueOf(data.get("content")));
                        }
                    } else {
                        SysApplication.showLongToastText(response.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The dialog is dismissed first in every branch so that it does not outlive the
                // request.
                WaitingDialogManager.dismissDialog();
                SysApplication.showLongToastText("网络请求异常");
            }
        });
    }

    /**
     * 保存水印设置
     */
    private void saveWatermark() {
        WaitingDialogManager.show(this, "");
        // Each check box becomes "T" or "F", and the content is sent as typed, which may be empty.
        NautilusApi.saveUserWatermark(showDateTimeBox.isChecked() ? "T" : "F",
                showUserNameBox.isChecked() ? "T" : "F",
                contentView.getText().toString(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        WaitingDialogManager.dismissDialog();
                        try {
                            ApiResponse response = JSONObject.parseObject(new String(responseBody), ApiResponse.class);
                            if (response.isSuccess()) {
                                SysApplication.showLongToastText("保存成功");
                                // Only a confirmed save closes the screen; a server rejection
                                // keeps it open and shows the message so the user can retry.
                                finish();
                            } else {
                                SysApplication.showLongToastText(response.getMessage());
                            }
                        } catch (Exception e) {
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
}
