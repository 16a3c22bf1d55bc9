package com.zenrovik.ads.internal;

import com.zenrovik.ads.SdkInitializedListener;

/**
 * Passes onInitialized on to the listener it wraps, which getOriginListener hands out.
 */
public class ForwardingSdkInitializedListener implements SdkInitializedListener {
    private final SdkInitializedListener mOriginListener;

    public ForwardingSdkInitializedListener(SdkInitializedListener listener) {
        mOriginListener = listener;
    }

    @Override
    public void onInitialized() {
        mOriginListener.onInitialized();
    }

    public SdkInitializedListener getOriginListener() {
        return mOriginListener;
    }
}
