// Stand-in for ExoPlayer's SimpleExoPlayer: decodes nothing; it reads the duration from the MP4
// file's 'mvhd' box and runs a clock on the main looper, with the states a real player passes.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays nothing: unlike the real player, it decodes no media and makes no sound, since the volume
 * is only stored. It reads only a local file path taken from a BaseMediaSource's Uri. After
 * prepare, a main-looper task reads the duration from the MP4 'mvhd' box as duration times 1000
 * over timescale, so 90000 at timescale 600 gives 150000 ms. It then passes through buffering to
 * ready at once, or reports a source error if the file cannot be read. While ready and set to
 * play, the position follows the elapsed-realtime clock, capped at the duration, and a delayed
 * task ends playback. Speed is always 1, setPlayWhenReady notifies no listener, and
 * onTimelineChanged and onPositionDiscontinuity are never called.
 */
public class SimpleExoPlayer implements ExoPlayer, Player.AudioComponent {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> mListeners = new ArrayList<>();

    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady = false;
    private long mDurationMs = C.TIME_UNSET;
    // Position when the clock last stopped, and the clock time when it last started.
    private long mPositionMs = 0;
    private long mStartRealtimeMs = 0;
    private float mVolume = 1f;
    private boolean mReleased = false;

    private final Runnable mEndAction = new Runnable() {
        @Override
        public void run() {
            setState(STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        if (mReleased) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        mState = STATE_IDLE;
        mDurationMs = C.TIME_UNSET;
        mPositionMs = 0;
        final Uri uri = mediaSource instanceof BaseMediaSource ? ((BaseMediaSource) mediaSource).getUri() : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long durationMs;
                try {
                    durationMs = readDurationMs(uri);
                } catch (IOException e) {
                    ExoPlaybackException error = ExoPlaybackException.createForSource(e);
                    for (EventListener listener : new ArrayList<>(mListeners)) {
                        if (mReleased) {
                            return;
                        }
                        listener.onPlayerError(error);
                    }
                    return;
                }
                setState(STATE_BUFFERING);
                if (mReleased) {
                    return;
                }
                mDurationMs = durationMs;
                setState(STATE_READY);
            }
        });
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mReleased || playWhenReady == mPlayWhenReady) {
            return;
        }
        stopClock();
        mPlayWhenReady = playWhenReady;
        startClock();
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (!isAdvancing()) {
            return mPositionMs;
        }
        long position = mPositionMs + SystemClock.elapsedRealtime() - mStartRealtimeMs;
        return Math.min(position, mDurationMs);
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return PlaybackParameters.DEFAULT;
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void release() {
        stopClock();
        mHandler.removeCallbacksAndMessages(null);
        mState = STATE_IDLE;
        mListeners.clear();
        mReleased = true;
    }

    @Override
    public void setVolume(float volume) {
        mVolume = volume;
    }

    @Override
    public float getVolume() {
        return mVolume;
    }

    private boolean isAdvancing() {
        return mPlayWhenReady && mState == STATE_READY;
    }

    // Freezes the position; called before anything that may stop the clock.
    private void stopClock() {
        if (isAdvancing()) {
            mPositionMs = getCurrentPosition();
            mHandler.removeCallbacks(mEndAction);
        }
    }

    // Restarts the clock if playback now advances, with the end due after the remaining time.
    private void startClock() {
        if (isAdvancing()) {
            mStartRealtimeMs = SystemClock.elapsedRealtime();
            mHandler.postDelayed(mEndAction, Math.max(0, mDurationMs - mPositionMs));
        }
    }

    private void setState(int state) {
        if (mReleased || state == mState) {
            return;
        }
        stopClock();
        mState = state;
        if (state == STATE_ENDED) {
            mPositionMs = mDurationMs;
        }
        startClock();
        for (EventListener listener : new ArrayList<>(mListeners)) {
            if (mReleased) {
                return;
            }
            listener.onPlayerStateChanged(mPlayWhenReady, state);
        }
    }

    private static long readDurationMs(Uri uri) throws IOException {
        String path = uri == null ? null : uri.getPath();
        if (path == null) {
            throw new IOException("No file path in " + uri);
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long durationMs = findMvhd(file, 0, file.length(), true);
            if (durationMs < 0) {
                throw new IOException("No 'mvhd' box in " + path);
            }
            return durationMs;
        }
    }

    // Walks the boxes in [start, end); descends into 'moov' only from the top level. Returns the
    // duration in ms from 'mvhd', or -1 when there is none.
    private static long findMvhd(RandomAccessFile file, long start, long end, boolean topLevel) throws IOException {
        long position = start;
        while (end - position >= 8) {
            file.seek(position);
            long size = file.readInt() & 0xFFFFFFFFL;
            int type = file.readInt();
            long headerSize = 8;
            if (size == 1) {
                size = file.readLong();
                headerSize = 16;
            } else if (size == 0) {
                size = end - position;
            }
            if (size < headerSize || position + size > end) {
                throw new IOException("Bad box size " + size + " at " + position);
            }
            long payload = position + headerSize;
            if (type == boxType("mvhd")) {
                return readMvhd(file, payload);
            }
            if (topLevel && type == boxType("moov")) {
                long durationMs = findMvhd(file, payload, position + size, false);
                if (durationMs >= 0) {
                    return durationMs;
                }
            }
            position += size;
        }
        return -1;
    }

    private static long readMvhd(RandomAccessFile file, long payload) throws IOException {
        file.seek(payload);
        int version = file.readUnsignedByte();
        long timescale;
        long duration;
        if (version == 1) {
            file.seek(payload + 20);
            timescale = file.readInt() & 0xFFFFFFFFL;
            duration = file.readLong();
        } else {
            file.seek(payload + 12);
            timescale = file.readInt() & 0xFFFFFFFFL;
            duration = file.readInt() & 0xFFFFFFFFL;
        }
        if (timescale == 0 || duration < 0) {
            throw new IOException("Bad 'mvhd' timescale " + timescale + " or duration " + duration);
        }
        return duration * 1000 / timescale;
    }

    private static int boxType(String name) {
        return (name.charAt(0) << 24) | (name.charAt(1) << 16) | (name.charAt(2) << 8) | name.charAt(3);
    }
}
