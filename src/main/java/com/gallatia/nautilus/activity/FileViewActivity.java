/*
 * Shows one file inside a TbsReaderView, overlaid with a watermark from
 * NautilusApi.getFileWaterMark, in a window flagged secure. onCreate reads filePath, fileName and
 * fileId from the intent. When sdk.getFileStatus on the joined path is not 1, it calls
 * sdk.decryptFileEx to write a same-named copy into CacheDirUtil's temp directory, and on a 0
 * return it switches filePath there and sets tempFile. onStart builds a reader for
 * filePath/fileName and onStop stops it and clears the container. onDestroy deletes the temp copy
 * when tempFile is set and calls QbSdk.closeFileReader.
 */
package com.gallatia.nautilus.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.itensoft.core4android.sdk;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsReaderView;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.util.CacheDirUtil;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.RotateTextView;

import java.io.File;

public class FileViewActivity extends AppCompatActivity {


    private static final int REQUEST_CODE = 1000;
    private FrameLayout container;
    private TbsReaderView readerView;
    private String filePath;
    private String fileName;
    private String fileId;
    private RotateTextView watermarkView;

    /**
     * Set only after the temp copy was written with a 0 return. onDestroy deletes
     * filePath/fileName only in that case, so a file at the intent's own path is never deleted
     * here.
     */
    private boolean tempFile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_view);
        filePath = getIntent().getStringExtra("filePath");
        fileName = getIntent().getStringExtra("fileName");
        fileId = getIntent().getStringExtra("fileId");
        container = (FrameLayout) findViewById(R.id.fl);
        watermarkView = (RotateTextView) findViewById(R.id.watermark);

        // With filePath "/a" and fileName "b.pdf" this gives "/a/b.pdf". After a successful copy
        // filePath becomes the temp directory, so every later join yields "<temp>/b.pdf".
        String ddlipath = filePath + "/" + fileName;
        int status = sdk.getFileStatus(ddlipath);
        if(status!=1){
            // unpack
            String zipTemp = CacheDirUtil.getTempDir();
            int ret = sdk.decryptFileEx(filePath + "/" + fileName, zipTemp + "/" + fileName);
            if (ret == 0) {
                tempFile = true;
                filePath = zipTemp;
            }
        }
        // FLAG_SECURE makes the system treat the window content as secure, keeping it out of
        // screenshots and non-secure displays.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        loadWatermark();
    }

    public void onClick(View view){
    }

    public void loadWatermark(){
        NautilusApi.getFileWaterMark(fileId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // A parse error, a missing code (unboxing a null Integer throws), or a bad
                    // number or colour string all fall into the catch. The watermark then keeps
                    // whatever was already applied, or the layout's defaults.
                    JSONObject jsonObject = JSONObject.parseObject(new String(responseBody));
                    int code = jsonObject.getInteger("code");
                    if (code == 0) {
                        JSONObject water = jsonObject.getJSONObject("data");
                        String content = water.getString("content");
                        String rotation = water.getString("rotation");
                        String color = water.getString("color");
                        String alpha = water.getString("alpha");

                        if (content != null) {
                            // Each <br/> becomes two tab-newline pairs, so "a<br/>b" becomes
                            // "a\t\n\t\nb".
                            String value = content.replaceAll("<br/>","\t\n\t\n");
                            watermarkView.setText(value);
                        }
                        if (rotation != null) {
                            watermarkView.setDegrees(Integer.parseInt(rotation));
                        }
                        if (color != null) {
                            watermarkView.setTextColor(Color.parseColor(color));
                        }
                        if (alpha != null) {
                            // alpha is read as a percentage: "30" becomes 0.3f.
                            watermarkView.setAlpha(Float.parseFloat(alpha) / 100);
                        }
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

    private void openFile(String path) {

        // A new reader is built on every onStart because onStop removes the previous one from the
        // container. Its callback ignores all actions.
        readerView = new TbsReaderView(this, new TbsReaderView.ReaderCallback() {

            @Override
            public void onCallBackAction(Integer integer, Object o, Object o2) {

            }
        });
        readerView.setLongClickable(false);
        readerView.setClickable(false);
        readerView.setActivated(false);
        // 通过bundle把文件传给读取器
        Bundle bundle = new Bundle();
        bundle.putString("filePath", path);
        // 加载插件保存的路径
        bundle.putString("tempPath", Environment.getExternalStorageDirectory().getPath());
        String fileExt = SysApplication.getFileExtension(path);
        // 加载文件前的初始化工作，加载支持不同格式的插件
        boolean canOpen = readerView.preOpen(fileExt, false);
        // When preOpen returns false, openFile is skipped but the reader is still added to the
        // container, so the screen shows an empty reader.
        if (canOpen) {
            readerView.openFile(bundle);
        }
        container.addView(readerView);
        container.setLongClickable(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (readerView != null) {
            readerView.onStop();
        }
        // Removing all views drops the reader, so the next onStart adds a fresh one instead of
        // stacking a second on top.
        container.removeAllViews();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        openFile(filePath + "/" + fileName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (readerView != null) {
                readerView.onStop();
            }
            // The joined path is the temp copy only because filePath was switched in onCreate when
            // tempFile was set.
            if (tempFile){
                File file = new File(filePath + "/" + fileName);
                file.delete();
            }
            //关闭文件查看
            QbSdk.closeFileReader(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
