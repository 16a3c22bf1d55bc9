/*
 * Shows a campaign in PlayerActivity and checks what a click does. A normal campaign opens the
 * store page with ACTION_VIEW and sends a report to app_store/jump. A report answered with a
 * nonzero code is sent again three more times. A redirect campaign opens the jump URL in
 * WebViewActivity instead of the store.
 */
package com.zenrovik.ads.internal.core;

import static com.zenrovik.ads.internal.core.SdkSupport.app;
import static com.zenrovik.ads.internal.core.SdkSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenrovik.ads.R;
import com.zenrovik.ads.internal.cache.WudiPre;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClickTest {

    /** Loads campaigns, shows the campaign and waits for its impression report. */
    private static PlayerActivity show(String campaigns) throws Exception {
        SdkSupport.load(campaigns);
        WudiPre.setAgeCollected();
        video.showRewardedVideo();
        PlayerActivity activity = SdkSupport.play().get();
        // Waiting for the impression report ensures the show has finished before any click is
        // made.
        SdkSupport.request("reward_video/report/impression", 1);
        return activity;
    }

    @Test
    public void theButtonOpensGooglePlayAndReportsTheClick() throws Exception {
        show(null).findViewById(R.id.btn_media).performClick();

        // Exactly one "clicked" event is fired for the button press.
        assertEquals(1, SdkSupport.count("clicked"));
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzle", store.getDataString());
        assertEquals("301", SdkSupport.request("app_store/jump", 1).fields.get("sub_task_id"));
    }

    @Test
    public void theClickReportIsSentThreeTimesMoreWhileTheAnswerIsNotCodeZero() throws Exception {
        PlayerActivity activity = show(null);
        // Every request through the proxy is answered with code 1 from now on, so no click report
        // is accepted.
        List<String> asked = SdkSupport.proxy("{\"code\":1,\"data\":\"busy\"}");
        activity.findViewById(R.id.btn_media).performClick();

        // 4 is the first send plus three retries; settling and then counting again proves there is
        // no fifth.
        SdkSupport.await(() -> asked.stream().filter(url -> url.contains("/app_store/jump?")).count() == 4);
        SdkSupport.settle();
        assertEquals(4, asked.stream().filter(url -> url.contains("/app_store/jump?")).count());
    }

    @Test
    public void aRedirectCampaignOpensTheJumpUrlInTheWebView() throws Exception {
        // Setting is_redirect to "1" sends the click through the jump URL instead of the store.
        ViewGroup frame = show(SdkSupport.campaigns.replace("\"is_redirect\": \"0\"", "\"is_redirect\": \"1\"")).findViewById(R.id.frame);
        frame.getChildAt(3).performClick(); // the overlay over the video

        assertEquals(1, SdkSupport.count("clicked"));
        // The click starts WebViewActivity with the jump URL as its data; the URL begins with idfa
        // and carries the app's package as bundle_id.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getDataString();
        assertTrue(url, url.startsWith("http://play.adnetwork.example/api/app_store/jump?idfa="));
        assertTrue(url, url.contains("&bundle_id=" + app().getPackageName() + "&"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is the first child of the page's content, and it loads exactly the URL from
        // the intent.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
