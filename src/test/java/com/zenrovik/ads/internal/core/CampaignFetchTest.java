/*
 * Runs the campaign list fetch end to end against the local AdServer. The served video is
 * downloaded whole, and the country and group in the list answer reach the player intent and the
 * impression report. Each answer's code sets when the next fetch is made. A download that fails
 * verification is tried twice in all and leaves no file.
 */
package com.zenrovik.ads.internal.core;

import static com.zenrovik.ads.internal.core.SdkSupport.FETCH;
import static com.zenrovik.ads.internal.core.SdkSupport.app;
import static com.zenrovik.ads.internal.core.SdkSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.zenrovik.ads.R;
import com.zenrovik.ads.internal.model.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CampaignFetchTest {

    private static File file(String name) {
        // Image's storage path is where a media URL is written locally, so file() names the local
        // copy of a served file.
        return new File(new Image(SdkSupport.server.address() + "/media/" + name).getStoragePath());
    }

    @Test
    public void theCampaignIsDownloadedAndShownWithItsCountryAndGroup() throws Exception {
        // Changing the country to "DE" and the group to 2 makes both values traceable to the
        // intent extra and the impression report.
        SdkSupport.load(SdkSupport.campaigns.replace("\"US\"", "\"DE\"").replace("\"group\": 1", "\"group\": 2"));
        File media = file("video.mp4");
        assertEquals(new File("stubs/adserver/media/video.mp4").length(), media.length());
        // The finished download has the served length and leaves no ".tmp" file beside it.
        assertFalse(new File(media + ".tmp").exists());

        assertTrue(video.hasRewardedVideo());
        video.showRewardedVideo();
        PlayerActivity activity = SdkSupport.play().get();
        Intent intent = activity.getIntent();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("group", 0));
        assertEquals("Puzzle Quest", ((TextView) activity.findViewById(R.id.tv_extra_title)).getText().toString());
        assertEquals("DE", SdkSupport.request("reward_video/report/impression", 1).fields.get("country"));
    }

    /** Waits until a fetch is due, answers the next one with next, and checks it comes after seconds, not before. */
    private static void askedAgainAfter(int seconds, String next) throws Exception {
        // The delay under test was set by the previous answer. next answers the fetch that is now
        // due and sets the delay checked by the following call.
        SdkSupport.await(() -> SdkSupport.handler().hasMessages(FETCH));
        SdkSupport.answer(next);
        int fetches = SdkSupport.requests("reward_video/list").size();
        // With 60 seconds, the clock runs 59,000 ms with the fetch still queued, then 1,000 ms
        // more, and fetch number fetches+1 must arrive.
        SdkSupport.idleFor(seconds * 1000L - 1000);
        assertTrue(SdkSupport.handler().hasMessages(FETCH));
        SdkSupport.idleFor(1000);
        SdkSupport.request("reward_video/list", fetches + 1);
    }

    @Test
    public void theAnswerSetsWhenToAskAgain() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzle";
        shadowOf(app().getPackageManager()).installPackage(installed);
        SdkSupport.init(null);

        // Installed packages go to the first reward_video/dislike request as a JSON array in
        // "installed".
        assertEquals("[\"com.example.puzzle\"]", SdkSupport.request("reward_video/dislike", 1).fields.get("installed"));
        // Code 10000 downloads nothing and fires no "loaded" event; the next call shows it
        // schedules another fetch after 60 seconds.
        askedAgainAfter(60, "{\"code\":10000}");
        assertFalse(file("video.mp4").exists());
        assertFalse(SdkSupport.events.contains("loaded"));
        // Code 0 with no data sets 120 seconds, and code 10001 stops fetching altogether.
        askedAgainAfter(60, "{\"code\":0,\"country\":\"US\"}");
        askedAgainAfter(120, "{\"code\":10001}");
        SdkSupport.settle();
        // After 10001 nothing is queued, and an hour later there are still 4 fetches: the first
        // plus the three answered here.
        assertFalse(SdkSupport.handler().hasMessages(FETCH));
        SdkSupport.idleFor(3_600_000);
        SdkSupport.settle();
        assertEquals(4, SdkSupport.requests("reward_video/list").size());
    }

    @Test
    public void aFailedDownloadIsTriedOnceMoreAndLeavesNoFile() throws Exception {
        SdkSupport.load();
        List<String> asked = SdkSupport.proxy(""); // answers an empty body: the file doesn't verify
        Image image = new Image(SdkSupport.server.address() + "/media/icon.png");
        ResourceManager.getInstance().download(image);

        // Two requests are the first attempt and one retry. Settling and then counting again
        // proves there is no third.
        SdkSupport.await(() -> asked.size() == 2 && !DownloadManager.isDownloading(image));
        SdkSupport.settle();
        assertEquals(2, asked.size());
        // The failed verification leaves neither the final file nor its ".tmp" file.
        assertFalse(new File(image.getStoragePath()).exists());
        assertFalse(new File(image.getStoragePath() + ".tmp").exists());
    }
}
