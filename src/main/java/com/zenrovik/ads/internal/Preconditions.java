package com.zenrovik.ads.internal;

import android.webkit.URLUtil;

import com.zenrovik.ads.internal.model.DownloadItem;

public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Whether the item can be fetched through ApiManager's download service, which cuts the URL
     * at its last '/': an http(s) URL with a host and a '/' after it, e.g.
     * "http://host/media/a.mp4", not "http://host".
     */
    public static boolean isDownloadServiceSource(DownloadItem item) {
        if (item == null) {
            return false;
        }
        String url = item.myUrl();
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            return false;
        }
        int host = url.indexOf("://") + 3;
        return url.indexOf('/', host) > host;
    }
}
