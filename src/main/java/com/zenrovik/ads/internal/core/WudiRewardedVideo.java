package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.WudiRewardedVideoListener;

public interface WudiRewardedVideo {
    /**
     * This method checks whether an rewarded video is ready.
     *
     * @return true if a rewarded video is ready to be shown, false otherwise
     */
    boolean hasRewardedVideo();

    /**
     * This method shows a rewarded video.
     */
    void showRewardedVideo();

    /**
     * This method lets you add an WudiRewardedVideoListener
     * to track the status of the rewarded video.
     *
     * @param listener WudiRewardedVideoListener to listen for the rewarded video status.
     */
    void addRewardedVideoListener(WudiRewardedVideoListener listener);

    /**
     * This method lets you remove a given WudiRewardedVideoListener.
     *
     * @param listener WudiRewardedVideoListener to remove
     */
    void removeRewardedVideoListener(WudiRewardedVideoListener listener);

    class Factory {
        public static WudiBiddingRewardedVideo create() {
            return ResourceManager.getInstance();
        }
    }
}
