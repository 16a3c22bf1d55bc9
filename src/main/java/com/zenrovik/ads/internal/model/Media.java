/*
 * Parsed in full from the campaign's media JSON; as a DownloadItem, its file name and its equality
 * both follow the video URL.
 */
package com.zenrovik.ads.internal.model;

import org.json.JSONObject;

/**
 * A campaign's media: the video at "url" (what is downloaded), its end card and icon URLs.
 */
public class Media extends DownloadItem {
    private final long media_id;
    private final String url;
    private final String end_card;
    private final String icon;

    Media(JSONObject object) {
        media_id = object.optLong("media_id");
        url = ServerModel.optString(object, "url");
        end_card = ServerModel.optString(object, "end_card");
        icon = ServerModel.optString(object, "icon");
    }

    public long getMedia_id() {
        return media_id;
    }

    public String getEnd_card() {
        return end_card;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public String myUrl() {
        return url;
    }

    @Override
    public String myUnique() {
        // The numeric media id, not the URL, identifies it in logs; a missing id reads as 0 and
        // gives "0".
        return String.valueOf(media_id);
    }
}
