package com.zenrovik.ads.internal.model;

import android.text.TextUtils;

/**
 * An image to download and show. Used as a map key: equal by source.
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

    @Override
    public boolean equals(Object o) {
        return o instanceof Image && TextUtils.equals(source, ((Image) o).source);
    }

    @Override
    public int hashCode() {
        return source == null ? 0 : source.hashCode();
    }
}
