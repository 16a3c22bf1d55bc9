/*
 * Drives the WDFBNative bridge over a launched MainActivity. onCreate loads a native ad for a
 * placement, and showNative adds its view to an overlay in the content view. hideNative removes
 * that view and starts the next load, and a failed load is tried again on the main looper 12
 * seconds later. Loads complete only when the main looper is idled, so readiness is checked both
 * before and after idle(). setUp resets AudienceNetworkAds's static sInitialized flag by
 * reflection and launches the activity whose UnityPlayer.currentActivity the bridge is handed.
 */
package com.wd.fbnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.AudienceNetworkAds;
import com.synerel.spinach.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WDFBNativeTest {
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = null;
        // the Audience Network stand-in stays initialised between tests: start each from scratch
        Field initialized = AudienceNetworkAds.class.getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        content = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().get().findViewById(android.R.id.content);
        Thread.setDefaultUncaughtExceptionHandler(handler); // Bugly replaced it
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup overlay() {
        // The overlay is taken to be the second child of the content view, after the UnityPlayer
        // at index 0.
        return (ViewGroup) content.getChildAt(1);
    }

    private static String text(View ad, int id) {
        return ((TextView) ad.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsShowsReportsTheImpressionAndHides() {
        // As the assertions below show, 0.9f is the ad's width as a fraction of screen width, and
        // 0.5f is the media height as a fraction of that width. On a 1000-pixel-wide screen this
        // gives a width of 900 and a media height of 450.
        WDFBNative.onCreate(UnityPlayer.currentActivity, "spinach_native_1", 0.9f, 0.5f);
        WDFBNative fb = WDFBNative.getInstance();
        assertFalse(fb.isNativeReaday());
        idle();
        assertTrue(fb.isNativeReaday());

        // 0.25f is the top margin as a fraction of screen height: an 800-pixel-high screen gives a
        // margin of 200.
        fb.showNative(0.25f);
        idle();
        View ad = overlay().getChildAt(0);
        DisplayMetrics screen = content.getResources().getDisplayMetrics();
        int width = (int) (screen.widthPixels * 0.9f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(width, params.width);
        assertEquals((int) (screen.heightPixels * 0.25f), params.topMargin);
        assertEquals(width / 2, ad.findViewById(R.id.media_view).getLayoutParams().height);
        assertEquals(width / 2, fb.getNativeHeight(), 0);
        assertEquals("Ad for spinach_native_1", text(ad, R.id.tv_headline));
        assertEquals("Sample text of the ad for spinach_native_1", text(ad, R.id.tv_body));
        assertEquals("Open spinach_native_1", text(ad, R.id.tv_action));
        assertTrue(ad.findViewById(R.id.tv_action).hasOnClickListeners());
        // The impression reaches Unity exactly once, as a message to
        // _WDLibraryUnity_.Native_FBNative_Callback carrying the placement id.
        assertEquals(1, ShadowLog.getLogsForTag("Unity").stream()
                .filter(item -> item.msg.equals("UnitySendMessage _WDLibraryUnity_.Native_FBNative_Callback(spinach_native_1)")).count());

        fb.hideNative();
        assertEquals(0, overlay().getChildCount());
        // Hiding unregisters the ad's click listener, and the bridge is not ready again until the
        // reload finishes at the next idle.
        assertFalse(ad.findViewById(R.id.tv_action).hasOnClickListeners());
        assertFalse(fb.isNativeReaday());
        idle();
        assertTrue(fb.isNativeReaday());
    }

    @Test
    public void aSecondBridgeLoadsOnTheSdkAlreadyInitialised() {
        WDFBNative.onCreate(UnityPlayer.currentActivity, "spinach_native_1", 0.9f, 0.5f);
        idle();
        // The second bridge starts with sInitialized already true from the first, yet the instance
        // getInstance returns must still finish loading.
        WDFBNative.onCreate(UnityPlayer.currentActivity, "spinach_native_2", 0.9f, 0.5f);
        idle();
        assertTrue(WDFBNative.getInstance().isNativeReaday());
    }

    @Test
    public void aFailedLoadRetriesAfter12Seconds() {
        // An empty placement id makes every load fail and log "Empty placement id" under the
        // WDFBNative tag, which failures() counts.
        WDFBNative.onCreate(UnityPlayer.currentActivity, "", 0.9f, 0.5f);
        WDFBNative fb = WDFBNative.getInstance();
        idle();
        assertEquals(1, failures());
        // At 11.9 seconds the retry is not yet due. The next 100 ms reaches 12 seconds, and the
        // retry fails in the same way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_900));
        assertEquals(1, failures());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, failures());
        assertFalse(fb.isNativeReaday());
        // With no loaded ad, showNative adds nothing to the overlay.
        fb.showNative(0.25f);
        idle();
        assertEquals(0, overlay().getChildCount());
    }

    private static long failures() {
        return ShadowLog.getLogsForTag("WDFBNative").stream().filter(item -> item.msg.contains("Empty placement id")).count();
    }
}
