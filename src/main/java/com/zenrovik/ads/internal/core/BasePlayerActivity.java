/*
 * Plays a campaign's video in a full-screen ExoPlayer with no on-screen controls and reports
 * playback to overridable hooks. A subclass calls prepare once its layout with player_view is set.
 * Player state changes then go to onPlayerIdle, onPlayerBuffering, onPlayerReady and
 * onPlayerCompleted. updateProgress polls position and duration by posting updateProgressAction on
 * the view and passes millisecond values to onProgressChanged. The resume and resumeForce flags
 * decide whether lifecycle resumes and the ready state may start playback.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zenrovik.ads.R;
import com.zenrovik.ads.internal.IOUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.model.UICampaign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BasePlayerActivity extends Activity implements Player.EventListener {
    /**
     * Upper bound, in milliseconds, on the delay between progress polls; buffering or
     * paused-but-not-ended states poll at exactly this rate.
     */
    private static final long MAX_UPDATE_INTERVAL_MS = 1_000L;
    public static final int DEFAULT_TIME_BAR_MIN_UPDATE_INTERVAL_MS = 200;

    private SimpleExoPlayer player;
    private PlayerView playerView;
    private long prepareTime;

    /**
     * Cleared by pausePlayer and set by resumePlayer; onPlayerReady only starts playback while it
     * is true, so an activity paused during buffering stays paused once ready.
     */
    private boolean resume = true;
    /**
     * When false, resumePlayer does nothing, so a subclass can keep playback paused across
     * onResume until resumePlayerForce is called.
     */
    private boolean resumeForce = true;

    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Checks by reflection whether ProgressiveMediaSource exists in the ExoPlayer library present
     * at runtime; a failed lookup is logged and yields null, which makes prepare fall back to
     * ExtractorMediaSource.
     */
    private static Class getProgressiveMediaSourceClass() {
        try {
            return Class.forName("com.google.android.exoplayer2.source.ProgressiveMediaSource");
        } catch (Throwable throwable) {
            Log.printStackTrace(throwable);
            return null;
        }
    }

    /**
     * Must run after the content view is set, because player_view is looked up here, and the
     * campaign must also implement ResourceApi or the cast below throws. Playback is not started
     * here; it starts in onPlayerReady when resume is true.
     */
    protected void prepare(UICampaign campaign) {
        player = ExoPlayerFactory.newSimpleInstance(this);
        playerView = findViewById(R.id.player_view);
        playerView.setUseController(false);
        playerView.setPlayer(player);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "wudi"));
        BaseMediaSource source;
        if (getProgressiveMediaSourceClass() != null) {
            source = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(campaign.getUIPlayUrl()));
        } else {
            source = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(campaign.getUIPlayUrl()));
        }
        player.addListener(this);
        player.prepare(source);
        // Start of the window that onPlayerError uses to tell a bad source from a later playback
        // failure.
        prepareTime = SystemClock.elapsedRealtime();
        ((ResourceApi) campaign).reportImpression(campaign, getUserAgent());
    }

    protected ExoPlayer getPlayer() {
        return player;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        switch (playbackState) {
            case Player.STATE_IDLE: {
                onPlayerIdle(player);
                break;
            }
            case Player.STATE_BUFFERING: {
                onPlayerBuffering(player);
                break;
            }
            case Player.STATE_READY: {
                onPlayerReady(player);
                break;
            }
            case Player.STATE_ENDED: {
                onPlayerCompleted(player);
                break;
            }
            default:
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        updateProgress();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        updateProgress();
    }

    /**
     * Hides the view and stops polling through onPlayerCompleted first, then logs the error type
     * and stack trace as JSON. For example, an error 2 s after prepare reaches onSourceError,
     * while one at 5 s does not.
     */
    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        onPlayerCompleted(player);

        Utils.safeRun(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("type", String.valueOf(error.type));
                map.put("error", IOUtils.printStackTrace(error));
                log("PlayerError", new JSONObject(map).toString());
            }
        });
        if (error == null) {
            return;
        }
        // Out-of-memory errors never reach onSourceError.
        if (error.type == ExoPlaybackException.TYPE_OUT_OF_MEMORY) {
            return;
        }
        // Only errors shortly after prepare are treated as source errors
        long current = SystemClock.elapsedRealtime();
        if (current - prepareTime > 3_000) {
            return;
        }
        onSourceError();
    }

    protected void onSourceError() {
    }

    protected void log(String message, String exception) {
    }

    protected void onPlayerReady(ExoPlayer player) {
        updateProgress();

        if (resume) {
            player.setPlayWhenReady(true);
        }
    }

    protected void onPlayerBuffering(ExoPlayer player) {
    }

    protected void onPlayerIdle(ExoPlayer player) {
    }

    /**
     * Delivers one last progress update before hiding the view and cancelling any pending poll.
     */
    protected void onPlayerCompleted(ExoPlayer player) {
        updateProgress();
        if (playerView != null) {
            playerView.setVisibility(View.GONE);
            playerView.removeCallbacks(updateProgressAction);
        }
    }

    protected void onProgressChanged(ExoPlayer player, int position, int totalTime) {
    }

    protected String getUserAgent() {
        return "";
    }

    /**
     * Duration or position that is unknown counts as 0, and progress is clamped to the total.
     * Polling stops once progress equals a nonzero total, or when the player is ended or idle.
     * While playing, the next poll is aimed at the next whole media second, scaled by speed and
     * kept within 200–1000 ms. For example, position 2300 at speed 1 gives 700 ms, at speed 2
     * gives 350 ms, and position 2950 gives 50 ms, raised to 200.
     */
    private void updateProgress() {
        if (playerView == null) {
            return;
        }
        long duration = this.player.getDuration();
        long position = this.player.getCurrentPosition();
        int totalTime = getTimeFromExoTime(duration);
        int progress = Math.min(getTimeFromExoTime(position), totalTime);
        onProgressChanged(this.player, progress, totalTime);

        // Drops any queued poll before scheduling a new one, so at most one updateProgressAction
        // is pending.
        playerView.removeCallbacks(updateProgressAction);
        int playbackState = player == null ? Player.STATE_IDLE : player.getPlaybackState();
        if (totalTime == progress && totalTime != 0) {
            return;
        }
        if (playbackState == Player.STATE_READY && player.getPlayWhenReady()) {
            long mediaTimeDelayMs = MAX_UPDATE_INTERVAL_MS;
            long mediaTimeUntilNextFullSecondMs = Math.min(mediaTimeDelayMs, mediaTimeDelayMs - position % mediaTimeDelayMs);
            float playbackSpeed = player.getPlaybackParameters().speed;
            // A speed of zero or less would make the division meaningless, so the full 1000 ms
            // interval is used instead.
            long delayMs = playbackSpeed > 0 ? (long) (mediaTimeUntilNextFullSecondMs / playbackSpeed)
                    : MAX_UPDATE_INTERVAL_MS;
            delayMs = Util.constrainValue(delayMs, DEFAULT_TIME_BAR_MIN_UPDATE_INTERVAL_MS, MAX_UPDATE_INTERVAL_MS);
            playerView.postDelayed(updateProgressAction, delayMs);
        } else if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
            //ignore it
        } else {
            playerView.postDelayed(updateProgressAction, MAX_UPDATE_INTERVAL_MS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayer();
    }

    /**
     * Playback is not restarted for a player that has already ended, so a finished video stays on
     * its final state.
     */
    protected void resumePlayer() {
        if (!resumeForce) {
            return;
        }
        resume = true;
        updateProgress();
        if (getPlayer() != null && getPlayer().getPlaybackState() != ExoPlayer.STATE_ENDED) {
            getPlayer().setPlayWhenReady(true);
        }
    }

    protected void pausePlayer() {
        resume = false;
        if (getPlayer() != null && getPlayer().getPlaybackState() != ExoPlayer.STATE_ENDED) {
            getPlayer().setPlayWhenReady(false);
        }
    }

    /**
     * Clears the block set by pausePlayerForce and then resumes as a normal lifecycle resume
     * would.
     */
    protected void resumePlayerForce() {
        resumeForce = true;
        resumePlayer();
    }

    /**
     * Pauses and keeps later onResume calls from restarting playback until resumePlayerForce.
     */
    protected void pausePlayerForce() {
        resumeForce = false;
        pausePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and cancels pending polls so no updateProgressAction runs against a
        // released player.
        if (player != null) {
            player.release();
        }
        if (playerView != null) {
            playerView.removeCallbacks(updateProgressAction);
        }
    }

    /**
     * Maps ExoPlayer's unknown-time markers C.TIME_UNSET and Long.MIN_VALUE to 0 before narrowing
     * to int milliseconds.
     */
    private int getTimeFromExoTime(long exoTime) {
        if (exoTime == C.TIME_UNSET || exoTime == Long.MIN_VALUE) {
            exoTime = 0;
        }
        return (int) exoTime;
    }

}
