// Stand-in for ExoPlayer's DataSource: only the types, as the media source factories take them.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
