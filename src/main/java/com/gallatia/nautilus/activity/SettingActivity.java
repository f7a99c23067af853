/*
 * Shows and edits app-wide settings: the server address, the night-mode choice and the active
 * company account, plus links to the device and watermark screens and a cache wipe. onCreate wires
 * every button to this activity's onClick, then loadSettings fills the views and loads the company
 * list into companies, which the company chooser later indexes by position. A new server address
 * comes back from a text input screen in onActivityResult, which stores it, drops the login and
 * the socket, and sends the user to login. A new night mode is stored and then the process ends,
 * so the next start applies it.
 */
package com.gallatia.nautilus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.dialog.CompanySelectDialog;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.dialog.ModelSelectDialog;
import com.gallatia.nautilus.model.UserInfo;
import com.gallatia.nautilus.socket.SocketClient;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Passed to the text input screen for the server address and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_BASE_URL = 1;

    private TextView baseUrlView;
    private TextView showModelView;

    private TextView companyNameView;

    /**
     * Loaded in loadSettings; the company dialog is built from it in the same order, so dialog
     * position i is entry i here.
     */
    private JSONArray companies;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // initViews must run before loadSettings, which writes into the views that initViews looks
        // up.
        initViews();

        loadSettings();

        setupTitleBar("设置");

    }

    private void initViews() {
        // 查找所有 TextView
        baseUrlView = findViewById(R.id.baseurl);
        showModelView = findViewById(R.id.showModel);
        companyNameView = findViewById(R.id.companyName);

        // 查找所有按钮并设置点击事件
        findViewById(R.id.seturl).setOnClickListener(this);
        findViewById(R.id.device).setOnClickListener(this);
        findViewById(R.id.watemark).setOnClickListener(this);
        findViewById(R.id.model).setOnClickListener(this);
        findViewById(R.id.companyAccount).setOnClickListener(this);
        findViewById(R.id.deleteCache).setOnClickListener(this);


    }

    private void loadSettings() {

        baseUrlView.setText(ApiClient.baseUrl);

        //显示模型设置
        String showModel = SysApplication.getStringPref("showModel");

        // A missing preference shows the follow-system label, the same text as a stored
        // MODE_NIGHT_FOLLOW_SYSTEM. A number matching none of the three modes leaves the layout's
        // text in place, and a non-numeric string makes Integer.parseInt throw
        // NumberFormatException.
        if (showModel != null) {
            int model = Integer.parseInt(showModel);

            if (model == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                showModelView.setText("跟随系统");
            } else if (model == AppCompatDelegate.MODE_NIGHT_NO) {
                showModelView.setText("常规模式");
            } else if (model == AppCompatDelegate.MODE_NIGHT_YES) {
                showModelView.setText("暗黑模式");
            }
        } else {
            showModelView.setText("跟随系统");
        }

        // Held for the company chooser in onClick; with one entry or none, the chooser is never
        // shown.
        companies = JSONArray.parseArray(SysApplication.getUsers());

        companyNameView.setText(SysApplication.getUserInfo().getCompanyName());

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.companyAccount:


                // With a single company there is nothing to switch to, so the click does nothing.
                if (companies.size() > 1) {
                    //显示选择框
                    List<String> items = new ArrayList<>();
                    for (int i = 0; i < companies.size(); i++) {
                        // String.valueOf gives the text "null" for an entry with no companyName
                        // instead of throwing.
                        items.add(String.valueOf(companies.getJSONObject(i).get("companyName")));
                    }

                    CompanySelectDialog dialog = new CompanySelectDialog(this);

                    dialog.setItems(items);

                    dialog.setItemListener(new CompanySelectDialog.ItemListener() {
                        @Override
                        public void onSelected(int index) {

                            dialog.dismiss();

                            // index is a position in items, which was filled from companies in
                            // order, so it selects the matching account.
                            UserInfo u = companies.getJSONObject(index).toJavaObject(UserInfo.class);

                            SysApplication.saveUserInfo(u);

                            // The socket is dropped and reconnected only after the new account has
                            // been saved, so the new connection is made under that account.
                            SocketClient.getInstance().disconnect();
                            SocketClient.getInstance().fetchServerAndConnect();

                            companyNameView.setText(u.getCompanyName());

                            // Two broadcasts, one for each action name, so any screen listening
                            // for either can reload its data for the newly chosen account.
                            Intent fileListIntent = new Intent("refreshFileList");
                            sendBroadcast(fileListIntent);

                            Intent intent = new Intent("outLinkRefresh");
                            sendBroadcast(intent);
                        }
                    });

                    dialog.show();
                }

                break;
            case R.id.seturl:
                // The stored "baseurl" value is the starting text; the edited value returns in
                // onActivityResult under REQUEST_CODE_BASE_URL.
                ActivityLauncher.startTextInputForResult(SettingActivity.this, "服务器地址设置", SysApplication.getStringPref("baseurl"), 100, REQUEST_CODE_BASE_URL);
                break;
            case R.id.model:

                ModelSelectDialog dialog = new ModelSelectDialog(this);
                dialog.setModelListener(new ModelSelectDialog.ModelListener() {
                    @Override
                    public void onSelected(int model) {

                        MessageDialog confirmDialog = new MessageDialog(SettingActivity.this);

                        confirmDialog.configure("温馨提示", "更改模式后将会关闭应用，您需要重新打开，确定更改吗？", "确定", new MessageDialog.MessageListener() {
                            @Override
                            public void onSubmit() {

                                // Stored as a decimal string, which is the form loadSettings reads
                                // back with Integer.parseInt.
                                SysApplication.putStringPref("showModel", model + "");
                                AppCompatDelegate.setDefaultNightMode(model);
                                loadSettings();
                                // Every activity is finished and the process exits, as the
                                // confirmation text warns, so the user must reopen the app.
                                SysApplication.getInstance().finishAllActivities();
                                System.exit(1);
                            }
                        });

                        confirmDialog.show();
                    }
                });

                dialog.show();
                break;
            case R.id.device:
                ActivityLauncher.startDeviceListActivity(this);
                break;
            case R.id.watemark:
                ActivityLauncher.startWatermarkActivity(this);
                break;
            case R.id.deleteCache:

                // The current time is the cutoff, so every file modified before now is removed: in
                // practice all existing contents of these four app directories. The four top-level
                // directories themselves stay.
                deleteFilesOlderThan(SysApplication.getInstance().getFilesDir(), System.currentTimeMillis());

                deleteFilesOlderThan(SysApplication.getInstance().getCacheDir(), System.currentTimeMillis());

                deleteFilesOlderThan(SysApplication.getInstance().getDir("appcache", Context.MODE_PRIVATE), System.currentTimeMillis());

                deleteFilesOlderThan(SysApplication.getInstance().getDir("databases", Context.MODE_PRIVATE), System.currentTimeMillis());

                SysApplication.showLongToastText("清除缓存完成");
                break;
        }
    }


    /**
     * 删除一个文件夹下的所有文件：包括子目录
     *
     * @param dir      文件夹路径
     * @param fileTime 删除修改时间早于此时间的文件
     * @return 删除的文件数量
     */
    public static int deleteFilesOlderThan(File dir, long fileTime) {
        int delFileNum = 0;

        try {
            //如果目录不存在或者不是文件夹，则直接返回
            if (dir == null || !dir.isDirectory()) {
                return delFileNum;
            }

            // If listFiles returns null, reading its length throws; the catch prints the trace and
            // the count reached so far is returned.
            File[] files = dir.listFiles();
            for (int i = 0, length = files.length; i < length; i++) {

                File delFile = files[i];
                //如果是文件夹，递归调用
                if (delFile.isDirectory()) {
                    delFileNum = delFileNum + deleteFilesOlderThan(delFile, fileTime);
                }
                //删除早于指定时间的文件
                if (delFile.lastModified() < fileTime && delFile.delete()) {
                    delFileNum++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return delFileNum;
    }


    /**
     * The layout may lack either view, so each is set only when found; back closes just this
     * activity.
     */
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
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result changes nothing.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE_BASE_URL) {
                String baseUrl = data.getStringExtra("value");

                // A new server makes the current session invalid: the address is stored before
                // ApiClient.loadBaseUrl is called, then the login and socket are dropped, login
                // opens and every activity is finished.
                baseUrlView.setText(baseUrl);

                //设置更新后，将http参数重新设置
                SysApplication.putStringPref("baseurl", baseUrl);
                ApiClient.loadBaseUrl();

                //清除登录缓存信息
                SysApplication.clearUserInfo();
                SysApplication.initDbQuietly();
                //断开WebSocket
                SocketClient.getInstance().disconnect();
                //启动登录页面
                ActivityLauncher.startLoginActivity(this);
                //关闭所有页面
                SysApplication.getInstance().finishAllActivities();

            }
        }
    }
}
