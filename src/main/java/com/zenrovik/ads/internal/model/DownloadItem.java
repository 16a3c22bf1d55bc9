package com.zenrovik.ads.internal.model;

import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.MD5Utils;
import com.zenrovik.ads.internal.cache.WudiPre;

import java.io.File;

/**
 * Something DownloadManager fetches from myUrl() into getStoragePath(), a file named by the MD5 of
 * the URL in cacheDir/wudi_ad (the folder ResourceManager's 3-day cleanup walks).
 * <p>
 * A new item starts with progress 0: a download is not resumed but written anew. updateSave keeps
 * the content length and progress in WudiPre, so verify can still check a file that an earlier
 * run left.
 */
public abstract class DownloadItem {
    private static final String STORAGE_DIR = "wudi_ad";

    private long progress;
    private long contentLength = -1;

    public abstract String myUrl();

    /**
     * The item's id, for the log.
     */
    public abstract String myUnique();

    public String getStoragePath() {
        File dir = new File(WudiAd.getContext().getCacheDir(), STORAGE_DIR);
        dir.mkdirs();
        return new File(dir, fileName()).getAbsolutePath();
    }

    /**
     * The file is complete: it exists, is not empty and has the content length, the one this item
     * was given, else the saved one. With neither known, any non-empty file passes.
     */
    public boolean verify(File file) {
        if (file == null || !file.exists() || file.length() <= 0) {
            return false;
        }
        long length = contentLength >= 0 ? contentLength : WudiPre.getContentLength(fileName());
        return length < 0 || file.length() == length;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    /**
     * The full length of the file; a negative length is unknown.
     */
    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void updateSave() {
        WudiPre.setContentLength(fileName(), contentLength);
        WudiPre.setProgress(fileName(), progress);
    }

    /**
     * Items of one kind are equal by URL: an Image is a map key, an Apk is compared with a new one.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && TextUtils.equals(myUrl(), ((DownloadItem) o).myUrl());
    }

    @Override
    public int hashCode() {
        String url = myUrl();
        return url == null ? 0 : url.hashCode();
    }

    private String fileName() {
        return MD5Utils.getStringMD5(myUrl());
    }
}
