/*
 * Checks that OKHttpFile.getCacheFile reads a response body from a directory laid out like
 * OkHttp's disk cache. It gunzips the body when the stored headers say Content-Encoding: gzip, and
 * returns null when either half of an entry is missing. entry() writes both halves under the MD5
 * key of the URL, and read() decodes the returned stream as UTF-8.
 */
package com.zenrovik.ads.internal.cache.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class OKHttpFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes an entry as OkHttp's cache stores it: "<md5 hex of url>.0" headers, ".1" body. */
    private File[] entry(String url, String header, byte[] body) throws Exception {
        String key = ByteString.encodeUtf8(url).md5().hex();
        File[] files = {new File(folder.getRoot(), key + ".0"), new File(folder.getRoot(), key + ".1")};
        // The header file holds the URL, the method, a request-header count of 0, the status line,
        // and then a response-header count of 2 followed by Content-Type and the header passed in.
        Files.writeString(files[0].toPath(), url + "\nGET\n0\nHTTP/1.1 200 OK\n2\nContent-Type: text/html\n" + header + "\n");
        Files.write(files[1].toPath(), body);
        return files;
    }

    private String read(String url) throws Exception {
        try (InputStream in = OKHttpFile.getCacheFile(folder.getRoot(), url)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void readsPlainAndGzipEntriesOfBothHalves() throws Exception {
        File[] plain = entry("http://h.com/plain.html", "Date: today", "<p>plain</p>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<p>plain</p>", read("http://h.com/plain.html"));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so toByteArray() below holds a complete gzip
        // body.
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("<p>zipped</p>".getBytes(StandardCharsets.UTF_8));
        }
        File[] gzip = entry("http://h.com/zipped.html", "Content-Encoding: gzip", zipped.toByteArray());
        assertEquals("<p>zipped</p>", read("http://h.com/zipped.html"));
        // a missing half is no entry
        plain[1].delete();
        gzip[0].delete();
        assertNull(OKHttpFile.getCacheFile(folder.getRoot(), "http://h.com/plain.html"));
        assertNull(OKHttpFile.getCacheFile(folder.getRoot(), "http://h.com/zipped.html"));
    }
}
