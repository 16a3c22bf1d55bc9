/*
 * Reads a cached response body straight from an OkHttp cache directory, with no client involved.
 * It finds the metadata and body entry files for the URL and scans the metadata text for a line
 * holding both Content-Encoding and gzip. It then returns the body file as a stream, wrapped in a
 * gzip-decoding source when such a line is found. An empty URL, a missing entry or any exception
 * gives null, and the caller must close the stream it gets.
 */
package com.zenrovik.ads.internal.cache.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;

import okio.ByteString;
import okio.GzipSource;
import okio.Okio;
import okio.Source;

public class OKHttpFile {
    /**
     * Suffixes appended to the key: ".0" names the header entry and ".1" names the body entry.
     */
    private static final int ENTRY_METADATA = 0;
    private static final int ENTRY_BODY = 1;

    /**
     * 尝试从OkHttp缓存目录中读取已经缓存过的文件
     */
    public static InputStream getCacheFile(File cacheDirectory, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        InputStream fileInputStream;

        // The key is the hex MD5 of the URL's UTF-8 bytes, so the URL must match the cached one
        // exactly.
        String fileKey = ByteString.encodeUtf8(url).md5().hex();
        //创建url的缓存文件
        File metaData = new File(cacheDirectory.getAbsolutePath(), fileKey + '.' + ENTRY_METADATA);
        File bodyData = new File(cacheDirectory.getAbsolutePath(), fileKey + '.' + ENTRY_BODY);

        // Both entries must exist, or nothing is read.
        if (!metaData.exists() || !bodyData.exists()) {
            return null;
        }
        try {
            //判断是否是gzip
            BufferedReader bufferedReader = new BufferedReader(new FileReader(metaData), 1024);
            boolean isGzip = false;
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("Content-Encoding") && line.contains("gzip")) {
                    isGzip = true;
                    break;
                }
            }
            bufferedReader.close();
            // On the gzip path this stream is read through the gzip source.
            fileInputStream = new FileInputStream(bodyData);
            if (!isGzip) {
                return fileInputStream;
            } else {
                //如果是gzip文件需要解析
                Source source = Okio.source(fileInputStream);
                GzipSource gzipSource = new GzipSource(source);
                return Okio.buffer(gzipSource).inputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
