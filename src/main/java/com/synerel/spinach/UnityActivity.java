/*
 * Hosts a UnityPlayer as the activity's whole content view and passes lifecycle, memory,
 * configuration, focus and input events on to it. onCreate builds the player only when no live
 * activity holds UnityPlayer.currentActivity. Otherwise the activity finishes itself and leaves
 * mUnityPlayer null, which is why each forwarding call checks for null first.
 */
package com.synerel.spinach;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class UnityActivity extends Activity {
    /**
     * Null when this instance finished itself in onCreate, so subclasses must check it before use.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features can't be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        //check is unityplayer already running
        if (UnityPlayer.currentActivity == null || UnityPlayer.currentActivity.isFinishing() || UnityPlayer.currentActivity.isDestroyed()) {
            // Reached when no activity holds the player, or when the one that does is finishing or
            // already destroyed.
            mUnityPlayer = new UnityPlayer(this);
            setContentView(mUnityPlayer);
            mUnityPlayer.requestFocus();
        } else {
            // Another live activity still holds the running player, so this duplicate closes and
            // mUnityPlayer stays null.
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only stores the intent so that later getIntent calls see it; nothing is passed to the
        // player.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (mUnityPlayer != null) mUnityPlayer.destroy();
        super.onDestroy();
    }

    // onPause, onResume, onStart, onStop, onFocusChanged, Configuration changed, lowMemory, onTrimMemory
    @Override
    protected void onPause(){
        super.onPause();
        if (mUnityPlayer != null) mUnityPlayer.pause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        if (mUnityPlayer != null) mUnityPlayer.resume();
    }

    @Override
    protected void onStart(){
        super.onStart();
        if (mUnityPlayer != null) mUnityPlayer.start();
    }

    @Override
    protected void onStop(){
        super.onStop();
        if (mUnityPlayer != null) mUnityPlayer.stop();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        if (mUnityPlayer != null) mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the running-critical level counts as low memory; the player ignores all other trim
        // levels.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL && mUnityPlayer != null) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer != null) mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null) mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events go to the player here. Single down and up events take the
        // default dispatch and arrive at onKeyDown or onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
        {
            if (mUnityPlayer != null) return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)     { if (mUnityPlayer != null) return mUnityPlayer.injectEvent(event); return super.onKeyUp(keyCode, event); }
    /**
     * When a player exists, its injectEvent result is returned and the superclass handler is not
     * called.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)   { if (mUnityPlayer != null) return mUnityPlayer.injectEvent(event); return super.onKeyDown(keyCode, event); }
    @Override
    public boolean onTouchEvent(MotionEvent event)          { if (mUnityPlayer != null) return mUnityPlayer.injectEvent(event); return super.onTouchEvent(event); }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)  { if (mUnityPlayer != null) return mUnityPlayer.injectEvent(event); return super.onGenericMotionEvent(event); }
}
