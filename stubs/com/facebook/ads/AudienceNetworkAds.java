// Stand-in for Facebook Audience Network's AudienceNetworkAds: SDK initialisation, which here
// always succeeds and answers on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Initialisation here sets the flag at once and always reports success on the main looper without
 * doing any work, while the real SDK can report a failed result.
 */
public class AudienceNetworkAds {
    private static boolean sInitialized = false;

    private AudienceNetworkAds() {
    }

    public static boolean isInitialized(Context context) {
        return sInitialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private final boolean mSuccess;
        private final String mMessage;

        InitResult(boolean success, String message) {
            mSuccess = success;
            mMessage = message;
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    public static class InitSettingsBuilder {
        private InitListener mInitListener;

        InitSettingsBuilder() {
        }

        public InitSettingsBuilder withInitListener(InitListener initListener) {
            mInitListener = initListener;
            return this;
        }

        public void initialize() {
            sInitialized = true;
            final InitListener listener = mInitListener;
            if (listener == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitialized(new InitResult(true, "Initialized"));
                }
            });
        }
    }
}
