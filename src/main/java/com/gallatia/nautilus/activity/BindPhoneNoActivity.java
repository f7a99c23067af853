/*
 * Validates a phone number and SMS code on a bind screen and calls the two matching NautilusApi
 * requests. checkAndSendCode guards requestSmsCode. A successful code request starts a countdown
 * that countdownHandler drives by posting itself one message per second. bindPhone checks both
 * inputs before calling bindPhoneNo, and onClick drops a tap when DeviceInfoUtil.isFastClick
 * returns true.
 */
package com.gallatia.nautilus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.model.UserInfo;
import com.gallatia.nautilus.socket.SocketClient;
import com.gallatia.nautilus.util.BeanConverter;
import com.gallatia.nautilus.util.DeviceInfoUtil;
import com.gallatia.nautilus.util.NautilusApi;

import cz.msebera.android.httpclient.Header;

/**
 * Binds a phone number to the current user with an SMS code. On success it replaces the saved user
 * info, disconnects the socket and sends a "bindPhoneNoSuccess" broadcast.
 */
public class BindPhoneNoActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendCodeButton;
    private TextView submitButton;

    /**
     * Seconds left before a new code can be requested. It is set only by a successful code request
     * and lowered only by countdownHandler.
     */
    private int countdownSeconds;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindphoneno);
        initViews();
    }

    /**
     * Each message 1 lowers the count, updates the label, and schedules the next tick one second
     * later while the count is above zero. At zero it re-enables the button and restores its text.
     * Starting from 61, the first tick shows 60 and the button comes back after 61 ticks. The
     * button stays enabled until that first tick.
     */
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                countdownSeconds--;
                sendCodeButton.setText(countdownSeconds + "秒后可重发");
                if(countdownSeconds > 0) {
                    sendCodeButton.setEnabled(false);
                    Message ms = countdownHandler.obtainMessage(1);
                    countdownHandler.sendMessageDelayed(ms, 1000);
                } else {
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText("发送验证码");
                }
            }
            super.handleMessage(msg);
        }
    };

    private void initViews() {
        TextView mTvBack = (TextView)findViewById(R.id.mTvBack);
        mTvBack.setVisibility(View.VISIBLE);
        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView mTvTitle = (TextView)findViewById(R.id.mTvTitle);
        mTvTitle.setText("绑定手机");
        phoneInput = (EditText)findViewById(R.id.userName);
        codeInput = (EditText)findViewById(R.id.code);
        sendCodeButton = (TextView)findViewById(R.id.sendMsg);
        submitButton = (TextView)findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
    }

    /**
     * Rejects an empty field, then a number that DeviceInfoUtil.isMobileNumber refuses. Each case
     * shows a toast and returns before any request is sent.
     */
    public void checkAndSendCode() {
        if(TextUtils.isEmpty(phoneInput.getText())) {
            SysApplication.showLongToastText("请输入手机号码");
            return;
        }

        if(!DeviceInfoUtil.isMobileNumber(phoneInput.getText().toString())) {
            SysApplication.showLongToastText("请输入正确的手机号码");
            return;
        }

        requestSmsCode();
    }

    public void requestSmsCode() {
        // Matched by dismissWaitingDialog in both the success and the failure callback, as in bindPhone.
        SysApplication.getInstance().showWaitingDialog(this, null);

        // Passes the "bindPhoneNo" purpose string with the number, in the same way bindPhone sends
        // its own request.
        NautilusApi.getSmsCode(phoneInput.getText().toString(),"bindPhoneNo", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                SysApplication.getInstance().dismissWaitingDialog();
                try {
                    String respStr = new String(responseBody);
                    ApiResponse response = JSONObject.parseObject(respStr, ApiResponse.class);
                    if(response.isSuccess()) {
                        // Starts at 61 because each tick lowers the count before showing it, so
                        // the label first reads 60.
                        countdownSeconds = 61;
                        Message message = countdownHandler.obtainMessage(1);
                        countdownHandler.sendMessageDelayed(message, 1000);
                    } else {
                        SysApplication.showLongToastText(response.getMessage());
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

    /**
     * Checks the phone number the same way checkAndSendCode does, and only checks that the code is
     * not empty before sending both values.
     */
    public void bindPhone(){
        if(TextUtils.isEmpty(phoneInput.getText())) {
            SysApplication.showLongToastText("请输入手机号码");
            return;
        }

        if(!DeviceInfoUtil.isMobileNumber(phoneInput.getText().toString())) {
            SysApplication.showLongToastText("请输入正确的手机号码");
            return;
        }

        if(TextUtils.isEmpty(codeInput.getText())) {
            SysApplication.showLongToastText("请输入验证码");
            return;
        }

        SysApplication.getInstance().showWaitingDialog(this, "");
        NautilusApi.bindPhoneNo(phoneInput.getText().toString(), codeInput.getText().toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    String respStr = new String(responseBody);
                    ApiResponse response = JSONObject.parseObject(respStr, ApiResponse.class);
                    if(response.isSuccess()) {
                        SysApplication.showLongToastText("绑定成功");
                        // Replaces the saved user info with the UserInfo built from the response
                        // data. This happens before the socket is dropped and the broadcast goes
                        // out.
                        SysApplication.saveUserInfo(BeanConverter.toBean(response.getData(), UserInfo.class));
                        SocketClient.getInstance().disconnect();
                        Intent intent = new Intent("bindPhoneNoSuccess");
                        BindPhoneNoActivity.this.sendBroadcast(intent);
                        // Finishes only after the broadcast is sent. A failed bind leaves the
                        // screen open with the server message shown.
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
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A tap that isFastClick reports as too quick is dropped before either request can start.
        if(DeviceInfoUtil.isFastClick())
            return;

        switch (v.getId()) {
            case R.id.sendMsg:
                checkAndSendCode();
                break;
            case R.id.submit:
                bindPhone();
                break;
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
