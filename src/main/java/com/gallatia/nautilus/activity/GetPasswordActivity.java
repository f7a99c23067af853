/*
 * Recovers a forgotten password by phone. The user enters a phone number, requests an SMS code,
 * then submits the number and code so the server can reset the password. Both buttons go through
 * onClick, which routes to checkPhoneAndSendCode or submitPasswordReset, and each of those
 * validates the phone field before any request. A successful code request starts a countdown:
 * countdownHandler and the send callback share countdownSeconds, and the send button stays
 * disabled until the count reaches zero. Every request shows a waiting dialog that both its
 * success and failure callbacks dismiss.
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
import com.gallatia.nautilus.util.DeviceInfoUtil;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.WaitingDialogManager;

public class GetPasswordActivity extends AppCompatActivity implements View.OnClickListener
{
    private EditText phoneInput, codeInput;
    private TextView sendCodeButton, submitButton;

    /**
     * 初始化对象
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reuses the layout named activity_bindphoneno, so every id looked up in initViews must
        // exist in that layout.
        setContentView(R.layout.activity_bindphoneno);
        initViews();
    }

    /**
     * 绑定数据到视图
     */
    private void initViews()
    {
        TextView backButton = (TextView) findViewById(R.id.mTvBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);
        mTvTitle.setText("忘记密码");

        phoneInput = (EditText) findViewById(R.id.userName);
        codeInput = (EditText) findViewById(R.id.code);
        sendCodeButton = (TextView) findViewById(R.id.sendMsg);
        submitButton = (TextView) findViewById(R.id.submit);

        // Both buttons share this activity as their listener, and onClick tells them apart by view
        // id.
        submitButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
    }

    /**
     * 检查手机号码，如果无异常，发送验证码。
     */
    public void checkPhoneAndSendCode()
    {
        // TextUtils.isEmpty treats null and zero-length text alike, so a blank field stops here
        // before the format check runs.
        if (TextUtils.isEmpty(phoneInput.getText()))
        {
            SysApplication.showLongToastText("请输入手机号码");
            return;
        }

        if (!DeviceInfoUtil.isMobileNumber(phoneInput.getText().toString()))
        {
            SysApplication.showLongToastText("请输入正确的手机号码");
            return;
        }

        sendVerificationCode();
    }

    // 发送验证码
    public void sendVerificationCode()
    {
        // Shown before the request and dismissed in both onSuccess and onFailure, so neither
        // outcome leaves it on screen.
        WaitingDialogManager.show(this, "");
        NautilusApi.getSmsCode(phoneInput.getText().toString(), "getPassword", new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes)
            {
                WaitingDialogManager.dismissDialog();
                try
                {
                    // Decodes the body with the platform default charset. A parse error or a null
                    // result ends in the catch, which only logs, so no toast appears and the
                    // button stays enabled.
                    ApiResponse response = JSONObject.parseObject(new String(bytes), ApiResponse.class);
                    if (response.isSuccess())
                    {
                        // Starts at 61 because the handler decrements before displaying, so the
                        // first tick one second later shows 60.
                        countdownSeconds = 61;
                        sendCodeButton.setEnabled(false);
                        Message msg = countdownHandler.obtainMessage(1);
                        // Until this first delayed tick arrives, the button is disabled but still
                        // shows its old label.
                        countdownHandler.sendMessageDelayed(msg, 1000);
                    } else
                    {
                        SysApplication.showLongToastText(response.getMessage());
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable)
            {
                SysApplication.showLongToastText("网络请求异常");
                WaitingDialogManager.dismissDialog();
            }
        });
    }

    /**
     * 提交找回密码数据
     * 首先检查手机号码，然后检查验证码是否为空。
     */
    public void submitPasswordReset()
    {
        // Runs the same two phone checks as checkPhoneAndSendCode, then requires a non-empty code;
        // the code's format is not checked locally.
        if (TextUtils.isEmpty(phoneInput.getText()))
        {
            SysApplication.showLongToastText("请输入手机号码");
            return;
        }

        if (!DeviceInfoUtil.isMobileNumber(phoneInput.getText().toString()))
        {
            SysApplication.showLongToastText("请输入正确的手机号码");
            return;
        }
        if (TextUtils.isEmpty(codeInput.getText()))
        {
            SysApplication.showLongToastText("请输入验证码");
            return;
        }

        // showWaitingDialog before the request is paired with dismissWaitingDialog on both the success and
        // failure paths. Keep that pairing if either path changes.
        SysApplication.getInstance().showWaitingDialog(this, "");
        NautilusApi.getPassword(phoneInput.getText().toString(), codeInput.getText().toString(), new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes)
            {
                try
                {
                    // Dismissed first inside the try, so the dialog closes even if parsing below
                    // throws.
                    SysApplication.getInstance().dismissWaitingDialog();
                    ApiResponse response = JSONObject.parseObject(new String(bytes), ApiResponse.class);
                    if (response.isSuccess())
                    {
                        SysApplication.showLongToastText("密码重置成功，新密码将短信发送您，请注意查收！");
                        // The screen closes only when the server reports success; otherwise the
                        // server's message is shown and the user can retry.
                        finish();
                    } else
                    {
                        SysApplication.showLongToastText(response.getMessage());
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable)
            {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        // When DeviceInfoUtil.isFastClick returns true, the click is dropped for both buttons
        // before any validation or request.
        if (DeviceInfoUtil.isFastClick())
        {
            return;
        }

        int id = view.getId();
        switch (id)
        {
            case R.id.sendMsg:
                checkPhoneAndSendCode();

                break;
            case R.id.submit:
                submitPasswordReset();
                break;
        }
    }

    /**
     * This handler is built without a Looper argument, so it binds to the thread constructing the
     * activity, and its ticks and the send callback both touch countdownSeconds there. Each what-1
     * message is one tick that reschedules itself while the count is above zero, and the disabled
     * button keeps a second chain from starting.
     */
    Handler countdownHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {

            if (msg.what == 1)
            {//每秒更新验证码显示结果
                countdownSeconds--;
                sendCodeButton.setText(countdownSeconds + "秒后可重发");
                // Starting from 61, the 61st tick brings the count to 0. That tick takes the else
                // branch, re-enabling the button and restoring its label, so the resend wait is 61
                // seconds in all.
                if (countdownSeconds > 0)
                {
                    sendCodeButton.setEnabled(false);
                    Message next = countdownHandler.obtainMessage(1);
                    countdownHandler.sendMessageDelayed(next, 1000);// 送出延时更新的信息
                } else
                {
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText("发送验证码");
                }
            }
            super.handleMessage(msg);
        }
    };
    private int countdownSeconds;

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
}
