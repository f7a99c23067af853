/*
 * Shows a recharge amount passed in by the launching screen and, on confirm, asks the server for a
 * recharge order whose signed fields go to WeChatHelper.pay, the one payment option a checkbox
 * selects. The confirm button is disabled while an order is pending, and a refused order, a
 * network failure or any resume turns it back on. A "paySuccess" broadcast, registered in onCreate
 * and unregistered in onDestroy, closes the screen when it arrives.
 */
package com.gallatia.nautilus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.util.WeChatHelper;
import com.gallatia.nautilus.view.SmoothCheckBox;

/**
 * 描述：   在线充值
 */

public class OnlineRechargeActivity extends AppCompatActivity implements View.OnClickListener {

    private SmoothCheckBox payMethodCheckBox;
    private Button sureButton;
    /**
     * Amount as text from the "paymoney" extra; it is shown with a 元 suffix and later parsed with
     * Integer.parseInt, so it must be a whole-number string such as "50".
     */
    private String payMoney;
    private TextView amountTextView;
    private View wxView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_recharge);
        // paySuccessReceiver is set by a field initializer, so it already exists when it is
        // registered here.
        IntentFilter filter = new IntentFilter("paySuccess");
        registerReceiver(paySuccessReceiver, filter);
        initViews();
    }

    public void initViews() {
        initTitleBar("支付方式");
        payMoney = getIntent().getStringExtra("paymoney");
        payMethodCheckBox = (SmoothCheckBox) findViewById(R.id.checkBox);
        sureButton = (Button) findViewById(R.id.sure);
        amountTextView = (TextView) findViewById(R.id.recharge);
        wxView = findViewById(R.id.wxview);

        amountTextView.setText(payMoney + "元");
        payMethodCheckBox.setChecked(true);
        sureButton.setEnabled(true);

        sureButton.setOnClickListener(this);
        wxView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure:
                // Disabled first so a second tap cannot start a second order; each path that does
                // not reach the payment screen turns it back on.
                sureButton.setEnabled(false);
                if (payMethodCheckBox.isChecked()) {
                    submitRecharge();
                } else {
                    SysApplication.showLongToastText("请选择支付方式！");
                    sureButton.setEnabled(true);
                }
                break;
            // Tapping the WeChat row toggles the checkbox, which is the only payment choice
            // confirm checks.
            case R.id.wxview:
                if (payMethodCheckBox.isChecked()) {
                    payMethodCheckBox.setChecked(false);
                } else {
                    payMethodCheckBox.setChecked(true);
                }
                break;
            default:
                break;
        }
    }

    public void submitRecharge() {
        // The amount goes as an int, e.g. "50" becomes 50; a value like "50.5" throws
        // NumberFormatException here, before any request is sent.
        NautilusApi.userRecharge(0, Integer.parseInt(payMoney), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    ApiResponse apiResponse = JSONObject.parseObject(new String(responseBody), ApiResponse.class);
                    // On success the five signing fields from the response data are passed in this
                    // order with "recharge" last; the button stays disabled until onResume.
                    if (apiResponse.isSuccess()) {
                        WeChatHelper.pay(OnlineRechargeActivity.this, String.valueOf(apiResponse.getData().get("prepayId")),
                                String.valueOf(apiResponse.getData().get("nonceStr")),
                                String.valueOf(apiResponse.getData().get("timestamp")),
                                String.valueOf(apiResponse.getData().get("package")),
                                String.valueOf(apiResponse.getData().get("paySign")), "recharge");

                    } else {
                        SysApplication.showLongToastText(apiResponse.getMessage());
                        sureButton.setEnabled(true);
                    }
                } catch (Exception e) {
                    // Any exception from parsing or from the payment call is only printed, and the
                    // button stays as it was until the next resume.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                SysApplication.getInstance().dismissWaitingDialog();
                sureButton.setEnabled(true);
            }
        });
    }

    private BroadcastReceiver paySuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            OnlineRechargeActivity.this.finish();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(paySuccessReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables confirm whenever the screen returns, including the return from the payment
        // screen after onSuccess left it disabled.
        sureButton.setEnabled(true);
    }


    private void initTitleBar(String title) {
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);
        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);
        // The null checks let this run on a layout that lacks either title bar view.
        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }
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
}
