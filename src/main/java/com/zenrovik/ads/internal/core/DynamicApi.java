/*
 * Supplies the SDK initializer and creates rewarded-video instances.
 */
package com.zenrovik.ads.internal.core;

public interface DynamicApi {
    SdkInitializer getSdkInitializer();

    WudiRewardedVideo newWudiRewardedVideo();
}
