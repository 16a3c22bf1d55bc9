/*
 * Parses one campaign entry in full in the constructor and exposes its fields. As a UICampaign it
 * feeds the player: the video path, end card and icon all come from the nested Media. The campaign
 * counts as playable only while that media's downloaded file exists. Missing numeric keys read as
 * 0, and the media object may be absent.
 */
package com.zenrovik.ads.internal.model;

import org.json.JSONObject;

import java.io.File;

/**
 * One video of the campaign list, read from its JSON object. ids are longs; ecpm, is_redirect and
 * is_normal are strings.
 */
public class Campaign implements UICampaign {
    private final long ad_id;
    private final long campaign_id;
    private final long sub_task_id;
    private final String ecpm;
    private final String is_redirect;
    private final String is_normal;
    private final String bundle_id;
    private final String download_url;
    private final String title;
    private final String description;
    private final String button_text;
    private final int end_type;
    private final Media media;

    Campaign(JSONObject object) {
        ad_id = object.optLong("ad_id");
        campaign_id = object.optLong("campaign_id");
        sub_task_id = object.optLong("sub_task_id");
        ecpm = ServerModel.optString(object, "ecpm");
        is_redirect = ServerModel.optString(object, "is_redirect");
        is_normal = ServerModel.optString(object, "is_normal");
        bundle_id = ServerModel.optString(object, "bundle_id");
        download_url = ServerModel.optString(object, "download_url");
        title = ServerModel.optString(object, "title");
        description = ServerModel.optString(object, "description");
        button_text = ServerModel.optString(object, "button_text");
        end_type = object.optInt("end_type");
        // optJSONObject gives null when "media" is missing or is not an object, which leaves media
        // null and the campaign never valid.
        JSONObject mediaObject = object.optJSONObject("media");
        media = mediaObject == null ? null : new Media(mediaObject);
    }

    public long getAd_id() {
        return ad_id;
    }

    public long getCampaign_id() {
        return campaign_id;
    }

    public long getSub_task_id() {
        return sub_task_id;
    }

    public String getEcpm() {
        return ecpm;
    }

    public String getIs_redirect() {
        return is_redirect;
    }

    public String getIs_normal() {
        return is_normal;
    }

    public String getBundle_id() {
        return bundle_id;
    }

    public String getDownload_url() {
        return download_url;
    }

    public Media getMedia() {
        return media;
    }

    /**
     * Valid while its media has been downloaded and the file is still there.
     */
    public boolean isValid() {
        // Checks the disk on every call, so a file deleted after the download turns a valid
        // campaign invalid.
        return media != null && new File(media.getStoragePath()).exists();
    }

    @Override
    public boolean isPlayable() {
        return isValid();
    }

    @Override
    public String getUIPlayUrl() {
        // The play URL is the local file path, not the remote URL; with media null this throws, so
        // check isPlayable first.
        return media.getStoragePath();
    }

    @Override
    public int getUIEndType() {
        // Reads 0 when the JSON has no end_type.
        return end_type;
    }

    @Override
    public String getUIEndCard() {
        return media.getEnd_card();
    }

    @Override
    public String getUIIcon() {
        return media.getIcon();
    }

    @Override
    public String getUITitle() {
        return title;
    }

    @Override
    public String getUIDescription() {
        return description;
    }

    @Override
    public String getUIButtonText() {
        return button_text;
    }
}
