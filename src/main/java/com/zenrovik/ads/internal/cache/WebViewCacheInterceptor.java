package com.zenrovik.ads.internal.cache;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.cache.utils.MimeTypeMapUtils;
import com.zenrovik.ads.internal.cache.utils.OKHttpFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answers a WebView's http(s) GET requests from OkHttp's disk cache. A request the cache does not
 * hold is fetched through an OkHttpClient over that cache, which stores the entry once the body
 * has been read whole; the answer is then made from the bytes. Other requests, a URL without a
 * known MIME type and failures give null, so the WebView loads those itself.
 */
public class WebViewCacheInterceptor {
    private static final String TAG = "WebViewCacheInterceptor";
    private static final long CACHE_SIZE = 100L * 1024 * 1024;

    private final File mCacheDir;
    private final OkHttpClient mClient;

    private WebViewCacheInterceptor(Builder builder) {
        mCacheDir = builder.mCacheDir;
        mClient = new OkHttpClient.Builder().cache(new Cache(mCacheDir, CACHE_SIZE)).build();
    }

    WebResourceResponse interceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!"GET".equalsIgnoreCase(request.getMethod()) || !URLUtil.isNetworkUrl(url)) {
            return null;
        }
        String mimeType = MimeTypeMapUtils.getMimeTypeFromUrl(url);
        if (TextUtils.isEmpty(mimeType)) {
            return null;
        }
        InputStream cached = OKHttpFile.getCacheFile(mCacheDir, url);
        if (cached != null) {
            Log.d(TAG, "answered from the cache: " + url);
            return new WebResourceResponse(mimeType, "UTF-8", cached);
        }
        try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            // Reading the body to its end is what makes OkHttp commit the cache entry.
            byte[] bytes = response.body().bytes();
            return new WebResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(bytes));
        } catch (Throwable t) {
            Log.printStackTrace(t);
            return null;
        }
    }

    public static class Builder {
        private final File mCacheDir;

        public Builder(Context context) {
            mCacheDir = new File(context.getCacheDir(), "wudi_web_cache");
        }

        public WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(this);
        }
    }
}
