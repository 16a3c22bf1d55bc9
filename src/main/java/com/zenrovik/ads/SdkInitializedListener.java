/*
 * Listener passed to WudiAd.init, which is told when initialization has finished.
 */
package com.zenrovik.ads;

public interface SdkInitializedListener {
    void onInitialized();
}
