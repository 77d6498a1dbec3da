/*
 * Shows one web page full screen and logs the screen view through the application's analytics
 * Tracker.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.utils.CommonUtils;

/**
 * Loads "url" in a WebView and reports "screenName" to analytics.
 */
public class WebviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a WebViewClient set, links followed in the page load inside this WebView instead of
        // opening an outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
        CommonUtils.sendScreenNameToAnalytics(getApplicationContext(), getIntent().getStringExtra("screenName"));
    }
}
