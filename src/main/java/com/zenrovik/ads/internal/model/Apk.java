package com.zenrovik.ads.internal.model;

import android.text.TextUtils;

/**
 * An app package to download and install. Equal by download URL.
 */
public class Apk extends DownloadItem {
    private final String downloadUrl;

    public Apk(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public String myUrl() {
        return downloadUrl;
    }

    @Override
    public String myUnique() {
        return downloadUrl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Apk && TextUtils.equals(downloadUrl, ((Apk) o).downloadUrl);
    }

    @Override
    public int hashCode() {
        return downloadUrl == null ? 0 : downloadUrl.hashCode();
    }
}
