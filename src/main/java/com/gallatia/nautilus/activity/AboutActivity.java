/*
 * Shows the installed version and opens fixed web pages, and runs an in-app update from the
 * checkUpdate button. The flow is onClick, then the version request, then handleVersionInfo, which
 * compares version codes and offers a dialog. Accepting the dialog asks for storage permissions
 * and downloads the APK with PRDownloader. Progress and completion reach downloadHandler as
 * message codes, 0 to 99 while downloading and 100 when done. On 100 the handler checks the file's
 * package name and signatures against this app before handing it to the installer. The handler and
 * the download error callback share progressDialog.
 */
package com.gallatia.nautilus.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.model.VersionInfo;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.ActivityUtil;
import com.gallatia.nautilus.util.CacheDirUtil;
import com.gallatia.nautilus.util.NautilusApi;

import cz.msebera.android.httpclient.Header;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Arrays;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created lazily by downloadHandler on a download's first message. It is set back to null on
     * completion or on a download error, so a retry builds a fresh dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ActivityUtil.init(this);
        initTitleBar("关于我们");

        findViewById(R.id.aboutmob).setOnClickListener(this);
        findViewById(R.id.contactus).setOnClickListener(this);
        findViewById(R.id.checkUpdate).setOnClickListener(this);

        TextView versionTv = (TextView) findViewById(R.id.version);

        // The version name gets a "v" prefix, so "1.4.2" shows as "v1.4.2". If the lookup throws,
        // the view keeps whatever text the layout gave it.
        try {
            versionTv.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {

        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aboutmob:
                ActivityLauncher.startWebViewActivity(this, "http://www.vendor.example/aboutus.htm");
                break;
            case R.id.contactus:
                ActivityLauncher.startWebViewActivity(this, "http://www.vendor.example/contractus.htm");
                break;
            case R.id.checkUpdate: {
                // The body is decoded with the platform default charset. Parse and lookup errors
                // are caught inside handleVersionInfo itself.
                NautilusApi.checkAppUpdate(new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String respStr = new String(responseBody);
                            handleVersionInfo(respStr);

                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
                break;
            }
        }
    }


    /**
     * The null checks let this run on layouts that lack the title or back view. The back view
     * simply finishes the activity.
     */
    private void initTitleBar(String title) {
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);//标题文字
        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);//返回按键

        if (mTvTitle != null)
            mTvTitle.setText(title);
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


    /**
     * Its public void (View) signature is the form an android:onClick layout attribute binds to.
     */
    public void yinsi(View v){
        ActivityLauncher.startWebViewActivity(this, "http://www.vendor.example/privacy.htm");

    }

    public void xieyi(View v){
        ActivityLauncher.startWebViewActivity(this, "http://www.vendor.example/services.htm");

    }



    /**
     * Bound to the main looper because it touches the dialog and starts an activity. msg.what
     * carries the download percent. The dialog is created on a download's first message and reused
     * for later ones; 100 closes and drops it.
     */
    Handler downloadHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void dispatchMessage(Message msg) {
            // Only the first message of a download builds and shows the dialog. Later messages
            // reuse it until a 100 or an error clears it.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(AboutActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle("下载新版本");
                progressDialog.setCancelable(false);
                // Showing a dialog for a finishing activity can fail with a window token error, so
                // the dialog is shown only while the activity is alive.
                if(!isFinishing() && !progressDialog.isShowing())
                    progressDialog.show();
            }
            // This runs for 100 as well, just before the dialog is dismissed.
            progressDialog.setMessage("正在下载(" + msg.what + "%)");
            if(msg.what == 100) {
                progressDialog.dismiss();
                progressDialog = null;
                // This must be the same directory and file name that handleVersionInfo passes to
                // PRDownloader.download.
                File file = new File(CacheDirUtil.getDownloadDir(), "nautilus.apk");
                // A file that fails the package and signature check is deleted and no installer is
                // started.
                if (!isSignedLikeThisApp(file)) {
                    file.delete();
                    SysApplication.showLongToastText("安装包校验失败");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Needed because the installer is started as its own task from a handler message
                // rather than from a user action in this task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uriForFile = null;
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件
                    uriForFile = FileProvider.getUriForFile(AboutActivity.this, getPackageName() + ".fileProvider", file);
                    //参数一：上下文，参数二： Provider主机地址 和配置文件中保持一致   参数三：共享的文件
                } else {
                    uriForFile = Uri.fromFile(file);
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
                startActivity(intent);
            }
        }
    };

    /**
     * Reads package info with GET_SIGNATURES from both the APK file and the installed app. It
     * returns true only when the archive's package name equals this app's and the two signature
     * arrays are equal element by element. Missing archive info, no signatures, or any exception
     * all give false. For example, an APK declaring another package name fails even if its
     * signatures match.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses the body into VersionInfo with fastjson and compares getVersionCode with the
     * installed versionCode. Only a strictly greater server code offers the update: server 13
     * against installed 12 shows the dialog, while 12 against 12 shows the up-to-date toast.
     * Malformed JSON or a null field lands in the catch, which only prints the stack trace, so
     * nothing is shown.
     */
    private void handleVersionInfo(String respStr) {
        try {
            final VersionInfo versionInfo = JSONObject.parseObject(respStr, VersionInfo.class);
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if(versionInfo.getVersionCode() > versionCode) {
                final MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.configure("发现新版本",
                        versionInfo.getUpdateMessage(),
                        "立即更新",
                        new MessageDialog.MessageListener() {
                            @Override
                            public void onSubmit() {
                                // RxPermissions emits one combined Boolean here, which is true
                                // only if every requested permission is granted. On false nothing
                                // is downloaded and no message is shown.
                                new RxPermissions(AboutActivity.this)
                                        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                                        .subscribe(new Consumer<Boolean>() {
                                            @Override
                                            public void accept(Boolean aBoolean) throws Exception {
                                                if(aBoolean) {
                                                    PRDownloader.download(versionInfo.getUrl(),
                                                            CacheDirUtil.getDownloadDir(),
                                                            "nautilus.apk")
                                                            .build()
                                                            .setOnProgressListener(new OnProgressListener() {
                                                                @Override
                                                                public void onProgress(Progress progress) {
                                                                    // Percent = currentBytes / totalBytes * 100,
                                                                    // truncated, so 512 of 1024 bytes gives 50. Float
                                                                    // division keeps it from staying 0 mid-download. It
                                                                    // is capped at 99, so only the finished file sends
                                                                    // 100, whatever totalBytes says.
                                                                    AboutActivity.this.downloadHandler.sendEmptyMessage(Math.min(99, (int)( (float)progress.currentBytes / (float)progress.totalBytes * 100f)));
                                                                }
                                                            })
                                                            .start(new OnDownloadListener() {
                                                                @Override
                                                                public void onDownloadComplete() {
                                                                    // Completion is the only place that sends 100, which
                                                                    // is the code that triggers verification and
                                                                    // install.
                                                                    AboutActivity.this.downloadHandler.sendEmptyMessage(100);
                                                                }

                                                                @Override
                                                                public void onError(Error error) {
                                                                    // The error path closes the dialog directly instead
                                                                    // of going through downloadHandler, and clears it so
                                                                    // a retry creates a new one.
                                                                    if (progressDialog != null) {
                                                                        progressDialog.dismiss();
                                                                        progressDialog = null;
                                                                    }
                                                                    SysApplication.showLongToastText("网络请求异常");
                                                                }
                                                            });
                                                }
                                            }
                                        });
                                // The dialog closes right after the permission request is
                                // subscribed, so the prompt and the download go on without it.
                                messageDialog.dismiss();
                            }
                        });
                messageDialog.show();
            } else {
                SysApplication.showLongToastText("当前已是最新版本！");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
