// Stand-in for ExoPlayer's ExoPlaybackException: a playback failure with its type.
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * Only the source and out-of-memory types exist in this stub.
 */
public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_OUT_OF_MEMORY = 4;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public static ExoPlaybackException createForOutOfMemory(OutOfMemoryError cause) {
        return new ExoPlaybackException(TYPE_OUT_OF_MEMORY, cause);
    }
}
