package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.widget.ImageView;

import com.zenrovik.ads.internal.model.UICampaign;

/*package*/ interface ResourceApi {
    void dispatchRewardedVideoClosed();
    void dispatchRewardedVideoStarted();
    void dispatchRewardedVideoCompleted();
    void dispatchRewardedVideoClicked(UICampaign campaign, Activity activity);
    void loadImage(ImageView imageView, String imageResource);
    void clearCampaign(UICampaign campaign);

    void reportAge(boolean isOver13);
    void log(String message, String body);
    void reportImpression(UICampaign campaign, String userAgent);

    void getRewardedVideo();
}
