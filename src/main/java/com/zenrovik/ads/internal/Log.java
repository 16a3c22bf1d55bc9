package com.zenrovik.ads.internal;

/**
 * The SDK's logging, over android.util.Log. Every tag gets the same prefix, so the SDK's lines
 * can be picked out of the log.
 */
public final class Log {
    private static final String TAG_PREFIX = "WudiAd.";

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(TAG_PREFIX + tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(TAG_PREFIX + tag, message);
    }

    public static void printStackTrace(Throwable t) {
        android.util.Log.e(TAG_PREFIX + "Error", String.valueOf(t), t);
    }
}
