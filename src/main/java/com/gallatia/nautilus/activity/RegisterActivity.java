/*
 * Registers a new user by mobile number: the user asks for an SMS verification code, waits out a
 * 60-second resend countdown driven by countdownHandler, and then submits. Both requests go
 * through NautilusApi with the Reply handler, which calls onOk only when the server accepts. Every
 * click first passes DeviceInfoUtil.isFastClick before reaching either action.
 */
package com.gallatia.nautilus.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.model.AppConfig;
import com.gallatia.nautilus.util.DeviceInfoUtil;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.CustomButton;

/**
 * 新用户注册
 *
 */

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText userNameEditText;
    private EditText codeEditText;
    private EditText inviteCodeEditText;
    private TextView sendMsgTextView;
    private CustomButton submitButton;

    /**
     * Seconds left before a new code may be requested; set to 60 on a successful send and lowered
     * once per second by countdownHandler.
     */
    private int countdown;
    private AppConfig appConfig;
    private boolean sendEnabled = true;
    private TextView submitTextView;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        SysApplication.getInstance().addActivity(this);
        initViews();
    }


    private void initViews() {
        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);
        mTvBack.setVisibility(View.VISIBLE);
        mTvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);
        mTvTitle.setText("新用户注册");

        userNameEditText = (EditText) findViewById(R.id.userName);
        codeEditText = (EditText) findViewById(R.id.code);
        inviteCodeEditText = (EditText) findViewById(R.id.inviteCode);
        sendMsgTextView = (TextView) findViewById(R.id.sendMsg);
        submitButton = (CustomButton) findViewById(R.id.submit);
        submitTextView = (TextView) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        sendMsgTextView.setOnClickListener(this);
        submitTextView.setOnClickListener(this);
    }


    /**
     * The number must be present and pass DeviceInfoUtil.isMobileNumber, so an empty or malformed
     * number never opens the waiting dialog or reaches the server.
     */
    public void sendVerifyCode() {
        if (TextUtils.isEmpty(userNameEditText.getText())) {
            SysApplication.showLongToastText("请输入手机号码");
            return;
        }

        if (!DeviceInfoUtil.isMobileNumber(userNameEditText.getText().toString())) {
            SysApplication.showLongToastText("请输入正确的手机号码");
            return;
        }

        requestVerifyCode("ab1c");
    }


    /**
     * The waiting dialog opened here is closed by Reply whether the request succeeds or fails; the
     * countdown starts only when the server accepts the send.
     */
    public void requestVerifyCode(String geetext) {
        SysApplication.getInstance().showWaitingDialog(this, null);
        NautilusApi.getSmsCode(userNameEditText.getText().toString(), "register", new Reply() {
            @Override
            void onOk() {
                countdown = 60;
                countdownHandler.sendEmptyMessage(1);
            }
        });

    }


    /**
     * Repeats the phone checks of sendVerifyCode and also needs a non-empty code field; on success
     * the user is told the password will come by SMS and the screen closes.
     */
    public void submitRegister() {
        if (TextUtils.isEmpty(userNameEditText.getText())) {
            SysApplication.showLongToastText("请输入手机号码");
            return;
        }

        if (!DeviceInfoUtil.isMobileNumber(userNameEditText.getText().toString())) {
            SysApplication.showLongToastText("请输入正确的手机号码");
            return;
        }

        if (TextUtils.isEmpty(codeEditText.getText())) {
            SysApplication.showLongToastText("请输入验证码");
            return;
        }

        SysApplication.getInstance().showWaitingDialog(this, "");
        NautilusApi.register(userNameEditText.getText().toString(), null, new Reply() {
            @Override
            void onOk() {
                SysApplication.showLongToastText("注册成功，密码将短信发送您，请注意查收！");
                finish();
            }
        });
    }

    /** Closes the waiting dialog that showWaitingDialog opened; shows the server's refusal. */
    abstract static class Reply extends AsyncHttpResponseHandler {
        /**
         * Called only when the parsed response reports success, after the dialog has already been
         * dismissed.
         */
        abstract void onOk();

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            SysApplication.getInstance().dismissWaitingDialog();
            // The body is decoded with the platform default charset before fastjson maps it onto
            // ApiResponse.
            ApiResponse response = JSONObject.parseObject(new String(responseBody), ApiResponse.class);
            if (response.isSuccess()) {
                onOk();
            } else {
                SysApplication.showLongToastText(response.getMessage());
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A transport failure gets a generic toast and onOk is not called, so a failed send
            // starts no countdown.
            SysApplication.showLongToastText("网络请求异常");
            SysApplication.getInstance().dismissWaitingDialog();
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped here, before either request can be started twice.
        if (DeviceInfoUtil.isFastClick())
            return;
        switch (v.getId()) {
            case R.id.sendMsg:
                sendVerifyCode();
                break;
            case R.id.submit:
                submitRegister();
                break;
        }
    }

    /**
     * Each message 1 lowers countdown and updates the label, then posts itself again one second
     * later while countdown is above zero. Trace: from 60, the first message shows "59秒后可重发" at
     * once; 59 seconds later countdown reaches 0, the label returns to "发送验证码" and the label can
     * be tapped again.
     */
    Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                countdown--;
                sendMsgTextView.setText(countdown + "秒后可重发");
                if (countdown > 0) {
                    // The send label stays disabled for the whole countdown, so a tap cannot reach
                    // sendVerifyCode until it ends.
                    sendMsgTextView.setEnabled(false);
                    Message next = countdownHandler.obtainMessage(1);
                    countdownHandler.sendMessageDelayed(next, 1000);
                } else {
                    sendMsgTextView.setEnabled(true);
                    sendMsgTextView.setText("发送验证码");
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onPause() {
        super.onPause();


    }
}
