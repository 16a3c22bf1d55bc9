/*
 * Checks that the extension is taken from the last path segment only, after the fragment and then
 * the query are cut off, and is lower-cased. The result is "" when there is no extension or the
 * URL is null, and the MIME lookup then gives null.
 */
package com.zenrovik.ads.internal.cache.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeMapUtilsTest {
    @Test
    public void takesTheExtensionOfThePathOnly() {
        assertEquals("mp4", MimeTypeMapUtils.getFileAssetsFromUrl("http://h.com/v/Clip.MP4?name=a.png#part.txt"));
        // the fragment goes first: a '?' inside it is not a query
        assertEquals("js", MimeTypeMapUtils.getFileAssetsFromUrl("http://h.com/a.js?v=1#x?y.css"));
        // A dot in a directory name does not count: the last segment, "page", has no extension.
        assertEquals("", MimeTypeMapUtils.getFileAssetsFromUrl("http://h.com/dir.v2/page"));
        assertEquals("", MimeTypeMapUtils.getFileAssetsFromUrl(null));
        assertEquals("text/html", MimeTypeMapUtils.getMimeTypeFromUrl("https://h.com/End.HTML?x=1#top"));
        assertNull(MimeTypeMapUtils.getMimeTypeFromUrl("https://h.com/page"));
    }
}
