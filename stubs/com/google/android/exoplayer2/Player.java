// Stand-in for ExoPlayer's Player interface (2.10/2.11 API): the states, calls and listener the
// callers use.
package com.google.android.exoplayer2;

/**
 * Only the members these callers use are declared; the real interface has many more.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int getPlaybackState();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    long getDuration();

    long getCurrentPosition();

    PlaybackParameters getPlaybackParameters();

    void addListener(EventListener listener);

    void release();

    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        default void onPositionDiscontinuity(int reason) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }

    interface AudioComponent {
        void setVolume(float volume);

        float getVolume();
    }
}
