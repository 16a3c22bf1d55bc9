// Stand-in for ExoPlayer's PlayerView: a plain dark frame standing where the video is drawn.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private Player mPlayer;
    private boolean mUseController = true;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x10, 0x10, 0x10));
    }

    public void setUseController(boolean useController) {
        mUseController = useController;
    }

    public void setPlayer(Player player) {
        mPlayer = player;
    }
}
