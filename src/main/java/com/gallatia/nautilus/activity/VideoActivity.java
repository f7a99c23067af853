/*
 * Plays a local video file in a VideoView with standard media controls, shows the file name as the
 * title and blocks screenshots with FLAG_SECURE. On creation it sends the "videoIsOpen" broadcast,
 * limited to this app's package. The position field links the lifecycle callbacks: onPause records
 * the playback point, and the prepared listener seeks to it before starting, so playback resumes
 * there whenever the player is prepared again.
 */
package com.gallatia.nautilus.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.gallatia.nautilus.BaseActivity;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;

import java.io.File;

/**
 * 视频播放页面：播放 extra "url" 给出的本地视频文件。
 * 打开时发送 "videoIsOpen" 广播，等待下载的 DownloadActivity 收到后关闭。
 */
public class VideoActivity extends BaseActivity {

    private VideoView videoView;
    // 切到后台时的播放位置
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 与文件查看一样，禁止截屏和录屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_video);
        SysApplication.getInstance().addActivity(this);

        File file = new File(getIntent().getStringExtra("url"));
        setTitleBar(file.getName());

        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        // Registered before setVideoURI so the callback is in place when preparation finishes; on
        // first open position is still 0, so playback starts from the beginning.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.seekTo(position);
                videoView.start();
            }
        });
        videoView.setVideoURI(Uri.fromFile(file));

        Intent intent = new Intent("videoIsOpen");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void setTitleBar(String title) {
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);
        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);
        mTvTitle.setText(title);
        mTvBack.setVisibility(View.VISIBLE);
        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is read before pausing; the prepared listener later seeks back to this
        // millisecond offset.
        position = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the underlying media player when the screen is destroyed.
        videoView.stopPlayback();
    }
}
