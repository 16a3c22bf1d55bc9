// Stand-in for Facebook Audience Network's AdError: why an ad failed to load.
package com.facebook.ads;

public class AdError {
    private final String mErrorMessage;

    AdError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
