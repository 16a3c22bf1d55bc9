// Stand-in for ExoPlayer's BaseMediaSource: a media source that keeps the Uri it plays, which
// the stand-in player opens.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public abstract class BaseMediaSource implements MediaSource {
    private final Uri mUri;

    protected BaseMediaSource(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
