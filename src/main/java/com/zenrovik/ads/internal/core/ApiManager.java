/*
 * Builds Retrofit services for two kinds of traffic. API calls go to BASE_URL through
 * CommonInterceptor, which adds device and app parameters and an MD5 sign to GET queries and
 * form-encoded POST bodies. Download calls use the file URL's folder as their base.
 * DownloadInterceptor wraps the body so that each read adds to the item's progress.
 * RecordLengthInterceptor sets the item's total length to the body length plus the progress
 * already saved, which suits a resumed download. Both download hooks persist the item through
 * updateSave.
 */
package com.zenrovik.ads.internal.core;

import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.MD5Utils;
import com.zenrovik.ads.internal.RandomString;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.model.DownloadItem;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Retrofit;
import retrofit2.converter.ServerConverterFactory;

class ApiManager {
    /**
     * The com.zenrovik.ads.base_url system property can override this value, and Retrofit requires
     * it to end in '/'.
     */
    static final String BASE_URL = System.getProperty("com.zenrovik.ads.base_url", "https://play.example/api/");

    /**
     * Parameter names used in the sign: the key travels in the request, while the secret only
     * enters the signed string.
     */
    private static final String APP_KEY_NAME = "AccessKey";
    private static final String APP_SECRET_NAME = "AccessSecret";

    /**
     * Lazy holder idiom: the instance is created on first call, and class loading guarantees a
     * single instance across threads.
     */
    static ApiManager getInstance() {
        return Holder.sInstance;
    }

    private ApiManager() {
    }

    private static final class Holder {
        private static final ApiManager sInstance = new ApiManager();
    }

    /**
     * Each call builds a new client and Retrofit instance bound to these credentials; nothing is
     * cached.
     */
    ApiService getService(String appKey, String appSecret) {
        return new Retrofit.Builder().baseUrl(BASE_URL).client(
                new OkHttpClient.Builder().addInterceptor(
                        new CommonInterceptor(appKey, appSecret)).build()
        ).addConverterFactory(ServerConverterFactory.create()).build().create(ApiService.class);
    }

    ApiService getDownloadService(final DownloadItem item) {
        String url = item.myUrl();
        return new Retrofit.Builder().baseUrl(url.substring(0, url.lastIndexOf("/") + 1)).client(
                new OkHttpClient.Builder().addInterceptor(new DownloadInterceptor(item)).addNetworkInterceptor(new RecordLengthInterceptor(item)).build()
        ).callbackExecutor(DownloadManager.executors).build().create(ApiService.class);
    }

    /**
     * Adds common parameters and signs them, and serves as its own comparator for ordering
     * parameter names.
     */
    private static class CommonInterceptor implements Interceptor, Comparator<String> {
        private final String appKey;
        private final String appSecret;

        CommonInterceptor(String appKey, String appSecret) {
            this.appKey = appKey;
            this.appSecret = appSecret;
        }

        @Override
        @NotNull
        public Response intercept(@NotNull Chain chain) throws IOException {
            Request oldRequest = chain.request();
            Request request = oldRequest;
            String method = oldRequest.method();
            if ("GET".equalsIgnoreCase(method)) {
                try {
                    HttpUrl httpUrl = oldRequest.url().newBuilder().addQueryParameter("platform", "android").addQueryParameter("idfa", AdvertisingId.Holder.getAdvertisingTrackingId()).addQueryParameter("bundle_id", WudiAd.getPackageName()).addQueryParameter("app_version", String.valueOf(Utils.getAppVersionCode())).addQueryParameter("sdk_version", String.valueOf(15)).addQueryParameter(APP_KEY_NAME, appKey).addQueryParameter("nonce", RandomString.randomString()).build();
                    // queryParameterNames is a set and queryParameter returns the first value, so
                    // "?a=1&a=2" signs only "a=1".
                    List<String> keys = new ArrayList<>(httpUrl.queryParameterNames());
                    keys.add(APP_SECRET_NAME);
                    // Sorting is by plain char code, so "AccessKey" and "AccessSecret" come before
                    // "app_version" and "bundle_id".
                    Collections.sort(keys, this);
                    StringBuilder builder = new StringBuilder();
                    int size = keys.size();
                    for (int i = 0; i < size; i++) {
                        String key = keys.get(i);
                        // The secret enters the signed string at its sorted place but is never
                        // added to the URL.
                        if (TextUtils.equals(key, APP_SECRET_NAME)) {
                            builder.append(key).append("=").append(appSecret);
                        } else {
                            String value = httpUrl.queryParameter(key);
                            if (value == null) {
                                continue;
                            }
                            // Values come decoded, so the sign covers raw text, then the whole
                            // joined string is URL-encoded once before hashing. For example,
                            // "a=1&AccessKey=k" is hashed as "a%3D1%26AccessKey%3Dk".
                            builder.append(key).append("=").append(value);
                        }
                        if (i != size - 1) {
                            builder.append("&");
                        }
                    }
                    // The sign is the MD5Utils digest of the URL-encoded string, uppercased, and
                    // is added as a last parameter outside the signed set.
                    String sign = MD5Utils.getStringMD5(URLEncoder.encode(builder.toString(), "UTF-8")).toUpperCase();
                    request = oldRequest.newBuilder().url(httpUrl.newBuilder().addQueryParameter("sign", sign).build()).build();
                } catch (Throwable e) {
                    Log.printStackTrace(e);
                }
            } else if ("POST".equalsIgnoreCase(method)) {
                RequestBody body = oldRequest.body();
                // Only form bodies are signed; a null body or any other body type passes through
                // untouched.
                if (!(body instanceof FormBody)) {
                    return chain.proceed(request);
                }
                try {
                    FormBody.Builder builder = new FormBody.Builder();
                    // Existing fields are copied in encoded form, so their escaping is kept as
                    // sent.
                    for (int i = 0; i < ((FormBody) body).size(); i++) {
                        builder.addEncoded(((FormBody) body).encodedName(i), ((FormBody) body).encodedValue(i));
                    }
                    builder.add("platform", "android");
                    builder.add("idfa", AdvertisingId.Holder.getAdvertisingTrackingId());
                    builder.add("bundle_id", WudiAd.getPackageName());
                    builder.add("app_version", String.valueOf(Utils.getAppVersionCode()));
                    builder.add("sdk_version", String.valueOf(15));
                    builder.add(APP_KEY_NAME, appKey);
                    builder.add("nonce", RandomString.randomString());

                    FormBody formBody = builder.build();
                    // Unlike the GET path, the list keeps duplicate names while the map keeps the
                    // last value for each name. A repeated field therefore appears several times
                    // in the signed string, each time with its last value.
                    List<String> keys = new ArrayList<>();
                    Map<String, String> maps = new HashMap<>();
                    for (int i = 0; i < formBody.size(); i++) {
                        // name and value are decoded, so here too the sign covers raw text.
                        String key = formBody.name(i);
                        keys.add(key);
                        maps.put(key, formBody.value(i));
                    }
                    keys.add(APP_SECRET_NAME);
                    Collections.sort(keys, this);
                    StringBuilder builderStr = new StringBuilder();
                    int size = keys.size();
                    for (int i = 0; i < size; i++) {
                        String key = keys.get(i);
                        if (TextUtils.equals(key, APP_SECRET_NAME)) {
                            builderStr.append(key).append("=").append(appSecret);
                        } else {
                            String value = maps.get(key);
                            if (value == null) {
                                continue;
                            }
                            builderStr.append(key).append("=").append(value);
                        }
                        if (i != size - 1) {
                            builderStr.append("&");
                        }
                    }
                    String sign = MD5Utils.getStringMD5(URLEncoder.encode(builderStr.toString(), "UTF-8")).toUpperCase();
                    // The sign is added to the same builder, so the sent body is the signed fields
                    // plus sign, and the URL and headers of the original request are kept.
                    request = oldRequest.newBuilder().post(builder.add("sign", sign).build()).build();
                } catch (Throwable e) {
                    Log.printStackTrace(e);
                }
            }

            // PUT, DELETE and other methods pass through with no added parameters and no sign.
            return chain.proceed(request);
        }

