/*
 * Derives a lowercase file extension from the last path segment of a URL and maps it to a MIME
 * type through Android's MimeTypeMap.
 */
package com.zenrovik.ads.internal.cache.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

public class MimeTypeMapUtils {

    /**
     * 获得链接最后跟的文件类型
     */
    public static String getFileAssetsFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        url = url.toLowerCase();
        int fragment = url.lastIndexOf('#');
        // The test is > 0, so a '#' or '?' at index 0 is kept.
        if (fragment > 0) {
            url = url.substring(0, fragment);
        }

        int query = url.lastIndexOf('?');
        if (query > 0) {
            url = url.substring(0, query);
        }

        int filenamePos = url.lastIndexOf('/');
        String filename = (0 <= filenamePos) ? url.substring(filenamePos + 1) : url;
        // A URL ending in '/' or a name with no dot gives ""; "a.tar.gz" gives "gz".
        if (!filename.isEmpty()) {
            int dotPos = filename.lastIndexOf('.');
            if (0 <= dotPos) {
                return filename.substring(dotPos + 1);
            }
        }
        return "";
    }

    /**
     * 获得url的mimetype
     */
    public static String getMimeTypeFromUrl(String url) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileAssetsFromUrl(url));
    }
}
