package com.zenrovik.ads;

import android.content.Context;

import com.zenrovik.ads.internal.core.DynamicApiFactory;

/**
 * The SDK's start. init keeps the application context, which the rest of the SDK reads through
 * getContext, and hands the keys and the listener to DynamicApiFactory.
 */
public final class WudiAd {
    private static Context sContext;

    private WudiAd() {
    }

    public static void init(Context context, String appKey, String appSecret, SdkInitializedListener listener) {
        sContext = context.getApplicationContext();
        DynamicApiFactory.init(context, appKey, appSecret, listener);
    }

    /**
     * The application context kept by init; null before init.
     */
    public static Context getContext() {
        return sContext;
    }

    public static String getPackageName() {
        return sContext.getPackageName();
    }
}
