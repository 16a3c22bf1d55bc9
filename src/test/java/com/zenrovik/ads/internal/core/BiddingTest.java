/*
 * Loads campaigns and the eCPM table through SdkSupport, then checks which networks
 * hasRewardedVideo lets win against the campaign's bid, and what goes to reward_video/report/bid.
 * A losing network is reported at once with winner 0. A winning one is reported with winner 1 only
 * when the ad is shown.
 */
package com.zenrovik.ads.internal.core;

import static com.zenrovik.ads.internal.core.SdkSupport.app;
import static com.zenrovik.ads.internal.core.SdkSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The stand-in's eCPM table: refer value 10, admob 8, unity 20; its campaign bids 12.5. */
@RunWith(RobolectricTestRunner.class)
public class BiddingTest {

    private static void loadWithTable() throws Exception {
        SdkSupport.load();
        // The table arrives asynchronously, so every check waits until admob's eCPM reads 8.
        SdkSupport.await(() -> video.getNetworkEcpm("admob") == 8);
    }

    @Test
    public void aLostBidIsReportedAndAWonOneIsReportedOnShow() throws Exception {
        loadWithTable();
        // unity's 20 is above the bid of 12.5, so it wins over the campaign: hasRewardedVideo is
        // false and the report carries both prices with winner 0.
        assertFalse(video.hasRewardedVideo("unity"));
        Map<String, String> lost = SdkSupport.request("reward_video/report/bid", 1).fields;
        assertEquals("unity 20.0 101 12.5 0", lost.get("network_id") + " " + lost.get("bid_ecpm") + " " + lost.get("ad_id")
                + " " + lost.get("ecpm") + " " + lost.get("winner"));

        assertTrue(video.hasRewardedVideo("admob"));
        // Settling and then counting one report proves the win is not reported by
        // hasRewardedVideo; the second report appears only after showRewardedVideo.
        SdkSupport.settle();
        assertEquals(1, SdkSupport.requests("reward_video/report/bid").size());
        video.showRewardedVideo();
        Map<String, String> won = SdkSupport.request("reward_video/report/bid", 2).fields;
        assertEquals("admob 8.0 101 12.5 1", won.get("network_id") + " " + won.get("bid_ecpm") + " " + won.get("ad_id")
                + " " + won.get("ecpm") + " " + won.get("winner"));
        SdkSupport.idle();
        assertEquals(PlayerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownNetworkNeverWinsAndTheDeprecatedFormsCompareWithTheReferValue() throws Exception {
        loadWithTable();
        // An unknown network reads -1 and never wins.
        assertEquals(-1, video.getNetworkEcpm("ironsource"), 0);
        assertFalse(video.hasRewardedVideo("ironsource"));
        // The double forms compare with the refer value of 10: 10.0 does not win, while 9.99 does.
        // Showing through this form sends no bid report at all.
        assertFalse(video.hasRewardedVideo(10.0));
        assertTrue(video.hasRewardedVideo(9.99));
        video.showRewardedVideo(9.99);
        SdkSupport.idle();
        assertNotNull(shadowOf(app()).getNextStartedActivity());
        SdkSupport.settle();
        assertTrue(SdkSupport.requests("reward_video/report/bid").isEmpty());
    }
}
