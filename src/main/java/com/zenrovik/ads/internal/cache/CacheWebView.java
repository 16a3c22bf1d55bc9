package com.zenrovik.ads.internal.cache;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView whose requests are answered from the disk cache through WebViewCacheInterceptorInst
 * where it can; a null answer lets the WebView load the request itself.
 */
public class CacheWebView extends WebView {

    public CacheWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }
        });
    }
}
