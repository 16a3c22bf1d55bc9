/*
 * Callbacks for a rewarded video's life: loaded, started, clicked, completed and closed.
 */
package com.zenrovik.ads;

public interface WudiRewardedVideoListener {
    void onRewardedVideoLoadSuccess();

    void onRewardedVideoStarted();

    void onRewardedVideoClosed();

    void onRewardedVideoClicked();

    void onRewardedVideoCompleted();
}
