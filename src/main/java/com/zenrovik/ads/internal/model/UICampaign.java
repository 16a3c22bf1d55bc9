package com.zenrovik.ads.internal.model;

/**
 * What the player screen shows of a campaign.
 */
public interface UICampaign {
    boolean isPlayable();

    /**
     * The local path of the downloaded video.
     */
    String getUIPlayUrl();

    /**
     * 7: the end card is an HTML page URL; otherwise it is an image URL.
     */
    int getUIEndType();

    String getUIEndCard();

    String getUIIcon();

    String getUITitle();

    String getUIDescription();

    String getUIButtonText();
}
