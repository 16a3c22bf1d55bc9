/*
 * Checks what WudiAd.init does at startup: cleanup of the wudi_ad cache directory, the advertising
 * id sent with the list request, the recorded version, and the choice between reusing a cached
 * eCPM table and fetching a new one. Before calling SdkSupport.load, tests prepare state the way a
 * former run would have left it. The prepared state is either files with backdated modification
 * times or an eCPM JSON string in the wudi.prop preferences. The last test shows that a live
 * PlayerActivity blocks any new show.
 */
package com.zenrovik.ads.internal.core;

import static com.zenrovik.ads.internal.core.SdkSupport.app;
import static com.zenrovik.ads.internal.core.SdkSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.cache.WudiPre;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
    /**
     * One day in milliseconds; the file ages below are built from it.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** Puts an eCPM table fetched at fetchTime (server seconds) in the SDK's prefs, as a former run left it. */
    private static void cacheEcpmTable(long fetchTime) {
        // commit writes synchronously, so the table is in the prefs before init reads them;
        // fetch_time is in seconds.
        app().getSharedPreferences("wudi.prop", Context.MODE_PRIVATE).edit().putString("ecpm_list",
                "{\"refer_value\":5,\"fetch_time\":" + fetchTime + ",\"list\":[{\"network_id\":\"cached\",\"worth\":3}]}").commit();
    }

    /**
     * Creates the file, with parent folders for nested names, and backdates its modification time
     * by age ms.
     */
    private static File file(File dir, String name, long age) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(System.currentTimeMillis() - age));
        return file;
    }

    @Test
    public void initCleansOldFilesCreatesIdRecordsVersionAndRestoresTheFreshEcpmTable() throws Exception {
        File dir = new File(app().getCacheDir(), "wudi_ad");
        // Ages of 3 days plus a minute and 4 days, nested included, must be deleted; 3 days minus
        // a minute must survive.
        File old = file(dir, "old", 3 * DAY + 60_000);
        File oldInside = file(dir, "sub/old", 4 * DAY);
        File recent = file(dir, "recent", 3 * DAY - 60_000);
        // A table fetched 3500 s ago counts as fresh (no ecpm/list call, cached worth 3 served);
        // the next test's 3600 s counts as stale.
        cacheEcpmTable(System.currentTimeMillis() / 1000 - 3500);

        SdkSupport.load();

        assertFalse(old.exists());
        assertFalse(oldInside.exists());
        assertTrue(recent.exists());
        String id = AdvertisingId.Holder.getAdvertisingTrackingId();
        assertFalse(id.isEmpty());
        assertEquals(id, SdkSupport.requests("reward_video/list").get(0).fields.get("idfa"));
        assertEquals(15, WudiPre.getVersion());
        assertEquals(3, video.getNetworkEcpm("cached"), 0);
        // Waits 300 ms so that a late ecpm/list call would show up before the check.
        SdkSupport.settle();
        assertTrue(SdkSupport.requests("reward_video/ecpm/list").isEmpty());
    }

    @Test
    public void aSecondInitWithTheIdKnownInitializesAndFetchesAgain() throws Exception {
        // The first init has already set the id; a second WudiAd.init must still call back and
        // send a second list request.
        SdkSupport.init(null);
        final boolean[] initialized = {false};

        WudiAd.init(app(), SdkSupport.KEY, SdkSupport.SECRET, () -> initialized[0] = true);

        SdkSupport.await(() -> initialized[0] && SdkSupport.requests("reward_video/list").size() == 2);
    }

    @Test
    public void aStaleEcpmTableIsFetchedAndKept() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        cacheEcpmTable(now - 3600);

        SdkSupport.load();

        SdkSupport.await(() -> video.getNetworkEcpm("unity") == 20);
        // After the fetch the cached entry is gone (-1), and the stored table is the new one with
        // a current fetch_time.
        assertEquals(-1, video.getNetworkEcpm("cached"), 0);
        assertEquals(1, SdkSupport.requests("reward_video/ecpm/list").size());
        JSONObject kept = new JSONObject(WudiPre.getEcpmList());
        assertTrue(kept.getLong("fetch_time") >= now);
        assertEquals("unity", kept.getJSONArray("list").getJSONObject(1).getString("network_id"));
    }

    @Test
    public void noShowWhileAPlayerActivityLives() throws Exception {
        SdkSupport.load();
        // A PlayerActivity created directly, not by the SDK, is enough to block showRewardedVideo
        // until it is destroyed.
        ActivityController<PlayerActivity> other = Robolectric.buildActivity(PlayerActivity.class).create();

        video.showRewardedVideo();
        SdkSupport.idle();
        assertNull(shadowOf(app()).getNextStartedActivity());

        other.destroy();
        video.showRewardedVideo();
        SdkSupport.idle();
        assertNotNull(shadowOf(app()).getNextStartedActivity());
    }
}
