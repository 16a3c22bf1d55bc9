package com.zenrovik.ads.internal.model;

import java.io.File;

/**
 * A failed download's item, sent again with count retries left. Every DownloadItem member is the
 * origin's. The retry starts from the first byte, so the origin's progress goes back to 0.
 */
public class RetryDownloadItemWrapper extends DownloadItem {
    private final DownloadItem mOrigin;
    private int mCount;

    public RetryDownloadItemWrapper(DownloadItem item, int count) {
        mOrigin = item;
        mCount = count;
        item.setProgress(0);
    }

    public int count() {
        return mCount;
    }

    public void countDown() {
        mCount--;
    }

    public DownloadItem getOrigin() {
        return mOrigin;
    }

    @Override
    public String myUrl() {
        return mOrigin.myUrl();
    }

    @Override
    public String myUnique() {
        return mOrigin.myUnique();
    }

    @Override
    public String getStoragePath() {
        return mOrigin.getStoragePath();
    }

    @Override
    public boolean verify(File file) {
        return mOrigin.verify(file);
    }

    @Override
    public long getProgress() {
        return mOrigin.getProgress();
    }

    @Override
    public void setProgress(long progress) {
        mOrigin.setProgress(progress);
    }

    @Override
    public void setContentLength(long contentLength) {
        mOrigin.setContentLength(contentLength);
    }

    @Override
    public void updateSave() {
        mOrigin.updateSave();
    }
}
