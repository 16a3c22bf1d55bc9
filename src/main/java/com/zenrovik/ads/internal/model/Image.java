package com.zenrovik.ads.internal.model;

/**
 * An image to download and show (a map key in ResourceManager).
 */
public class Image extends DownloadItem {
    private final String source;

    public Image(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String myUrl() {
        return source;
    }

    @Override
    public String myUnique() {
        return source;
    }
}
