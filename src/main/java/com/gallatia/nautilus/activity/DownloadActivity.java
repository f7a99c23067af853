/*
 * Downloads a video shared through a link, shows its progress and asks the server for playback
 * rights once the file is complete. onCreate loads or creates the stored DownloadInfo and attaches
 * a ProgressHandler through DownloadManager. It then shows saved progress, or starts the download
 * when no total is known. ProgressHandler adds incoming chunks to the task and calls
 * requestPlayback at 100 percent, and requestPlayback may go round through a password dialog. A
 * "videoIsOpen" broadcast closes the screen.
 */
package com.gallatia.nautilus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.BaseActivity;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.dialog.InputPasswordDialog;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.model.DownloadInfo;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.DatabaseHelper;
import com.gallatia.nautilus.util.DownloadManager;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.ProgressCircle;
import com.gallatia.nautilus.view.WaitingDialogManager;

import java.io.File;

public class DownloadActivity extends BaseActivity {
    private ProgressCircle progressCircle;
    private TextView pauseButton;
    private TextView fileNameView;
    /**
     * All read from the intent: serverUrl is used for downloading and for authorization, guid for
     * authorization, and fileId and fileName identify the stored task.
     */
    private String fileId,fileName,guid,serverUrl;
    /**
     * Shared with ProgressHandler, which updates its total and count as messages arrive.
     */
    private DownloadInfo task;
    private BroadcastReceiver videoOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("videoIsOpen")) {
                finish();
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        SysApplication.getInstance().addActivity(this);

        serverUrl=getIntent().getStringExtra("serverUrl");
        fileId=getIntent().getStringExtra("fileId");
        fileName=getIntent().getStringExtra("fileName");
        guid=getIntent().getStringExtra("guid");
        progressCircle=(ProgressCircle) findViewById(R.id.progressCircle);
        pauseButton=(TextView)findViewById(R.id.pauseBtn);
        fileNameView=(TextView)findViewById(R.id.fileNameTv);
        fileNameView.setText (fileName);
        setTitleBar("视频下载");

        // The total and count of the returned task decide the branch below; a total of 0 means no
        // size has been recorded yet.
        task = DatabaseHelper.getOrCreateInfo("outlinkVideo",fileId,fileName);

        // The handler is attached before startTask so that progress messages have a receiver.
        DownloadManager.addTask(task,new ProgressHandler(task));
        System.out.println(JSONObject.toJSONString(task));
        // Example: with total 1200 and count 1200 the screen shows completion and requests
        // playback straight away. With count 300 and no running download it shows 已暂停 (paused) at
        // 25 percent.
        if (task.getTotal()!=0){
            if(task.getCount()>=task.getTotal()){
                progressCircle.setProgress(100);
                pauseButton.setText("已完成");
                requestPlayback(null);
            }
            else{
                // DownloadManager status 1 is treated as still running, so the label is cleared
                // and the circle is left for ProgressHandler to fill.
                if (DownloadManager.getTaskStatus (task.getFileId()) == 1) {
                    pauseButton.setText("");
                }
                else{
                    pauseButton.setText("已暂停");
                    // Dividing as floats before scaling keeps partial progress; 300 of 1200 gives
                    // 0.25 * 100 = 25, where integer division would give 0.
                    progressCircle.setProgress((int)((float)task.getCount()/(float)task.getTotal()*100));
                }

            }
        }
        else {
            // No total is known yet, so the download is started, and the handler's what-0 message
            // later supplies the total.
            DownloadManager.startTask(fileId,serverUrl);
        }

        IntentFilter intentFilter = new IntentFilter ("videoIsOpen");
        registerReceiver (videoOpenReceiver, intentFilter);
    }
    /**
     * Asks the server whether the linked file may be played, with an optional password; the first
     * call passes null. Code "0" plays the local copy at filePath/fileName. Code "2" shows the
     * message and opens a password dialog whose input calls this method again. Any other code
     * shows a dialog whose button closes the screen.
     */
    private void requestPlayback(String password){
        WaitingDialogManager.show (DownloadActivity.this,"");
        NautilusApi.getOutLinkAuthFromUrl (serverUrl, password, guid,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                WaitingDialogManager.dismissDialog();
                try {
                    ApiListResponse apiResponse = JSONObject.parseObject(new String(response), ApiListResponse.class);

                    if ("0".equals(apiResponse.getCode())) {
                        ActivityLauncher.playVideoFromServer(DownloadActivity.this,new File(task.getFilePath(),task.getFileName()).getAbsolutePath(),task.getFileId(),serverUrl);

                    } else if("2".equals(apiResponse.getCode())) {
                        // the link needs a password: ask for it and try again
                        SysApplication.showLongToastText(apiResponse.getMessage());
                        final InputPasswordDialog passwordDialog = new InputPasswordDialog(DownloadActivity.this);
                        passwordDialog.setListener(new InputPasswordDialog.PasswordListener() {
                            @Override
                            public void onPasswordSubmitted(String password) {
                                requestPlayback(password);
                                passwordDialog.dismiss();
                            }
                        });
                        passwordDialog.show();
                    }
                    else{
                        final MessageDialog messageDialog = new MessageDialog(DownloadActivity.this);
                        messageDialog.configure("提示",apiResponse.getMessage(),"确定", new MessageDialog.MessageListener() {
                            @Override
                            public void onSubmit() {
                                finish();
                                messageDialog.dismiss();

                            }
                        });
                        messageDialog.show();
                    }
                } catch (Exception e) {
                    // A body that cannot be parsed ends here with a generic network error toast.
                    e.printStackTrace();
                    SysApplication.showLongToastText("网络请求异常");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                WaitingDialogManager.dismissDialog();
            }
        });
    }

    private void setTitleBar(String title) {
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);
        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);

        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(videoOpenReceiver);
        // A running download goes on with a handler that holds no screen, so its later messages
        // neither keep nor touch this destroyed one.
        DownloadManager.addTask(task, new Handler());
    }

    // what 0 carries the total size, what 1 the size of a newly received chunk
    class ProgressHandler extends Handler {
        DownloadInfo task;

        public ProgressHandler(DownloadInfo task) {
            this.task = task;
        }

        /**
         * Runs on the handler's looper. A what-0 message sets and saves the total; a what-1
         * message adds the chunk size to the in-memory count and redraws the percentage.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int total = msg.arg1;
                    // Persisting the total lets a reopened screen skip startTask and show saved
                    // progress.
                    task.setTotal(total);
                    try {
                        DatabaseHelper.getDb().update(task);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    int chunk= msg.arg1;
                    pauseButton.setText("");
                    // The count is written to the database only when the percentage reaches 100;
                    // until then it lives only in this object.
                    task.setCount( task.getCount()+chunk);
                    // 300 of 1200 gives 25, and 1199 of 1200 gives 99 because the cast truncates
                    // 99.9, so completion waits for the last bytes.
                    progressCircle.setProgress((int) ((float)task.getCount()/(float)task.getTotal()*100));
                    // At completion the task is saved, the label shows 已完成 (done) and playback is
                    // requested, which opens the video on a "0" response.
                    if(progressCircle.getProgress()==100){
                        try {
                            DatabaseHelper.getDb().update(task);
                            pauseButton.setText("已完成");
                            System.out.println("下载完成+"+task.getFileId());
                            requestPlayback(null);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }
}
