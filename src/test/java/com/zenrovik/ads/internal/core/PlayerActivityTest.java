/*
 * Drives PlayerActivity under Robolectric through the SdkSupport helpers, with each test following
 * the same order. The test loads a campaign from the local AdServer, asks the shared video object
 * to show it, builds the activity from the intent the SDK started, then advances the main looper's
 * clock to step through playback. Results are read from three places: the listener events, the
 * server requests recorded since the last init, and the activity's views. The init inside load
 * resets the SDK's statics, so no test depends on another. Tests that mark the age as collected
 * skip the age dialog, which would otherwise hold playback at position 0.
 */
package com.zenrovik.ads.internal.core;

import static com.zenrovik.ads.internal.core.SdkSupport.app;
import static com.zenrovik.ads.internal.core.SdkSupport.idleFor;
import static com.zenrovik.ads.internal.core.SdkSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.zenrovik.ads.R;
import com.zenrovik.ads.internal.cache.CacheWebView;
import com.zenrovik.ads.internal.cache.WudiPre;
import com.zenrovik.ads.internal.model.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Polls through SdkSupport.await, which idles the main looper between checks and fails after
     * 10 s, until the view holds a BitmapDrawable; only then is the cast safe.
     */
    private static Bitmap bitmap(ImageView view) {
        SdkSupport.await(() -> view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void playsReportsAndEndsOnTheImageEndCard() throws Exception {
        SdkSupport.load();
        // Without this the age dialog appears and playback stays at 0, as the third test shows.
        WudiPre.setAgeCollected();
        video.showRewardedVideo();
        ActivityController<PlayerActivity> controller = SdkSupport.play();
        PlayerActivity activity = controller.get();
        // A second show while the player is up must start no second activity, which the next
        // assertion checks.
        video.showRewardedVideo();
        SdkSupport.idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(SdkSupport.events.contains("started"));
        // Blocks until the first impression report arrives; its ua field must equal the activity's
        // user agent and be browser-like.
        String ua = SdkSupport.request("reward_video/report/impression", 1).fields.get("ua");
        assertEquals(activity.getUserAgent(), ua);
        assertTrue(ua, ua.startsWith("Mozilla/"));

        // After 2500 ms of clock the bar's max is 4000 and its progress is checked against 2000
        // with a 100 tolerance.
        idleFor(2500);
        ProgressBar progress = activity.findViewById(R.id.my_progress);
        assertEquals(4000, progress.getMax());
        assertEquals(2000, progress.getProgress(), 100);
        ImageView volume = activity.findViewById(R.id.img_volume);
        Player.AudioComponent audio = (Player.AudioComponent) activity.getPlayer();
        // The first click selects the icon and sets the player volume to 0; the second deselects
        // it and restores 1.
        volume.performClick();
        assertTrue(volume.isSelected());
        assertEquals(0, audio.getVolume(), 0);
        volume.performClick();
        assertFalse(volume.isSelected());
        assertEquals(1, audio.getVolume(), 0);
        assertFalse(SdkSupport.events.contains("completed"));
        // Back during playback is ignored: the activity keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // 2500 + 2000 = 4500 ms passes the 4000 ms maximum, so completion fires and the end card
        // is shown.
        idleFor(2000);
        assertTrue(SdkSupport.events.contains("completed"));
        Bitmap endCard = bitmap(activity.findViewById(R.id.img_main));
        assertEquals(320, endCard.getWidth());
        // The end card must be decoded from the storage path that Image gives for the end_card.png
        // URL.
        assertTrue(shadowOf(endCard).getCreatedFromPath().endsWith(new Image(SdkSupport.server.address() + "/media/end_card.png").getStoragePath()));
        Bitmap icon = bitmap(activity.findViewById(R.id.img_icon));
        assertEquals(64, icon.getWidth());
        assertNull(shadowOf(icon).getCreatedFromPath()); // RoundedCorners' own bitmap, not the decoded one
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_close).getVisibility());
        // Once the close button is visible, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The closed event is asserted only after destroy, not at finish.
        controller.pause().stop().destroy();
        assertTrue(SdkSupport.events.contains("closed"));
    }

    @Test
    public void htmlEndCardClosesAfterFiveSeconds() throws Exception {
        // Rewrites the served campaign's end_type and end-card file, so that an HTML end card is
        // loaded into a CacheWebView instead of an image.
        SdkSupport.load(SdkSupport.campaigns.replace("\"end_type\": 1", "\"end_type\": 7").replace("end_card.png", "end_card.html"));
        WudiPre.setAgeCollected();
        video.showRewardedVideo();
        PlayerActivity activity = SdkSupport.play().get();

        idleFor(4000);
        ViewGroup frame = activity.findViewById(R.id.frame);
        // The web view is expected as the frame's fourth child (index 3).
        CacheWebView web = (CacheWebView) frame.getChildAt(3);
        assertEquals(SdkSupport.server.address() + "/media/end_card.html", shadowOf(web).getLastLoadedUrl());
        TextView count = activity.findViewById(R.id.tv_close);
        View close = activity.findViewById(R.id.img_close);
        // The countdown reads 5 at the end of the video and 1 after 4000 ms, one step per second;
        // close stays gone and back is ignored until one more second passes.
        assertEquals("5", count.getText().toString());
        idleFor(4000);
        assertEquals("1", count.getText().toString());
        assertEquals(View.GONE, close.getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        idleFor(1000);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAgeQuestionHoldsTheFirstShowAndIsAnsweredOnce() throws Exception {
        // No setAgeCollected here, so the age dialog must show and playback is held: after 2000 ms
        // the position is still 0.
        SdkSupport.load();
        video.showRewardedVideo();
        ActivityController<PlayerActivity> first = SdkSupport.play();
        AlertDialog age = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(age.isShowing());
        idleFor(2000);
        assertEquals(0, first.get().getPlayer().getCurrentPosition());

        // Answering no resumes playback (about 1000 ms after 1000 ms of clock) and sends one
        // collect call with valid_age "0".
        age.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(1000);
        assertEquals(1000, first.get().getPlayer().getCurrentPosition(), 100);
        assertEquals("0", SdkSupport.request("reward_video/collect", 1).fields.get("valid_age"));
        first.pause().stop().destroy();

        // The second show reuses the answered state: no new dialog, playback starts at once, and
        // after settle there is still one collect call.
        video.showRewardedVideo();
        PlayerActivity second = SdkSupport.play().get();
        idleFor(1000);
        assertSame(age, ShadowDialog.getLatestDialog());
        assertEquals(1000, second.getPlayer().getCurrentPosition(), 100);
        SdkSupport.settle();
        assertEquals(1, SdkSupport.requests("reward_video/collect").size());
    }

    @Test
    public void onlyAnEarlySourceErrorClearsTheMediaAndEveryErrorIsLogged() throws Exception {
        SdkSupport.load();
        WudiPre.setAgeCollected();
        File media = new File(new Image(SdkSupport.server.address() + "/media/video.mp4").getStoragePath());
        video.showRewardedVideo();
        ActivityController<PlayerActivity> first = SdkSupport.play();
        first.get().onPlayerError(ExoPlaybackException.createForOutOfMemory(new OutOfMemoryError()));
        idleFor(3500);
        first.get().onPlayerError(ExoPlaybackException.createForSource(new IOException("late")));
        assertTrue(media.exists());
        first.pause().stop().destroy();

        // Waits for the third loaded event since init before showing again.
        SdkSupport.await(() -> SdkSupport.count("loaded") == 3);
        video.showRewardedVideo();
        PlayerActivity second = SdkSupport.play().get();
        idleFor(2500);
        second.onPlayerError(ExoPlaybackException.createForSource(new IOException("early")));
        assertFalse(media.exists());

        // Waits for the third log call; each must be a PlayerError, and their msg1 values together
        // must hold the type entry and both messages.
        SdkSupport.request("log", 3);
        String logs = "";
        for (AdServer.Request log : SdkSupport.requests("log")) {
            assertEquals("PlayerError", log.fields.get("event"));
            logs += log.fields.get("msg1");
        }
        assertTrue(logs.contains("\"type\":\"4\"") && logs.contains("late") && logs.contains("early"));
    }
}
