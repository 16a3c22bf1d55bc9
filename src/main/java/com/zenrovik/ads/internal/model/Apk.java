/*
 * Stored under the MD5 of its download URL, as DownloadItem works it out.
 */
package com.zenrovik.ads.internal.model;

/**
 * An app package to download and install.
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
        // The download URL also serves as the unique id shown in logs.
        return downloadUrl;
    }
}
