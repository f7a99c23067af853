/*
 * Shows a WebView that loads the URL from extra "url", with JavaScript and DOM storage on and
 * pages fitted to the screen width. Every link navigation is routed back into the same WebView.
 * Each page title the chrome client receives replaces the title bar text, so setTitleBar must bind
 * mTvTitle before loading starts. The system back key first goes back through the WebView history,
 * while the title bar's back arrow closes the screen at once.
 */
package com.gallatia.nautilus.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gallatia.nautilus.BaseActivity;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;

/**
 * 网页页面：在 WebView 中打开 extra "url"，标题栏显示网页标题。链接在本页内打开，返回键先回退网页。
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;
    /**
     * Bound in setTitleBar and updated from onReceivedTitle; onCreate calls setTitleBar before
     * loadUrl, so the field is set before the first callback.
     */
    private TextView mTvTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        SysApplication.getInstance().addActivity(this);
        setTitleBar();

        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A wide viewport plus overview mode makes wide pages open zoomed out to fit the screen
        // width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps links inside this WebView instead
                // of passing them to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                mTvTitle.setText(title);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private void setTitleBar() {
        mTvTitle = (TextView) findViewById(R.id.mTvTitle);
        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);
        mTvBack.setVisibility(View.VISIBLE);
        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy, while the activity is still alive, to release the
        // WebView's resources.
        webView.destroy();
        super.onDestroy();
    }
}
