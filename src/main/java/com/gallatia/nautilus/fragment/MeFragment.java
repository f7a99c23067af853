/*
 * Shows a profile page built from the user info held by SysApplication: the name, the phone or
 * login name, and the avatar, plus rows that open other screens through ActivityLauncher. The user
 * info is re-read and shown again on every onResume. Tapping the avatar requests storage and
 * camera permissions and then opens a TakePhotoDialog. Its result comes back through
 * onActivityResult, which hands a non-empty path to uploadAvatar. A successful upload stores the
 * returned photo value in the user info, saves it and reloads the avatar image.
 */
package com.gallatia.nautilus.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ogh.library.photos.TakePhotoDialog;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.UserInfo;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.ActivityUtil;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.WaitingDialogManager;

import io.reactivex.functions.Consumer;

import java.io.File;

public class MeFragment extends Fragment implements View.OnClickListener {
    private Activity activity;
    private View rootView;
    private TextView nicknameView;
    private TextView aliasView;

    private TextView aboutTextView;

    private TextView settingTextView;
    private TextView logTextView;

    private TextView accountTextView;

    private ImageView avatarView;
    private UserInfo user;

    /**
     * Package-private and shared by the avatar tap and onActivityResult so both reach the same
     * dialog; it stays null until the first granted tap.
     */
    TakePhotoDialog photoDialog;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view and its click wiring are built once per fragment instance and then reused.
        if(rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_me, container, false);
            initViews(rootView);
            ActivityUtil.bindActivityView(activity, this, rootView);
        }
        return rootView;
    }

    private void initViews(View view) {
        nicknameView = (TextView) view.findViewById(R.id.nickName);
        avatarView = (ImageView) view.findViewById(R.id.logo);
        aliasView = (TextView)view.findViewById(R.id.alias);
        view.findViewById(R.id.tview).setOnClickListener(this);


        view.findViewById(R.id.about).setOnClickListener(this);
        aboutTextView = (TextView)view.findViewById(R.id.aboutTextView);

        settingTextView = (TextView)view.findViewById(R.id.settingTextView);
        logTextView = (TextView)view.findViewById(R.id.logTextView);
        accountTextView = (TextView)view.findViewById(R.id.accountTextView);

        view.findViewById(R.id.logView).setOnClickListener(this);
        view.findViewById(R.id.accountView).setOnClickListener(this);
        view.findViewById(R.id.setting).setOnClickListener(this);
        view.findViewById(R.id.recycleView).setOnClickListener(this);

        // The account row is hidden whichever branch runs.
        if (ApiClient.baseUrl.contains("app.example")) {
            view.findViewById(R.id.accountView).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.accountView).setVisibility(View.GONE);
        }
    }

    private void refreshUserInfo() {
        // Requires loadUser to have set user first, which onResume does.
        nicknameView.setText(user.getName());

        // Falls back to the login name when the phone is null or empty.
        if (user.getPhone() != null && !"".equals(user.getPhone())) {
            aliasView.setText(user.getPhone());
        } else {
            aliasView.setText(user.getLoginName());
        }

        // The photo value goes into the query, so a changed photo gives a new URL and Glide loads
        // it as a new image rather than reusing the old one.
        Glide.with(activity).load(ApiClient.userLogoUrl + SysApplication.getUserInfo().getId() + "?photo=" + SysApplication.getUserInfo().getPhoto()).apply(SysApplication.appIconOptions).into(avatarView);

        // Set again on every refresh, replacing the previous listener.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RxPermissions rxPermissions = new RxPermissions(getActivity());
                // The consumer receives one combined result, which is true only when all three
                // permissions are granted; if any is denied, nothing happens.
                rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                if (granted) {
                                    //同意了所有的权限
                                    photoDialog = new TakePhotoDialog(MeFragment.this);
                                    photoDialog.setCrop(true);
                                    photoDialog.setCompress(true);
                                    photoDialog.show();
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the user on each return, so changes to the stored user info show here.
        loadUser();
    }

    @Override
    public void onClick(View v) {
        // Each id maps to one target screen; any other id is ignored.
        switch (v.getId()) {
            case R.id.tview:
                ActivityLauncher.startSysSettingActivity(activity);
                break;
            case R.id.about:
                ActivityLauncher.startAboutActivity(activity);
                break;
            case R.id.setting:
                ActivityLauncher.startSettingActivity(activity);
                break;
            case R.id.logView:
                ActivityLauncher.startDocLogsActivity(activity);
                break;
            case R.id.accountView:
                ActivityLauncher.startAccountActivity(activity);
                break;
            case R.id.recycleView:
                ActivityLauncher.startRecycleActivity(activity);
                break;
        }
    }

    private void loadUser() {
        user = SysApplication.getUserInfo();
        refreshUserInfo();
    }

    private void uploadAvatar(String path) {
        // The waiting dialog stays up until a response arrives, and both handlers dismiss it.
        WaitingDialogManager.show(getActivity(), "正在提交中");
        NautilusApi.modifyAvatar(new File(path), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    WaitingDialogManager.dismissDialog();
                    SysApplication.getInstance().dismissWaitingDialog();
                    JSONObject data = JSONObject.parseObject(new String(responseBody));
                    // Only code "0" updates the photo; any other code just closes the dialog and
                    // leaves the old avatar in place, with no message.
                    if("0".equals(data.getString("code"))) {
                        String photo = data.getString("data");
                        SysApplication.getUserInfo().setPhoto(photo);
                        // Saved after setPhoto so the saved user info carries the new photo value.
                        SysApplication.saveUserInfo(SysApplication.getUserInfo());
                        Glide.with(activity).load(ApiClient.userLogoUrl + SysApplication.getUserInfo().getId() + "?photo=" + SysApplication.getUserInfo().getPhoto()).apply(SysApplication.appIconOptions).into(avatarView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                WaitingDialogManager.dismissDialog();
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A recreated fragment has lost the dialog of the avatar tap: a new one still takes a
        // gallery pick.
        if (photoDialog == null) {
            photoDialog = new TakePhotoDialog(MeFragment.this);
            photoDialog.setCrop(true);
            photoDialog.setCompress(true);
        }
        // Every result is passed to the dialog, and only a non-empty path from it leads to an
        // upload.
        photoDialog.onActivityResult(requestCode, resultCode, data, new com.ogh.library.photos.OnPhotoResultListener() {
            @Override
            public void onPhotoResult(File file, String path) {
                if (!TextUtils.isEmpty(path)) {
                    //上传服务器
                    uploadAvatar(path);
                }

            }
        });

        // The base class handling runs after the photo result has been passed on.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
