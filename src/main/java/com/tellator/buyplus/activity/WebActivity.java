/*
 * Shows the page named by the "web_url" extra in a WebView under a title bar, with JavaScript,
 * wide viewport and zoom turned on. The title starts empty and is replaced by each page's own
 * title as the WebView reports it. Back steps through the page history before closing.
 */
package com.tellator.buyplus.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellator.buyplus.R;
import com.tellator.buyplus.ui.TitleView;

/**
 * Web page with a title bar, for the links of helper articles (extra "web_url").
 */
public class WebActivity extends BaseActivity {
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_layout);
        super.setStatusBarCol(findViewById(R.id.boom_view));
        final TitleView titleView = (TitleView) findViewById(R.id.titleView);
        // Empty until onReceivedTitle fills in the loaded page's title.
        titleView.setTitle("");
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        // links stay in this page
        webView.setWebViewClient(new WebViewClient());
        // Called by the WebView when a page reports its title, so the bar also tracks pages
        // reached by following links.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setTitle(title);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("web_url"));
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page while there is one, and only then finishes.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
