/*
 * Loads the URL passed under DATA_URL into a full-screen WebView with JavaScript, wide viewport
 * and zoom turned on, and keeps link navigation inside the view.
 */
package com.tellator.buyplus.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellator.buyplus.R;

/**
 * Full-screen web page without a title bar, for the shop pages (URL under DATA_URL).
 */
public class NotitleWebActivity extends BaseActivity {
    public static final String DATA_URL = "data_url";
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notitle_web_layout);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        // links stay in this page
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(DATA_URL));
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history; only when there is no earlier page does it leave the
        // activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down the WebView before the activity's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }
}
