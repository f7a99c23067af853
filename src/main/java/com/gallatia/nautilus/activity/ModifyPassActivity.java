/*
 * Changes the logged-in user's password. The user enters the current password and the new one
 * twice, and submitPasswordChange checks the fields in order before sending the old and new
 * passwords to the server. An empty field or differing new entries stop the submission with a
 * toast for the first problem found. A server success closes the screen, while a server error
 * shows its message and leaves the screen open for another try.
 */
package com.gallatia.nautilus.activity;

import android.os.Bundle;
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

public class ModifyPassActivity extends AppCompatActivity implements View.OnClickListener
{
    private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    private TextView submitButtonAlt, submitButton;

    /**
     * 初始化对象
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifypass);
        initViews();
    }

    /**
     * 绑定数据到控件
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
        mTvTitle.setText("修改密码");

        oldPasswordInput = (EditText) findViewById(R.id.password);
        newPasswordInput = (EditText) findViewById(R.id.password2);
        confirmPasswordInput = (EditText) findViewById(R.id.password3);
        submitButton = (TextView) findViewById(R.id.submit);
        submitButtonAlt = (TextView) findViewById(R.id.submit);

        submitButton.setOnClickListener(this);
        submitButtonAlt.setOnClickListener(this);
    }

    /**
     * 提交密码修改
     * 输入有效性判断，旧密码、新密码、确认密码是否为空，如果为空，提醒用户
     * 如果有效，提交到服务器
     */
    public void submitPasswordChange()
    {
        // Checks run in the order current, new, confirmation, match, and only the first failing
        // check shows a toast.
        if (TextUtils.isEmpty(oldPasswordInput.getText()))
        {
            SysApplication.showLongToastText("请输入原密码");
            return;
        }

        if (TextUtils.isEmpty(newPasswordInput.getText()))
        {
            SysApplication.showLongToastText("请输入新密码");
            return;
        }

        if (TextUtils.isEmpty(confirmPasswordInput.getText()))
        {
            SysApplication.showLongToastText("请再次输入新密码");
            return;
        }

        // Exact string comparison, so case and whitespace count: "abc" and "abc " are rejected as
        // different.
        if (!confirmPasswordInput.getText().toString().equals(newPasswordInput.getText().toString()))
        {
            SysApplication.showLongToastText("2次密码不一致");
            return;
        }

        WaitingDialogManager.show(this, "");
        // Only the current and new passwords are sent; the confirmation is checked only on the
        // device.
        NautilusApi.modifyPasswd(oldPasswordInput.getText().toString(), newPasswordInput.getText().toString(), new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes)
            {
                try
                {
                    // Dismissed at the start of the try, so the dialog closes even when parsing
                    // throws.
                    WaitingDialogManager.dismissDialog();
                    ApiResponse response = JSONObject.parseObject(new String(bytes), ApiResponse.class);
                    if (response.isSuccess())
                    {
                        SysApplication.showLongToastText("修改成功");
                        finish();
                    } else
                    {
                        SysApplication.showLongToastText(response.getMessage());
                    }
                } catch (Exception e)
                {
                    // A parse failure is only logged, so the user sees no toast and the screen
                    // stays open.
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
        // Clicks reported as too fast by DeviceInfoUtil.isFastClick are ignored, so one tap sends
        // at most one request.
        if (DeviceInfoUtil.isFastClick())
        {
            return;
        }

        int id = view.getId();
        switch (id)
        {
            // Only the submit id is handled; clicks from any other view fall through and do
            // nothing.
            case R.id.submit:
                submitPasswordChange();
                break;
        }
    }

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
