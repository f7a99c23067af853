/*
 * Shows the signed-in user's profile (phone, nickname, email, WeChat binding and login name) and
 * handles editing, binding, logout and account deletion. onResume reloads userInfo from
 * SysApplication and redraws, so the views match whatever is stored each time the screen comes
 * back. A nickname or email edit returns from a text input screen; onActivityResult updates the
 * view and userInfo at once, and saveField sends the change, storing userInfo when the server
 * accepts it or restoring the old text when it refuses. Logout and a successful deletion both
 * clear the login, disconnect the socket, open login and finish every activity.
 */
package com.gallatia.nautilus.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.model.UserInfo;
import com.gallatia.nautilus.socket.SocketClient;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.DeviceInfoUtil;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.util.WeChatHelper;

public class SysSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes for the two text input launches, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_NICKNAME = 1;
    public static final int REQUEST_CODE_EMAIL = 2;

    /**
     * Set in loadUser from SysApplication; onActivityResult edits it in place before the server
     * replies, and saveField later stores it or reloads it.
     */
    private UserInfo userInfo;

    private TextView phoneView;
    private TextView nickNameView;
    private TextView emailView;
    private TextView wechatView;

    private TextView accountView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syssetting);

        // Registered with SysApplication, whose finishAllActivities is called on logout and on
        // deletion.
        SysApplication.getInstance().addActivity(this);

        initViews();

        setupTitleBar("个人信息");

    }

    private void initViews() {
        // 查找所有 TextView
        phoneView = findViewById(R.id.phone);
        nickNameView = findViewById(R.id.nickName);
        emailView = findViewById(R.id.email);
        wechatView = findViewById(R.id.wechat);
        accountView = findViewById(R.id.account);

        // 查找所有按钮并设置点击事件
        findViewById(R.id.logout).setOnClickListener(this);
        findViewById(R.id.logout2).setOnClickListener(this);
        findViewById(R.id.nickNameView).setOnClickListener(this);
        findViewById(R.id.emailView).setOnClickListener(this);
        findViewById(R.id.phoneView).setOnClickListener(this);
        findViewById(R.id.wechatView).setOnClickListener(this);
        findViewById(R.id.modifyPassword).setOnClickListener(this);


    }

    /**
     * Needs userInfo, so it is reached only through loadUser. An empty phone or WeChat unionId
     * shows a bind prompt with an arrow; a bound value drops the arrow, and the matching click
     * then does nothing.
     */
    private void refreshViews(){

        Drawable right = this.getResources().getDrawable(R.drawable.icon_toright);
        // setCompoundDrawables draws using the drawable's bounds, so they are set first; without
        // them the arrow would have zero size.
        right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());

        // 设置手机号显示（TextView）
        if (StringUtil.isEmpty(userInfo.getPhone())) {
            phoneView.setText("去绑定 ");
            phoneView.setCompoundDrawables(null, null, right, null);
        } else {
            phoneView.setText(userInfo.getPhone());
            phoneView.setCompoundDrawables(null, null, null, null);
        }

        // 设置微信绑定显示（TextView）
        if (StringUtil.isEmpty(userInfo.getUnionId())) {
            wechatView.setText("去绑定 ");
            wechatView.setCompoundDrawables(null, null, right, null);
        } else {
            wechatView.setText("已绑定");
            wechatView.setCompoundDrawables(null, null, null, null);
        }

        // 控制账号显示
        if (StringUtil.isEmpty(userInfo.getLoginName())) {
            findViewById(R.id.accountView).setVisibility(View.GONE);  // 隐藏整行账号信息
            findViewById(R.id.accountViewLine).setVisibility(View.GONE);
        } else {
            // 设置登录账号名称
            accountView.setText(userInfo.getLoginName());
        }


        // 设置昵称显示（TextView）
        nickNameView.setText(userInfo.getName());

        // 设置邮件显示（TextView）
        emailView.setText(userInfo.getEmail());

    }


    @Override
    public void onClick(View v) {

        // Any click is ignored while DeviceInfoUtil.isFastClick() returns true, so a quick double
        // tap does not open two screens or dialogs.
        if (DeviceInfoUtil.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.modifyPassword:
                ActivityLauncher.startModifyPassActivity(this);
                break;
            case R.id.nickNameView:
                // The current text starts the input; the edited value returns in onActivityResult
                // under this request code.
                ActivityLauncher.startTextInputForResult(SysSettingActivity.this, "昵称", nickNameView.getText().toString(), 16, REQUEST_CODE_NICKNAME);
                break;
            case R.id.emailView:
                ActivityLauncher.startTextInputForResult(SysSettingActivity.this, "邮箱", emailView.getText().toString(), 0, REQUEST_CODE_EMAIL);
                break;
            case R.id.phoneView:
                // Phone and WeChat can only be bound here, never changed; once either is set, its
                // click is a no-op.
                if(StringUtil.isEmpty(userInfo.getPhone())) {
                    ActivityLauncher.startBindPhoneActivity(this);
                }
                break;
            case R.id.wechatView:
                if(StringUtil.isEmpty(userInfo.getUnionId())) {
                    WeChatHelper.sendBindRequest(this);
                }
                break;
            case R.id.logout:

                // Logout clears only local state after confirmation; no server call is made.
                MessageDialog dialog = new MessageDialog(this);

                dialog.configure("温馨提示", "确定要退出登录吗？", "确定", new MessageDialog.MessageListener() {
                    @Override
                    public void onSubmit() {

                        //清除登录缓存信息
                        SysApplication.clearUserInfo();
                        SysApplication.initDbQuietly();
                        //断开WebSocket
                        SocketClient.getInstance().disconnect();
                        //启动登录页面
                        ActivityLauncher.startLoginActivity(SysSettingActivity.this);
                        //关闭所有页面
                        SysApplication.getInstance().finishAllActivities();

                    }
                });
                dialog.show();

                break;

            case R.id.logout2:

                MessageDialog deleteDialog = new MessageDialog(this);

                deleteDialog.configure("温馨提示", "确定要删除账号吗？", "确定", new MessageDialog.MessageListener() {
                    @Override
                    public void onSubmit() {

                        // The server is asked first; local state is cleared only if it reports
                        // success, and otherwise its message is shown.
                        NautilusApi.deleteUser(new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                                try {

                                    ApiResponse apiResponse = JSONObject.parseObject(new String(responseBody), ApiResponse.class);

                                    if (apiResponse.isSuccess()) {

                                        //清除登录缓存信息
                                        SysApplication.clearUserInfo();
                                        SysApplication.initDbQuietly();
                                        //断开WebSocket
                                        SocketClient.getInstance().disconnect();
                                        //启动登录页面
                                        ActivityLauncher.startLoginActivity(SysSettingActivity.this);
                                        //关闭所有页面
                                        SysApplication.getInstance().finishAllActivities();

                                    } else {

                                        SysApplication.showLongToastText(apiResponse.getMessage());

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {

                            }
                        });
                    }
                });

                deleteDialog.show();

                break;
        }
    }


    private void setupTitleBar(String title) {
        TextView titleView = (TextView) findViewById(R.id.mTvTitle);
        TextView backView = (TextView) findViewById(R.id.mTvBack);
        if (titleView != null) {
            titleView.setText(title);
        }

        if (backView != null) {
            backView.setVisibility(View.VISIBLE);
            backView.setOnClickListener(new View.OnClickListener() {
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
        loadUser();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called from onResume, so the views are rebuilt from SysApplication each time the screen
     * returns.
     */
    private void loadUser() {

        userInfo = SysApplication.getUserInfo();

        refreshViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            // oldValue is read from the view before setText, so saveField can undo it. Example:
            // nickname "Li" changed to "Wang" passes "Li" as oldValue; the view shows "Wang" at
            // once, and a refusal puts "Li" back.
            if (requestCode == REQUEST_CODE_NICKNAME) {

                String value = data.getStringExtra("value");

                saveField("name", value, nickNameView, nickNameView.getText().toString());

                nickNameView.setText(value);

                userInfo.setName(value);

            } else if (requestCode == REQUEST_CODE_EMAIL) {

                String value = data.getStringExtra("value");

                saveField("email", value, emailView, emailView.getText().toString());

                emailView.setText(value);

                userInfo.setEmail(value);
            }
        }
    }

    /**
     * Sends one field to the server. On success it stores userInfo, which already holds the new
     * value by then. On refusal it puts oldValue back in the view, reloads the stored user and
     * shows the message.
     */
    private void saveField(String fieldName, String newValue, TextView tv, String oldValue) {

        NautilusApi.updateUserInfo(fieldName, newValue, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    ApiResponse result = JSONObject.parseObject(new String(responseBody), ApiResponse.class);
                    if (result.isSuccess()) {
                        // The reply arrives only after onActivityResult has finished, so userInfo
                        // already holds the new value here.
                        SysApplication.saveUserInfo(userInfo);
                    } else {

                        tv.setText(oldValue);
                        // userInfo already holds the refused value: take the stored user back.
                        SysApplication.userInfo = null;
                        userInfo = SysApplication.getUserInfo();

                        SysApplication.showLongToastText(result.getMessage());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

    }

}
