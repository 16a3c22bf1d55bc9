/*
 * Keeps no state; each onCreate builds a fresh WebView as the whole content view.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page at the intent's data URL.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The starting intent must carry data; without it getData() is null and this throws.
        webView.loadUrl(getIntent().getData().toString());
    }
}
