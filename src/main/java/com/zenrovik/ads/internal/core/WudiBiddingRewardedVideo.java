package com.zenrovik.ads.internal.core;

public interface WudiBiddingRewardedVideo extends WudiRewardedVideo {
    double ECPM_NOT_DEFINE = -1;

    double getNetworkEcpm(String network);

    /**
     * @deprecated Use {@link WudiBiddingRewardedVideo#hasRewardedVideo(String)} instead.
     */
    @Deprecated
    boolean hasRewardedVideo(double ecpm);

    boolean hasRewardedVideo(String network);

    @Deprecated
    void showRewardedVideo(double ecpm);
}
