/*
 * Media for a DownloadItem is fetched into a sibling "<storagePath>.tmp" file first and moved onto
 * the storage path only after item.verify accepts it. A file already at the storage path is
 * re-verified on the shared executor and downloaded again if it fails. Retries are not run here;
 * the handler receives a RetryDownloadItemWrapper and must call download again.
 */
package com.zenrovik.ads.internal.core;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zenrovik.ads.internal.IOUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Preconditions;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.RetryDownloadItemWrapper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Downloads campaign media into item storage paths. At most one request per URL is in flight,
 * tracked in the downloading map. Results go back to the caller's Handler as the messages
 * MESSAGE_WUDI_DOWNLOAD_SUCCESS or MESSAGE_WUDI_REQUEST_DOWNLOAD_AGAIN (retry).
 */
class DownloadManager {
    /**
     * Shared cached pool used to verify existing files off the caller's thread; package-visible so
     * other classes can submit to it.
     */
    final static ExecutorService executors = Executors.newCachedThreadPool();
    private static final String TAG = "DownloadManager";
    /**
     * Keyed by URL. An entry is added just before the request is enqueued and removed in both
     * callback paths, which is what isDownloading reads.
     */
    private final static Map<String, DownloadItem> downloading = Collections.synchronizedMap(new HashMap<String, DownloadItem>());
    /**
     * Format pattern that appends ".tmp"; for example, "/data/v.mp4" becomes "/data/v.mp4.tmp".
     */
    private static final String TEMP_FILE_SUFFIX = "%s.tmp";

    /**
     * Returns without any message when the URL is empty or already in flight, so callers get no
     * callback in those cases. When a file already exists and verifies, success is reported
     * without any network request.
     */
    static void download(final DownloadItem item, final Handler handler) {
        String url = item.myUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (downloading.get(url) != null) {
            return;
        }
        String storagePath = item.getStoragePath();
        final File tempFile = new File(String.format(TEMP_FILE_SUFFIX, storagePath));
        final File downloadFile = new File(storagePath);
        if (downloadFile.exists()) {
            executors.submit(new Runnable() {
                @Override
                public void run() {
                    if (item.verify(downloadFile)) {
                        handler.sendMessage(Message.obtain(handler, ResourceManager.MessageWhat.MESSAGE_WUDI_DOWNLOAD_SUCCESS, item));
                    } else {
                        downloadFile.delete();
                        download(item, tempFile, handler);
                    }
                }
            });
        } else {
            download(item, tempFile, handler);
        }
    }

    static boolean isDownloading(DownloadItem item) {
        return !(item == null || TextUtils.isEmpty(item.myUrl())) && downloading.get(item.myUrl()) != null;
    }

    /**
     * Requests are made only when Preconditions.isDownloadServiceSource accepts the item;
     * otherwise nothing is queued and no message is ever sent.
     */
    static void download(final DownloadItem item, File tempFile, Handler handler) {
        Log.d(TAG, "rewarded video is downloading. media id is " + item.myUnique());
        if (Preconditions.isDownloadServiceSource(item)) {
            Call<ResponseBody> call;
            downloading.put(item.myUrl(), item);
            call = ApiManager.getInstance().getDownloadService(item).download(getDownloadPath(item));
            call.enqueue(new DownloadCallback(item, tempFile, handler));
        }
    }

    private static String getDownloadPath(DownloadItem item) {
        String url = item.myUrl();
        int index = url.lastIndexOf("/");
        return url.substring(index + 1);
    }

    /**
     * Deletes only the final file at the storage path; any leftover ".tmp" file is not touched.
     */
    static void clearDownloadItem(DownloadItem item) {
        if (!TextUtils.isEmpty(item.getStoragePath())) {
            File file = new File(item.getStoragePath());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private static class DownloadCallback implements Callback<ResponseBody> {

        final DownloadItem mItem;
        final File mTargetFile;
        final Handler mHandler;

        DownloadCallback(DownloadItem item, File targetFile, Handler mHandler) {
            this.mItem = item;
            this.mTargetFile = targetFile;
            this.mHandler = mHandler;
        }

        /**
         * Success needs both a written body and a verified file; a failed write or verify deletes
         * the temp file. On failure, a plain item is wrapped with count 0 and sent back for one
         * retry. A wrapper with count above 0 calls countDown and is resent, and a wrapper at 0
         * produces no further message.
         */
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            boolean success = false;
            final ResponseBody responseBody = response.body();
            if (responseBody != null) {
                boolean written = IOUtils.writeResponseBodyToFile(responseBody, mTargetFile);
                success = written && mItem.verify(mTargetFile);
                if (written && success) {
                    mTargetFile.renameTo(new File(mItem.getStoragePath()));
                    mHandler.sendMessage(Message.obtain(mHandler, ResourceManager.MessageWhat.MESSAGE_WUDI_DOWNLOAD_SUCCESS, mItem));
                } else {
                    mTargetFile.delete();
                    Log.e(TAG, "DownloadItem verify is failure. media id = "
                            + mItem.myUnique());
                }
            } else {
                Log.e(TAG, "ResponseBody is null");
            }
            // Cleared only after the result is handled, so the success message is sent while
            // isDownloading still reports true.
            downloading.remove(mItem.myUrl());
            if (!success) {
                if (mItem instanceof RetryDownloadItemWrapper) {
                    int count = ((RetryDownloadItemWrapper) mItem).count();
                    if (count > 0) {
                        ((RetryDownloadItemWrapper) mItem).countDown();
                        mHandler.sendMessage(Message.obtain(mHandler, ResourceManager.MessageWhat.MESSAGE_WUDI_REQUEST_DOWNLOAD_AGAIN, mItem));
                    }
                } else {
                    mHandler.sendMessage(Message.obtain(mHandler, ResourceManager.MessageWhat.MESSAGE_WUDI_REQUEST_DOWNLOAD_AGAIN, new RetryDownloadItemWrapper(mItem, 0)));
                }
            }
        }

        /**
         * On a transport failure, only plain items get a retry request, wrapped with count 0. A
         * RetryDownloadItemWrapper is dropped here whatever its count.
         */
        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.printStackTrace(t);
            downloading.remove(mItem.myUrl());
            if (!(mItem instanceof RetryDownloadItemWrapper)) {
                mHandler.sendMessage(Message.obtain(mHandler, ResourceManager.MessageWhat.MESSAGE_WUDI_REQUEST_DOWNLOAD_AGAIN, new RetryDownloadItemWrapper(mItem, 0)));
            }
        }
    }
}
