/*
 * Launches MainActivity through the package's launcher intent and checks, through the calls the
 * player logs under the "Unity" tag, what the activity does with its UnityPlayer. It adds one
 * focused player to a portrait content view and forwards lifecycle, memory, configuration, focus,
 * key and motion calls to it. It also refuses a second launch while a live activity still holds
 * UnityPlayer.currentActivity. setUp clears that static owner so each test starts with none.
 */
package com.synerel.spinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        UnityPlayer.currentActivity = null;
    }

    /** Launches the app from its launcher intent, as Android (and the start) does. */
    private static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This proves the manifest routes the launcher intent to MainActivity, so every test goes
        // through the same entry point the system uses.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            return Robolectric.buildActivity(MainActivity.class, intent).setup();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler); // Bugly replaced it
        }
    }

    /** What the Unity stand-in was handed, each call rewritten by regex and replacement. */
    private static List<String> unityCalls(String regex, String replacement) {
        // Each "Unity" log entry is one call the player received, and the regex trims its
        // arguments. In the lifecycle test, " for .*" drops a trailing suffix, and "{... land
        // ...}" collapses a configuration dump to just "land", giving "configurationChanged land".
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg.replaceAll(regex, replacement)).collect(Collectors.toList());
    }

    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void launchPutsThePlayerInThePortraitWindow() {
        MainActivity activity = launch().get();
        ViewGroup content = content(activity);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertTrue(content.getChildAt(0).hasFocus());
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void lifeCycleGoesToThePlayerAndDestroysIt() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Only RUNNING_CRITICAL and onLowMemory reach the player, which is why the expected list
        // holds exactly two "lowMemory" entries.
        activity.onTrimMemory(MainActivity.TRIM_MEMORY_RUNNING_LOW); // not forwarded
        activity.onTrimMemory(MainActivity.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onLowMemory();
        // Copying the current configuration and changing only the orientation makes this a pure
        // rotation, which the player logs as "land".
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape).windowFocusChanged(false).pause().stop().destroy();
        assertEquals(List.of("UnityPlayer created", "start", "resume", "lowMemory", "lowMemory", "configurationChanged land",
                "windowFocusChanged false", "pause", "stop", "destroy"), unityCalls(" for .*|\\{.* (land) .*", "$1"));
        // Destroying the owning activity must give up its claim, so the static owner is null
        // again.
        assertNull(UnityPlayer.currentActivity);
    }

    @Test
    public void keysTouchesAndMotionGoToThePlayer() {
        MainActivity activity = launch().get();
        ShadowLog.clear();
        // This constructor, taking a character string, builds an ACTION_MULTIPLE event, which the
        // expected list shows as "KeyEvent MULTIPLE".
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "xy", 0, 0)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // The player view gets its own listener that consumes KEYCODE_B. The B press is then
        // handled by the view and never injected, so the expected list holds only one DOWN and one
        // UP.
        content(activity).getChildAt(0).setOnKeyListener((view, code, event) -> code == KeyEvent.KEYCODE_B);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B))); // a view's own
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 10, 10, 0);
        // A mouse source makes the scroll a pointer event for dispatchGenericMotionEvent; the
        // player logs it as "MotionEvent SCROLL".
        scroll.setSource(InputDevice.SOURCE_MOUSE);
        assertTrue(activity.dispatchGenericMotionEvent(scroll));
        // ACTION_MULTIPLE goes straight to the player; other keys only when no view takes them
        assertEquals(List.of("KeyEvent MULTIPLE", "KeyEvent DOWN", "KeyEvent UP", "MotionEvent DOWN", "MotionEvent SCROLL"),
                unityCalls("injectEvent (\\w+ ).*action=ACTION_(\\w+).*", "$1$2"));
    }

    @Test
    public void secondLaunchWhileAPlayerIsAliveFinishesItself() {
        MainActivity first = launch().get();
        ActivityController<MainActivity> second = launch();
        // The refused activity finishes during setup without adding a view or requesting an
        // orientation, so its content stays empty and its orientation stays UNSPECIFIED.
        assertTrue(second.get().isFinishing());
        assertEquals(0, content(second.get()).getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, second.get().getRequestedOrientation());
        // Tearing down the refused activity must not clear currentActivity, which still points at
        // the first activity.
        second.pause().stop().destroy();
        assertSame(first, UnityPlayer.currentActivity);
        // once the first is finishing, a new launch gets its own player
        first.finish();
        // Once the first activity is finishing, a launch is free to create its own player and
        // claim currentActivity.
        MainActivity third = launch().get();
        assertSame(third, UnityPlayer.currentActivity);
        assertTrue(content(third).getChildAt(0) instanceof UnityPlayer);
    }
}
