package com.zenrovik.ads.internal.cache;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * The one WebViewCacheInterceptor of the process, made by init. Before init every request is left
 * to the WebView (null).
 */
public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst sInstance = new WebViewCacheInterceptorInst();

    private volatile WebViewCacheInterceptor mInterceptor;

    private WebViewCacheInterceptorInst() {
    }

    public static WebViewCacheInterceptorInst getInstance() {
        return sInstance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        mInterceptor = builder.build();
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        WebViewCacheInterceptor interceptor = mInterceptor;
        return interceptor == null ? null : interceptor.interceptRequest(request);
    }
}
