/*
 * Checks that a CacheWebView's client answers an http GET from the network the first time and from
 * its disk cache after that, keeping the page's MIME type and bytes. Other methods and non-http
 * URLs get null and are left to the WebView. request() builds a WebResourceRequest through a
 * dynamic proxy that answers getMethod and getUrl and returns null for every other method.
 */
package com.zenrovik.ads.internal.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class CacheWebViewTest {
    private static WebResourceRequest request(String method, String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, m, args) -> m.getName().equals("getMethod") ? method : m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void requestsAreAnsweredFromTheDiskCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebViewCacheInterceptorInst.getInstance().init(new WebViewCacheInterceptor.Builder(context));
        CacheWebView web = new CacheWebView(context);
        WebViewClient client = shadowOf(web).getWebViewClient();
        AdServer server = new AdServer(new File("stubs/adserver"), "key", "secret");
        String url = server.address() + "/media/end_card.html";
        byte[] page = Files.readAllBytes(new File("stubs/adserver/media/end_card.html").toPath());
        WebResourceResponse fetched;
        try {
            // This first fetch is the only one made while the AdServer is running; finally stops
            // the server whatever the outcome.
            fetched = client.shouldInterceptRequest(web, request("GET", url));
        } finally {
            server.stop();
        }
        // The MIME type comes from the ".html" extension of the URL.
        assertEquals("text/html", fetched.getMimeType());
        assertArrayEquals(page, fetched.getData().readAllBytes());
        // The server is stopped by now, so a full, matching body here can only have come from the
        // disk cache.
        WebResourceResponse cached = client.shouldInterceptRequest(web, request("GET", url));
        assertEquals("text/html", cached.getMimeType());
        assertArrayEquals(page, cached.getData().readAllBytes());
        // left to the WebView: other methods and non-http URLs
        assertNull(client.shouldInterceptRequest(web, request("POST", url)));
        assertNull(client.shouldInterceptRequest(web, request("GET", "file:///android_asset/end_card.html")));
    }
}
