/*
 * Home screen that holds four tab pages in a pager, with an icon-and-text tab built for each
 * position. On creation it closes the other tracked activities and registers a broadcast that
 * switches to the second tab. A VIEW intent jumps straight to that tab, and any other launch asks
 * the server for a newer app version. After storage permission is granted, an update is
 * downloaded, and its progress flows as percentage messages into downloadHandler, which shows a
 * spinner and, at 100, checks the APK signature before starting the package installer. For a
 * logged-in user it also reports the push device id and opens any cached shared document.
 */
package com.gallatia.nautilus;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.gyf.barlibrary.ImmersionBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.fragment.DocFragment;
import com.gallatia.nautilus.fragment.MOBFragment;
import com.gallatia.nautilus.fragment.MeFragment;
import com.gallatia.nautilus.fragment.OutLinkFragment;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.model.VersionInfo;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.CacheDirUtil;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.NoScrollViewPager;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class MainActivity extends BaseActivity {

    private NoScrollViewPager viewPager;
    private SmartTabLayout tabLayout;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * can never fall within the exit window.
     */
    private long lastBackPressTime;
    /**
     * Registered in onCreate and unregistered in onDestroy. Each mainTabIndex broadcast selects
     * page 1, the second tab.
     */
    private BroadcastReceiver tabIndexReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("mainTabIndex")) {
                viewPager.setCurrentItem(1);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ImmersionBar.with(this);

        // The application's tracked activities are cleared before this one is added, so the clear
        // cannot finish this screen.
        SysApplication.getInstance().finishAllActivities();
        SysApplication.getInstance().addActivity(this);

        IntentFilter filter = new IntentFilter("mainTabIndex");
        registerReceiver(tabIndexReceiver, filter);

        viewPager = (NoScrollViewPager) findViewById(R.id.viewpager);
        tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);
        // Tabs are filled by position, and positions 0 to 3 follow the order in which the pages
        // are added below. Any other position would return the inflated tab with its layout's
        // default icon and text.
        tabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext());
                View tab = inflater.inflate(R.layout.a_custom_tab_icon_and_text, container, false);

                ImageView icon = (ImageView) tab.findViewById(R.id.custom_tab_icon);
                TextView text = (TextView) tab.findViewById(R.id.custom_tab_text);
                tab.findViewById(R.id.tab);

                Resources res = tabLayout.getContext().getResources();

                switch (position) {
                    case 0:
                        icon.setImageDrawable(res.getDrawable(R.drawable.icon_home_selector));
                        text.setText("首页");
                        break;
                    case 1:
                        icon.setImageDrawable(res.getDrawable(R.drawable.icon_message_selector));
                        text.setText("消息");
                        break;
                    case 2:
                        icon.setImageDrawable(res.getDrawable(R.drawable.icon_mob_selector));
                        text.setText("外链");
                        break;
                    case 3:
                        icon.setImageDrawable(res.getDrawable(R.drawable.icon_me_selector));
                        text.setText("我的");
                        break;
                }

                return tab;
            }
        });

        // The page order fixes the tab indices: 0 is DocFragment opened on docId "0" with upload
        // allowed, and 1 is MOBFragment. Both the broadcast receiver and the VIEW intent rely on
        // index 1.
        FragmentPagerItems pages = new FragmentPagerItems(this);
        Bundle args = new Bundle();
        args.putString("docId", "0");
        args.putString("title", "文档中心");
        args.putBoolean("isUpload", true);
        pages.add(FragmentPagerItem.of("首页", DocFragment.class, args));
        pages.add(FragmentPagerItem.of("消息", MOBFragment.class));
        pages.add(FragmentPagerItem.of("外链", OutLinkFragment.class));
        pages.add(FragmentPagerItem.of("我的", MeFragment.class));
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(adapter);

        tabLayout.setViewPager(viewPager);
        // With four pages, a limit of 3 keeps every non-visible page alive, so switching tabs
        // never rebuilds a fragment.
        viewPager.setOffscreenPageLimit(3);

        // A launch with ACTION_VIEW skips the update check entirely.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            viewPager.setCurrentItem(1);
        } else {
            NautilusApi.checkAppUpdate(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Exceptions are dropped, and the failure callback is empty, so a bad or
                    // failed version request leaves the screen unchanged.
                    try {
                        String res = new String(bytes);
                        checkUpdate(res);
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                }
            });
        }
        // Without cached user info the login screen opens in place of this one, whose pages need
        // the user; the push device id is reported for a logged-in user only.
        if (SysApplication.getUserInfo() == null) {
            ActivityLauncher.startLoginActivity(this);
            finish();
        } else {
            reportDeviceId();
            loadShareConfig();
        }
    }

    /**
     * The server's response is only printed, and failures are ignored.
     */
    private void reportDeviceId() {
        NautilusApi.updateDeviceId(PushServiceFactory.getCloudPushService().getDeviceId(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String res = new String(bytes);
                System.out.println(res);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    /**
     * Created lazily by downloadHandler on the first download message. It is dismissed on
     * completion or on a download error.
     */
    private ProgressDialog progressDialog;
    /**
     * Parses the server JSON into VersionInfo and compares its code with the installed
     * versionCode. Only a strictly greater code prompts: server 12 against installed 11 shows the
     * dialog, but 11 against 11 does not. A null parse result, a bad payload or a missing package
     * info ends in the catch and only prints the trace.
     */
    private void checkUpdate(String data) {
        try {
            final VersionInfo versionInfo = JSONObject.parseObject(data, VersionInfo.class);
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (versionInfo.getVersionCode() > versionCode) {
                final MessageDialog dialog = new MessageDialog(this);
                dialog.configure("发现新版本", versionInfo.getUpdateMessage(), "立即更新", new MessageDialog.MessageListener() {
                    @Override
                    public void onSubmit() {
                        // RxPermissions asks for both storage permissions together before anything
                        // is downloaded.
                        new RxPermissions(MainActivity.this)
                                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE) //权限数组
                                .subscribe(new Consumer() {
                                    @Override
                                    public void accept(Object o) throws Exception {
                                        // The single emitted Boolean is true only when all
                                        // requested permissions were granted. A false value starts
                                        // no download.
                                        onPermissionResult((Boolean)o);
                                    }

                                    public void onPermissionResult(Boolean aBoolean) throws Exception {
                                        if (aBoolean) {
                                            // Saves the file as nautilus.apk in the cache
                                            // directory, the same path downloadHandler later
                                            // reads. Progress and completion go through
                                            // downloadHandler, whose main looper lets it touch the
                                            // dialog.
                                            PRDownloader.download(versionInfo.getUrl(), CacheDirUtil.getCacheDirPath(), "nautilus.apk").build().setOnProgressListener(new OnProgressListener() {
                                                @Override
                                                public void onProgress(Progress progress) {
                                                    // Sends the percentage as the message code, e.g. 512
                                                    // of 2048 bytes gives 25; capped at 99, so only the
                                                    // finished file below sends 100.
                                                    downloadHandler.sendEmptyMessage(Math.min(99, (int) (((float) progress.currentBytes / progress.totalBytes) * 100)));
                                                }
                                            }).start(new OnDownloadListener() {
                                                @Override
                                                public void onDownloadComplete() {
                                                    downloadHandler.sendEmptyMessage(100);
                                                }

                                                @Override
                                                public void onError(com.downloader.Error error) {
                                                    // The dialog does not exist yet if the download
                                                    // fails before the first progress message.
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    SysApplication.showLongToastText("网络请求异常");
                                                }
                                            });
                                        }
                                    }
                                });
                        // Runs as soon as the permission request starts, so the update prompt
                        // closes before the user answers the permission dialog.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bound to the main looper so the download callbacks can update the UI. msg.what carries the
     * percentage, and 100 means the file is complete.
     */
    Handler downloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // The first message creates the dialog. It is shown only while the activity is not
            // finishing, but later messages still update its text.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle("下载新版本");
                progressDialog.setCancelable(false);
                if (!isFinishing() && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
            progressDialog.setMessage("正在下载(" + msg.what + "%)");
            // At 100 the dialog closes and the file is verified before any install intent is
            // started. A failed check deletes the file and shows a toast instead.
            if (msg.what == 100) {
                progressDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                File file = new File(CacheDirUtil.getCacheDirPath(), "nautilus.apk");
                if (!isSignedLikeThisApp(file)) {
                    file.delete();
                    SysApplication.showLongToastText("安装包校验失败");
                    return;
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//对目标应用临时授权该Uri所代表的文件
                    uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileProvider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                startActivity(intent);
            }
        }
    };

    /**
     * Accepts the APK only if it parses, declares this app's package name and carries exactly the
     * same set of signing certificates as the installed app. The certificates are compared as
     * sets, so their order does not matter. Any missing data or exception gives false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reopens a document the application cached as type, id and name. Type "1" opens its file list
     * with out-link, delete and upload all allowed. Any other non-empty type first asks the server
     * for those three rights, and a null or empty type does nothing.
     */
    private void loadShareConfig() {
        final String docType = SysApplication.getDocTypeCache();
        final String docId = SysApplication.getDocIdCache();
        final String docName = SysApplication.getDocNameCache();

        if (docType != null && !"".equals(docType)) {
            if ("1".equals(docType)) {
               ActivityLauncher.startDocFileListActivity(MainActivity.this, docName, docId, true, true, true, docType);
            } else {
                // docId must be a numeric string, since parseInt runs before the request, outside
                // the handler's try.
                NautilusApi.getDocAuth(Integer.parseInt(docId), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            SysApplication.getInstance().dismissWaitingDialog();
                            String res = new String(bytes);
                            // Each right is parsed from the string form of a data value, so only a
                            // case-insensitive "true" grants it. A missing key throws inside the
                            // try, and a response that is not successful opens nothing.
                            ApiResponse ret = JSONObject.parseObject(res, ApiResponse.class);
                            if (ret.isSuccess()) {
                                ActivityLauncher.startDocFileListActivity(MainActivity.this, docName, docId,
                                        Boolean.parseBoolean(ret.getData().get("isOutLink").toString()),
                                        Boolean.parseBoolean(ret.getData().get("isDelete").toString()),
                                        Boolean.parseBoolean(ret.getData().get("isUpload").toString()), docType);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        SysApplication.showLongToastText("获取权限失败");
                    }
                });
            }
        }

    }

    /**
     * Stores the new intent so later getIntent calls see it. The tab selection in onCreate is not
     * repeated.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Two presses less than 2000 ms apart end the whole process with System.exit. With presses at
     * t and t+1500 the app exits. With presses at t and t+2500 the second press only shows the
     * toast again and restarts the window.
     */
    @Override
    public void onBackPressed() {
        long time = System.currentTimeMillis();
        if (time - lastBackPressTime < 2000) {
            System.exit(1);
        } else {
            lastBackPressTime = System.currentTimeMillis();
            SysApplication.showLongToastText("再按一次退出");
        }
    }

    /**
     * Matches the registration in onCreate. It also holds when onCreate finishes early for a
     * logged-out user, because the receiver is registered before that check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(tabIndexReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Request code 1 returns picked files under extra_result_selection. A non-empty list is
     * rebroadcast as uploadFileAction so that receivers of that action get it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            ArrayList filePathList = data.getParcelableArrayListExtra("extra_result_selection");
            if (filePathList.size() > 0) {
                Intent intent = new Intent("uploadFileAction");
                intent.putExtra("extra_result_selection", filePathList);
                sendBroadcast(intent);
            }
        }
    }
}
