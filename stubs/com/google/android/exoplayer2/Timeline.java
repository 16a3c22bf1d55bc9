// Stand-in for ExoPlayer's Timeline: only the type, as the listener's signature names it.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
