package com.zenrovik.ads.internal;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import okhttp3.ResponseBody;

public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Closes the stream, if there is one; a failure to close is logged.
     */
    public static void closeStream(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * The throwable's stack trace, as printStackTrace would print it.
     */
    public static String printStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * Writes the whole body into file, replacing what the file held. Returns false (logged) when
     * reading or writing fails; the body is closed either way.
     */
    public static boolean writeResponseBodyToFile(ResponseBody body, File file) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = body.byteStream();
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            return true;
        } catch (IOException e) {
            Log.printStackTrace(e);
            return false;
        } finally {
            closeStream(inputStream);
            closeStream(outputStream);
        }
    }
}
