/*
 * Lets the user pick one file from a chosen source and returns it to the activity that started
 * this one. onCreate sends every source button to onClick and hides the buttons whose package name
 * DeviceInfoUtil.isPackageInstalled does not find. onClick first requests the two storage
 * permissions through RxPermissions. On a grant it launches FilePicker with a fixed type list,
 * one-file limit and request code, or launches PickerActivity for the photo button.
 * onActivityResult takes the answer from either picker, turns PickerActivity's Media list into
 * EssFile objects when needed, and hands the list back under the "extra_result_selection" key
 * before finishing.
 */
package com.gallatia.nautilus.activity;

import android.Manifest;
import android.app.Activity;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dmcbig.mediapicker.PickerActivity;
import com.dmcbig.mediapicker.PickerConfig;
import com.dmcbig.mediapicker.entity.Media;
import com.ess.filepicker.FilePicker;
import com.ess.filepicker.model.EssFile;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.util.DeviceInfoUtil;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements View.OnClickListener so a single onClick can route every source button registered in
 * onCreate, switching on the view id.
 */
public class FileDicActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for every launch through the FilePicker chain. The photo branch uses 998 instead.
     * onActivityResult tells the two apart only by these values, so they must stay distinct.
     */
    public final static int FILE_PICKER_REQUEST_CODE = 999;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filedic);

        // All twelve ids route to this activity's onClick. R.id.mTvBack gets its own listener
        // again further down, and that call replaces this one because a view holds only one click
        // listener.
        findViewById(R.id.all).setOnClickListener(this);
        findViewById(R.id.option).setOnClickListener(this);
        findViewById(R.id.weixn).setOnClickListener(this);
        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.tim).setOnClickListener(this);
        findViewById(R.id.dingding).setOnClickListener(this);
        findViewById(R.id.mTvBack).setOnClickListener(this);
        findViewById(R.id.sysbrowser).setOnClickListener(this);
        findViewById(R.id.qqbrowser).setOnClickListener(this);
        findViewById(R.id.ucbrowser).setOnClickListener(this);
        findViewById(R.id.photo).setOnClickListener(this);
        findViewById(R.id.video).setOnClickListener(this);
        // A button whose package name is not installed is set to GONE, so it takes no space in the
        // layout. The all, option, photo and video buttons are never hidden here.
        if(!DeviceInfoUtil.isPackageInstalled(this,"com.tencent.mm")){
            findViewById(R.id.weixn).setVisibility(View.GONE);
        }
        if(!DeviceInfoUtil.isPackageInstalled(this,"com.tencent.mobileqq")){
            findViewById(R.id.qq).setVisibility(View.GONE);
        }
        if(!DeviceInfoUtil.isPackageInstalled(this,"com.tencent.tim")){
            findViewById(R.id.tim).setVisibility(View.GONE);
        }
        if(!DeviceInfoUtil.isPackageInstalled(this,"com.alibaba.android.rimet")){
            findViewById(R.id.dingding).setVisibility(View.GONE);
        }
        if(!DeviceInfoUtil.isPackageInstalled(this,"com.android.browser")){
            findViewById(R.id.sysbrowser).setVisibility(View.GONE);
        }
        if(!DeviceInfoUtil.isPackageInstalled(this,"com.tencent.mtt")){
            findViewById(R.id.qqbrowser).setVisibility(View.GONE);
        }
        if(!DeviceInfoUtil.isPackageInstalled(this,"com.UCMobile")){
            findViewById(R.id.ucbrowser).setVisibility(View.GONE);
        }

        // The title bar views are looked up by id and null-checked before use, so a layout that
        // lacks them still loads without a NullPointerException.
        TextView mTvTitle= (TextView) findViewById(R.id.mTvTitle);
        TextView mTvBack= (TextView)findViewById(R.id.mTvBack);
        TextView mTvRight= (TextView) findViewById(R.id.mTvRight);
        if (mTvTitle!=null){
            mTvTitle.setText("选择文件方式");
        }
        if (mTvBack!=null){
            mTvBack.setVisibility(View.VISIBLE);
            // This listener replaces the one set earlier with this. Both paths call finish()
            // without setResult, so the caller receives RESULT_CANCELED, the activity default.
            mTvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Every source except mTvBack follows one shape. It passes the two storage permission
        // names to RxPermissions, subscribes, and starts the next screen only when the emitted value
        // is true. A false value does nothing, so the user stays here.
        switch (v.getId()) {
            case R.id.all:
                // The all source is the only chooseForBrowser branch that is not pointed at a
                // folder under external storage. setMaxCount(1) limits the pick to a single file,
                // and the fourteen extensions listed are what the picker is told to show.
                new com.tbruyelle.rxpermissions2.RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                // The Consumer is raw, so RxPermissions' emitted value arrives as
                                // Object. The cast depends on request() emitting a Boolean for the
                                // combined result of both permissions.
                                onPermissionResult((Boolean) o);
                            }

                            // onPermissionResult belongs to the anonymous Consumer, not to the
                            // activity. This is why the picker builder needs FileDicActivity.this
                            // rather than this for its context and resources.
                            public void onPermissionResult(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    //按照文件类型过滤
                                    FilePicker
                                            .from(FileDicActivity.this).chooseForBrowser().setMaxCount(1).setFileTypes("doc", "xls", "ppt", "pdf", "txt", "jpg", "docx", "xlsx", "pptx", "bmp", "png", "gif", "mp4", "avi").requestCode(FILE_PICKER_REQUEST_CODE).setTargetPath("").setTitle(FileDicActivity.this.getResources().getString(R.string.file_dic_all)).start();
                                }
                            }
                        });

                break;
            case R.id.dingding:
                // Same chain as the all branch, but setTargetPath is given external storage's
                // absolute File joined with a fixed subfolder. For example, a root of
                // /storage/emulated/0 joined with "/X/" yields "/storage/emulated/0/X/", trailing
                // slash included. Each branch also passes its own string resource as the title.
                new com.tbruyelle.rxpermissions2.RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onPermissionResult((Boolean) o);
                            }

                            public void onPermissionResult(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    //按照文件类型过滤
                                    FilePicker
                                            .from(FileDicActivity.this).chooseForBrowser().setMaxCount(1).setFileTypes("doc", "xls", "ppt", "pdf", "txt", "jpg", "docx", "xlsx", "pptx", "bmp", "png", "gif", "mp4", "avi").setTargetPath(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/DingTalk/").requestCode(FILE_PICKER_REQUEST_CODE).setTitle(FileDicActivity.this.getResources().getString(R.string.file_dic_dingding)).start();
                                }
                            }
                        });

                break;
            case R.id.mTvBack:
                finish();
                break;
            case R.id.option:
                // Unlike the other FilePicker branches, this one sets no target path, so the
                // picker's own starting location applies.
                new com.tbruyelle.rxpermissions2.RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onPermissionResult((Boolean) o);
                            }

                            public void onPermissionResult(Boolean aBoolean) throws Exception {
                                // This branch calls chooseForMimeType() where the others call chooseForBrowser(), and it passes
                                // neither a folder nor a title string.
                                if (aBoolean) {
                                    //按照文件类型过滤
                                    FilePicker
                                            .from(FileDicActivity.this).chooseForMimeType().setMaxCount(1).setFileTypes("doc", "xls", "ppt", "pdf", "txt", "jpg", "docx", "xlsx", "pptx", "bmp", "png", "gif", "mp4", "avi").requestCode(FILE_PICKER_REQUEST_CODE).start();
                                }
                            }
                        });

                break;
            case R.id.photo:
                // Launches PickerActivity with request code 998 and no extras on the intent. Its
                // answer is handled by the else-if branch of onActivityResult, not the
                // FILE_PICKER_REQUEST_CODE branch.
                new com.tbruyelle.rxpermissions2.RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onPermissionResult((Boolean) o);
                            }

                            public void onPermissionResult(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    Intent intent = new Intent(FileDicActivity.this, PickerActivity.class);
                                    FileDicActivity.this.startActivityForResult(intent, 998);
                                }
                            }
                        });
                break;
            case R.id.video:
                new com.tbruyelle.rxpermissions2.RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onPermissionResult((Boolean) o);
                            }

                            public void onPermissionResult(Boolean aBoolean) throws Exception {
                                aBoolean.booleanValue();
                            }
                        });
                break;
            case R.id.qq:
                // The qq, tim, qqbrowser and weixn branches differ from dingding only in the
                // subfolder and the title resource. None of them checks whether the folder exists
                // before start(); only the sysbrowser branch does.
                new com.tbruyelle.rxpermissions2.RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onPermissionResult((Boolean) o);
                            }

                            public void onPermissionResult(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    //按照文件类型过滤
                                    FilePicker
                                            .from(FileDicActivity.this).chooseForBrowser().setMaxCount(1).setFileTypes("doc", "xls", "ppt", "pdf", "txt", "jpg", "docx", "xlsx", "pptx", "bmp", "png", "gif", "mp4", "avi").setTargetPath(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/tencent/QQfile_recv/").requestCode(FILE_PICKER_REQUEST_CODE).setTitle(FileDicActivity.this.getResources().getString(R.string.file_dic_qq)).start();
                                }
                            }
                        });
                break;
            case R.id.tim:
                new com.tbruyelle.rxpermissions2.RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onPermissionResult((Boolean) o);
                            }

                            public void onPermissionResult(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    //按照文件类型过滤
                                    FilePicker
                                            .from(FileDicActivity.this).chooseForBrowser().setMaxCount(1).setFileTypes("doc", "xls", "ppt", "pdf", "txt", "jpg", "docx", "xlsx", "pptx", "bmp", "png", "gif", "mp4", "avi").setTargetPath(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/tencent/TIMfile_recv/").requestCode(FILE_PICKER_REQUEST_CODE).setTitle(FileDicActivity.this.getResources().getString(R.string.file_dic_tim)).start();
                                }
                            }
                        });

                break;
            case R.id.qqbrowser:
                new com.tbruyelle.rxpermissions2.RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onPermissionResult((Boolean) o);
                            }

                            public void onPermissionResult(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    //按照文件类型过滤
                                    FilePicker
                                            .from(FileDicActivity.this).chooseForBrowser().setMaxCount(1).setFileTypes("doc", "xls", "ppt", "pdf", "txt", "jpg", "docx", "xlsx", "pptx", "bmp", "png", "gif", "mp4", "avi").setTargetPath(Environment.getExternalStorageDirectory().getAbsoluteFile()
                                                    + "/QQBrowser/"
                                    ).requestCode(FILE_PICKER_REQUEST_CODE).setTitle(FileDicActivity.this.getResources().getString(R.string.file_dic_qqbrowser)).start();
                                }
                            }
                        });

                break;
            case R.id.sysbrowser:
                new com.tbruyelle.rxpermissions2.RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onPermissionResult((Boolean) o);
                            }

                            public void onPermissionResult(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    // The first download folder is preferred. If it is missing,
                                    // the path falls back to a second folder. Either way, the
                                    // chosen path string ends in a slash.
                                    String path = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Download/browser/";
                                    if (!new File(path).exists()) {
                                        path = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Downloads/";
                                    }
                                    // This check runs on whichever path survived the first check.
                                    // When both folders are missing, the fallback folder is
                                    // created with any missing parents, so FilePicker normally
                                    // starts in an existing folder. If mkdirs fails, the path is
                                    // still passed on unchanged.
                                    if (!new File(path).exists()) {
                                        new File(path).mkdirs();
                                    }
                                    // Copies the chosen path once both existence checks are done,
                                    // so setTargetPath receives the final choice.
                                    final String finalPath = path;
                                    //按照文件类型过滤
                                    FilePicker
                                            .from(FileDicActivity.this).chooseForBrowser().setMaxCount(1).setFileTypes("doc", "xls", "ppt", "pdf", "txt", "jpg", "docx", "xlsx", "pptx", "bmp", "png", "gif", "mp4", "avi").setTargetPath(finalPath).requestCode(FILE_PICKER_REQUEST_CODE).setTitle(FileDicActivity.this.getResources().getString(R.string.file_dic_sysbrowser)).start();
                                }
                            }
                        });

                break;
            case R.id.ucbrowser:
                new com.tbruyelle.rxpermissions2.RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onPermissionResult((Boolean) o);
                            }

                            public void onPermissionResult(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    //按照文件类型过滤
                                    FilePicker
                                            .from(FileDicActivity.this).chooseForBrowser().setMaxCount(1).setFileTypes("doc", "xls", "ppt", "pdf", "txt", "jpg", "docx", "xlsx", "pptx", "bmp", "png", "gif")
                                            .setTargetPath(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/UCDownloads/")
                                            .requestCode(FILE_PICKER_REQUEST_CODE).setTitle(FileDicActivity.this.getResources().getString(R.string.file_dic_ucbrowser)).start();
                                }
                            }
                        });

                break;
            case R.id.weixn:
                new com.tbruyelle.rxpermissions2.RxPermissions(this)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onPermissionResult((Boolean) o);
                            }

                            public void onPermissionResult(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    //按照文件类型过滤
                                    FilePicker
                                            .from(FileDicActivity.this).chooseForBrowser().setMaxCount(1).setFileTypes("doc", "xls", "ppt", "pdf", "txt", "jpg", "docx", "xlsx", "pptx", "bmp", "png", "gif", "mp4", "avi").setTargetPath(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/tencent/MicroMsg/Download/").requestCode(FILE_PICKER_REQUEST_CODE).setTitle(FileDicActivity.this.getResources().getString(R.string.file_dic_weixin)).start();
                                }
                            }
                        });

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reaches the FilePicker branch. The photo result is tested in the else-if,
        // which runs only when resultCode is not RESULT_OK and equals PickerConfig.RESULT_CODE
        // with request code 998.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FILE_PICKER_REQUEST_CODE) {
                ArrayList<EssFile> mFiles = data.getParcelableArrayListExtra("extra_result_selection");
                // An empty selection calls no setResult but still finishes, so the caller sees
                // RESULT_CANCELED rather than an empty list.
                if (mFiles.size() > 0) {
                    Intent intent = new Intent();
                    // The list is forwarded under the same key it arrived with. The caller reads
                    // one extra name whichever picker produced the files.
                    intent.putExtra("extra_result_selection", mFiles);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }

        } else if (resultCode == PickerConfig.RESULT_CODE && requestCode == 998) {

            // Each selected Media's path is wrapped in a File and then an EssFile, so the caller
            // gets the same element type as from FilePicker. Two selected items become two EssFile
            // entries in the same order. A null or empty list still returns RESULT_OK with an
            // empty list, unlike the first branch.
            ArrayList<EssFile> mFiles = new ArrayList<EssFile>();
            ArrayList<Media> selectResult = data.getParcelableArrayListExtra(PickerConfig.EXTRA_RESULT);
            if (selectResult != null && selectResult.size() > 0) {
                for (int i = 0; i < selectResult.size(); i++) {
                    Media media = selectResult.get(i);
                    mFiles.add(new EssFile(new File(media.path)));
                }
            }
            Intent intent = new Intent();
            intent.putExtra("extra_result_selection", mFiles);
            setResult(Activity.RESULT_OK, intent);
            finish();


        }
    }

    private String getPathFromUri(Uri uri) {
        String path = "";
        if (uri == null) {
            return null;
        }

        CursorLoader loader = new CursorLoader(this);
        loader.setUri(uri);
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        loader.setProjection(projection);

        Cursor cursor = null;
        try {
            cursor = loader.loadInBackground();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
            return path;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }
}
