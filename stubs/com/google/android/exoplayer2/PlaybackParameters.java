// Stand-in for ExoPlayer's PlaybackParameters: only the speed, always normal here.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

    public final float speed;

    private PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