        /**
         * Compares by UTF-16 char value, then puts the shorter string first; the sign of the
         * result agrees with String.compareTo.
         */
        @Override
        public int compare(String o1, String o2) {
            try {
                int len = Math.min(o1.length(), o2.length());
                for (int i = 0; i < len; i++) {
                    char charAt1 = o1.charAt(i);
                    char charAt2 = o2.charAt(i);
                    if (charAt1 < charAt2) {
                        return -1;
                    } else if (charAt1 > charAt2) {
                        return 1;
                    }
                }

                // Example: "app" against "app_version" gives -1, because "app" is a prefix of the
                // longer name.
                if (o1.length() > len) {
                    return 1;
                } else if (o2.length() > len) {
                    return -1;
                }
            } catch (Throwable e) {
                Log.printStackTrace(e);
            }
            return 0;
        }
    }

    /**
     * Application interceptor that wraps the body so that reading it advances the item's progress.
     */
    static class DownloadInterceptor implements Interceptor {
        private final DownloadItem mItem;

        DownloadInterceptor(DownloadItem item) {
            mItem = item;
        }

        @Override
        @NotNull
        public Response intercept(@NotNull Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());
            return originalResponse.newBuilder()
                    .body(new DownloadResponseBody(originalResponse.body(), mItem))
                    .build();
        }
    }

    /**
     * Network interceptor that records the expected final size of the item.
     */
    static class RecordLengthInterceptor implements Interceptor {
        private final DownloadItem mItem;

        RecordLengthInterceptor(DownloadItem item) {
            mItem = item;
        }

        @Override
        @NotNull
        public Response intercept(@NotNull Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());

            final ResponseBody body = response.body();
            if (body != null) {
                // Example: 600 bytes left after 400 already saved gives 1000. An unknown length
                // reports -1, which gives progress minus one.
                mItem.setContentLength(body.contentLength() + mItem.getProgress());
                mItem.updateSave();
            }

            return response;
        }
    }

    /**
     * Passes length and type through to the wrapped body and intercepts only reads.
     */
    static class DownloadResponseBody extends ResponseBody {
        private final ResponseBody mResponseBody;
        private final DownloadItem mItem;
        private BufferedSource mBufferedSource;

        DownloadResponseBody(ResponseBody responseBody, DownloadItem item) {
            mResponseBody = responseBody;
            mItem = item;
        }

        @Override
        public long contentLength() {
            return mResponseBody.contentLength();
        }

        @Nullable
        @Override
        public MediaType contentType() {
            return mResponseBody.contentType();
        }

        @NotNull
        @Override
        public BufferedSource source() {
            // The wrapper is built once, so repeated source() calls share one counting stream and
            // each byte is counted once.
            if (mBufferedSource == null) {
                mBufferedSource = Okio.buffer(source(mResponseBody.source()));

            }

            return mBufferedSource;
        }

        Source source(Source source) {
            return new ForwardingSource(source) {

                @Override
                public long read(@NotNull Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);

                    // -1 marks the end of the stream and is not added. Every chunk read, however
                    // small, triggers updateSave.
                    if (bytesRead != -1) {
                        long progress = mItem.getProgress();
                        progress += bytesRead;
                        mItem.setProgress(progress);

                        mItem.updateSave();
                    }

                    return bytesRead;
                }
            };
        }
    }
}
