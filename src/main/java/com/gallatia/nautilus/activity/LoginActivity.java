/*
 * Logs a user in with a name and password and links to password recovery, server-address settings
 * and agreement pages. login validates both fields, sends them, and on success stores all returned
 * accounts. A single account logs in at once; otherwise a company picker opens, and the chosen
 * account must carry a loginFlag of "true". Logging in saves the chosen user, asks SocketClient to
 * connect, opens the main screen and finishes this one. A failed login for a name that neither has
 * 11 characters nor contains "@" opens the server-address editor, and onActivityResult stores the
 * edited address and reloads it into ApiClient.
 */
package com.gallatia.nautilus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.BaseActivity;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.model.UserInfo;
import com.gallatia.nautilus.socket.SocketClient;
import com.gallatia.nautilus.dialog.CompanySelectDialog;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.DeviceInfoUtil;
import com.gallatia.nautilus.util.WeChatHelper;
import com.gallatia.nautilus.util.BeanConverter;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.util.SimpleTextWatcher;
import com.gallatia.nautilus.view.WaitingDialogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Request code for the server-address editor, matched again in onActivityResult.
     */
    public static final int REQUEST_SERVER_URL = 1;
    private EditText userNameInput, passwordInput;
    private View loginButton;
    private View passwordClearButton, userNameClearButton;

    /**
     * 初始化对象
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupImmersionBar();
        setContentView(R.layout.activity_login);

        initViews();

        // Listens for the action "loginSucess", spelled exactly as here. This registration pairs
        // with unregisterReceiver in onDestroy, which would throw IllegalArgumentException for a
        // receiver never registered.
        IntentFilter intentFilter = new IntentFilter("loginSucess");
        registerReceiver(loginSuccessReceiver, intentFilter);
    }

    /**
     * 绑定控件，初始化监听器
     */
    private void initViews()
    {
        userNameInput = (EditText) findViewById(R.id.userName);
        passwordInput = (EditText) findViewById(R.id.password);
        loginButton = findViewById(R.id.submit);
        loginButton.setOnClickListener(this);

        findViewById(R.id.setting).setOnClickListener(this);
        findViewById(R.id.getPassword).setOnClickListener(this);

        userNameClearButton = findViewById(R.id.userNameClear);
        passwordClearButton = findViewById(R.id.passwordClear);

        // Each clear button is visible only while its field has text. Before the first edit it
        // keeps the visibility set in the layout.
        userNameInput.addTextChangedListener(new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                userNameClearButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
        });

        passwordInput.addTextChangedListener(new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                passwordClearButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
        });

        userNameClearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Setting empty text fires afterTextChanged above, which hides this clear button
                // again.
                userNameInput.setText("");
            }
        });

        passwordClearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                passwordInput.setText("");
            }
        });

        initPlaceholder();
    }

    private void initPlaceholder()
    {

    }

    /**
     * 微信登录点击事件
     */
    public void wxLoginClick(View view)
    {
        // Public with a single View parameter, the signature Android needs to bind it from a
        // layout's onClick attribute.
        WeChatHelper.sendLoginRequest(this);
    }

    /**
     * 登陆请求
     */
    public void login(String openId)
    {
        // The submit button passes a null openId, and the value goes unchanged to
        // NautilusApi.login.
        if (TextUtils.isEmpty(userNameInput.getText()))
        {
            SysApplication.showToast(R.string.login_username_hint);
            return;
        }

        if (TextUtils.isEmpty(passwordInput.getText()))
        {
            SysApplication.showToast(R.string.login_password_hint);
            return;
        }

        WaitingDialogManager.show(this, "");
        NautilusApi.login(userNameInput.getText().toString(), passwordInput.getText().toString(), openId, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                try
                {
                    // Dismissed before parsing, so the dialog closes even when the catch below
                    // runs.
                    WaitingDialogManager.dismissDialog();

                    String str = new String(responseBody);
                    ApiListResponse response = JSONObject.parseObject(str, ApiListResponse.class);
                    if (response.isSuccess())
                    {
                        // A raw list whose elements are treated as HashMaps below and converted to
                        // UserInfo with BeanConverter.
                        List users = response.getData();
                        // Every returned account is saved before any selection is made.
                        SysApplication.saveUsers(users);
                        // 企业选择
                        if (users.size() == 1)
                        {
                            // Reached only for exactly one account. An empty list takes the else
                            // branch and shows a picker with no items.
                            UserInfo userInfo = BeanConverter.toBean(users.get(0), UserInfo.class);
                            SysApplication.saveUserInfo(userInfo);

                            // The socket connection is requested before the main screen starts,
                            // and finish() removes the login screen from the back stack.
                            SocketClient.getInstance().fetchServerAndConnect();
                            ActivityLauncher.startMainActivity(LoginActivity.this);
                            LoginActivity.this.finish();
                        } else
                        {
                            List<String> data = new ArrayList<>();
                            for (int i = 0; i < users.size(); i++)
                            {
                                // Reads the companyName key of each map, and String.valueOf turns
                                // a missing key into the text "null". Items keep the order of
                                // users, so the picked position selects the matching account.
                                String companyName = String.valueOf(((HashMap) users.get(i)).get("companyName"));
                                data.add(companyName);
                            }

                            final CompanySelectDialog dialog = new CompanySelectDialog(LoginActivity.this);
                            dialog.setItems(data);
                            dialog.setItemListener(new CompanySelectDialog.ItemListener()
                            {
                                @Override
                                public void onSelected(int position)
                                {
                                    UserInfo userInfo = BeanConverter.toBean(users.get(position), UserInfo.class);
                                    // Only the exact string "true" logs in. Any other value leaves
                                    // the dialog open and shows that account's message.
                                    if ("true".equals(userInfo.getLoginFlag()))
                                    {
                                        dialog.dismiss();

                                        SysApplication.saveUserInfo(userInfo);
                                        SocketClient.getInstance().fetchServerAndConnect();
                                        ActivityLauncher.startMainActivity(LoginActivity.this);
                                        LoginActivity.this.finish();
                                    } else
                                    {
                                        SysApplication.showLongToastText(userInfo.getMessage());
                                    }
                                }
                            });

                            dialog.show();
                        }
                    } else
                    {
                        // The server's message is shown for an 11-character name or one containing
                        // "@", such as "user@example". Any other name, such as "admin", gets a
                        // toast asking for a server address and the settings editor opens.
                        if (userNameInput.getText().toString().length() == 11 || userNameInput.getText().toString().contains("@"))
                        {
                            SysApplication.showLongToastText(response.getMessage());
                        } else
                        {
                            SysApplication.showLongToastText("请设置服务器地址");
                            openServerSettings();
                        }
                    }
                } catch (Exception e)
                {
                    // Any parse or cast failure shows the same network-error toast as onFailure.
                    e.printStackTrace();
                    SysApplication.showLongToastText("网络请求异常");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                SysApplication.showLongToastText("网络请求异常");
                WaitingDialogManager.dismissDialog();
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        // Clicks reported as too fast by DeviceInfoUtil.isFastClick are dropped before any
        // routing.
        if (DeviceInfoUtil.isFastClick())
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.submit)
        {
            // 登陆
            login(null);
        } else if (id == R.id.getPassword)
        {
            ActivityLauncher.startGetPasswordActivity(this);
        } else if (id == R.id.setting)
        {
            openServerSettings();
        }
    }

    /**
     * 查看隐私协议
     */
    public void yinsi(View view)
    {
        ActivityLauncher.startWebViewActivity(this, "http://www.appvendor.example/privacy.htm");
    }

    /**
     * 查看用户服务协议
     */
    public void xieyi(View view)
    {
        ActivityLauncher.startWebViewActivity(this, "http://www.appvendor.example/services.htm");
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


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered, so it no longer finishes this
        // activity.
        unregisterReceiver(loginSuccessReceiver);
    }

    /**
     * Initialized with the instance, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LoginActivity.this.finish();
        }
    };

    /**
     * 打开服务器地址设置页面
     * <p>
     * 并等待回执 {@link LoginActivity#REQUEST_SERVER_URL}
     */
    private void openServerSettings()
    {
        // The current baseurl preference is the editor's initial text, and the edited value comes
        // back to onActivityResult under REQUEST_SERVER_URL.
        ActivityLauncher.startTextInputForResult(this, "服务器地址设置", SysApplication.getStringPref("baseurl"), 100, REQUEST_SERVER_URL);
    }

    /**
     * 服务器地址回执
     * 保存服务器地址
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results change nothing. On RESULT_OK the returned intent is read without a
        // null check.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_SERVER_URL:
                    SysApplication.putStringPref("baseurl", data.getStringExtra("value"));
                    // Runs after putStringPref, so the stored address is already updated when
                    // ApiClient reloads it.
                    ApiClient.loadBaseUrl();
                    break;
            }
        }
    }
}
