// Stand-in for the Unity engine's UnityPlayer: a plain coloured view that logs the calls the
// activity forwards to it and the messages sent to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public static Activity currentActivity;

    private final Activity mActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        mActivity = activity;
        currentActivity = activity;
        setBackgroundColor(Color.rgb(0x22, 0x44, 0x66));
        setFocusable(true);
        setFocusableInTouchMode(true);
        Log.d(TAG, "UnityPlayer created for " + activity);
    }

    /**
     * Only logs, unlike Unity, which calls the named method on the named game object with the
     * message.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public void destroy() {
        Log.d(TAG, "destroy");
        if (currentActivity == mActivity) {
            currentActivity = null;
        }
    }

    /**
     * Lifecycle calls here only log, whereas Unity pauses and resumes its engine.
     */
    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void start() {
        Log.d(TAG, "start");
    }

    public void stop() {
        Log.d(TAG, "stop");
    }

    public void lowMemory() {
        Log.d(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.d(TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged " + hasFocus);
    }

    public boolean injectEvent(KeyEvent event) {
        Log.d(TAG, "injectEvent " + event);
        return true;
    }

    public boolean injectEvent(MotionEvent event) {
        Log.d(TAG, "injectEvent " + event);
        return true;
    }
}
