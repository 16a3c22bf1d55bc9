/*
 * Runs the whole host flow as one Robolectric JUnit test and prints each step to the real standard
 * output. It launches the app's launcher activity, shows and measures the Facebook native ad,
 * places an ad adapter so MoPub can report its network, then drives the rewarded-video SDK against
 * a local AdServer. The SDK part runs through init, load, the age question, playback, the end
 * card, click, close, and a second load with bidding. Waits poll the main looper with a 20 s
 * limit. awaitReport shares the printed set, so that each server call is matched and printed once.
 */
package com.synerel.spinach.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mopub.mobileads.PlacedAdAdapter;
import com.pribeza.mopub.MoPub;
import com.unity3d.player.UnityPlayer;
import com.wd.fbnative.WDFBNative;
import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiRewardedVideoListener;
import com.zenrovik.ads.internal.core.WudiBiddingRewardedVideo;
import com.zenrovik.ads.internal.core.WudiRewardedVideo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * The start: Android's part is played by Robolectric, the game's Unity scripts' part by this
 * example. It launches the app's launcher activity, shows the Facebook native ad, asks MoPub for
 * the network of a placed ad, then runs the rewarded-video SDK against the ad-server stand-in:
 * init, load, show, age question, playback, end card, click, close and bidding.
 * Run: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The real standard output: Robolectric's and the libraries' own printing is kept out. */
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    /**
     * Silences both output streams so only OUT's lines appear, runs this class through JUnit,
     * prints every failure's trace and exits 0 on success or 1 otherwise.
     */
    public static void main(String[] args) {
        PrintStream quiet = new PrintStream(OutputStream.nullOutputStream());
        System.setOut(quiet);
        System.setErr(quiet);
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> OUT.println("FAILED: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private AdServer server;
    /**
     * Indexes of server requests that awaitReport has already matched, so that a second wait for
     * the same path needs a newer call.
     */
    private final Set<Integer> printed = new HashSet<>();

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DisplayMetrics screen = app.getResources().getDisplayMetrics();

        // 1. The launcher, as Android starts it
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Saved before the launcher is built, because its setup installs another default handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Builds and resumes the class named by the package's launch intent, passing that intent.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(handler); // Bugly replaced it
        View content = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        OUT.println("launcher: " + main.getClass().getName() + " resumed, content view " + content.getClass().getName()
                + ", requested orientation " + (main.getRequestedOrientation() == 1 ? "portrait" : main.getRequestedOrientation())
                + ", UnityPlayer.currentActivity is it: " + (UnityPlayer.currentActivity == main));

        // 2. Facebook native ad, as the Unity scripts call it
        WDFBNative.onCreate(UnityPlayer.currentActivity, "spinach_native_1", 0.9f, 0.5f);
        // Waits until the native ad reports ready; the method name is used as it stands.
        await("native ad", () -> WDFBNative.getInstance().isNativeReaday());
        OUT.println("fb native: isNativeReaday() = true");
        // Placed at 0.25 of the screen height, as the printout below compares.
        WDFBNative.getInstance().showNative(0.25f);
        idle();
        // the overlay that WDFBNative added beside the player, holding the bound ad
        View adView = ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(1)).getChildAt(0);
        View media = adView.findViewById(com.wd.fbnative.R.id.media_view);
        OUT.println("fb native: headline '" + text(main, com.wd.fbnative.R.id.tv_headline) + "', body '" + text(main, com.wd.fbnative.R.id.tv_body)
                + "', action '" + text(main, com.wd.fbnative.R.id.tv_action) + "'");
        // The printout checks the layout against the arguments: width 0.9 × screen width, media
        // height 0.5 × ad width, top margin 0.25 × screen height.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView.getLayoutParams();
        OUT.println("fb native: screen " + screen.widthPixels + "x" + screen.heightPixels + " px; ad width " + params.width
                + " (0.9 x " + screen.widthPixels + "), media height " + media.getLayoutParams().height + " (0.5 x width), top margin "
                + params.topMargin + " (0.25 x " + screen.heightPixels + "); getNativeHeight() = " + WDFBNative.getInstance().getNativeHeight());
        // Shows only the Unity log lines that carry UnitySendMessage.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.contains("UnitySendMessage")) {
                OUT.println("unity: " + item.msg);
            }
        }

        // 3. MoPub: the network of the ad that MoPub holds for a unit
        PlacedAdAdapter.place(main, "spinach_rewarded_unit", "applovin_sdk");
        OUT.println("mopub: getAdLoadedNetworkId(spinach_rewarded_unit) = " + MoPub.getAdLoadedNetworkId("spinach_rewarded_unit"));

        // 4. The rewarded-video SDK against the ad-server stand-in
        server = new AdServer(new File("stubs/adserver"), "spinach-key", "spinach-secret");
        // Must be set before the SDK's API layer first loads, since its base URL is taken from
        // this property.
        System.setProperty("com.zenrovik.ads.base_url", server.baseUrl());
        OUT.println("ad server stand-in at " + server.baseUrl());
        // Listener call counts: 0 load success, 1 started, 2 closed, 3 clicked, 4 completed, 5
        // initialized.
        final int[] calls = new int[6];
        WudiRewardedVideoListener listener = new WudiRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess() {
                calls[0]++;
                OUT.println("listener: onRewardedVideoLoadSuccess");
            }

            @Override
            public void onRewardedVideoStarted() {
                calls[1]++;
                OUT.println("listener: onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoClosed() {
                calls[2]++;
                OUT.println("listener: onRewardedVideoClosed");
            }

            @Override
            public void onRewardedVideoClicked() {
                calls[3]++;
                OUT.println("listener: onRewardedVideoClicked");
            }

            @Override
            public void onRewardedVideoCompleted() {
                calls[4]++;
                OUT.println("listener: onRewardedVideoCompleted");
            }
        };
        WudiAd.init(main, "spinach-key", "spinach-secret", new SdkInitializedListener() {
            @Override
            public void onInitialized() {
                calls[5]++;
                OUT.println("listener: onInitialized");
            }
        });
        // The listener is added before the waits below, so the first load success is counted.
        WudiBiddingRewardedVideo video = WudiRewardedVideo.Factory.create();
        video.addRewardedVideoListener(listener);
        await("onInitialized", () -> calls[5] == 1);
        await("onRewardedVideoLoadSuccess", () -> calls[0] == 1);
        OUT.println("sdk: hasRewardedVideo() = " + video.hasRewardedVideo());
        video.showRewardedVideo();
        ActivityController<? extends Activity> player = startNext(app);
        Activity activity = player.get();
        // The age dialog shows on the first play; answering yes sends the collect call and then
        // the impression report.
        AlertDialog age = (AlertDialog) ShadowDialog.getLatestDialog();
        OUT.println("player: age question '" + shadowOf(age).getMessage() + "' [" + age.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "] [" + age.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]; " + screen(activity));
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitReport("reward_video/collect");
        awaitReport("reward_video/report/impression");
        idle();
        OUT.println("player: playing; " + screen(activity));
        // Two plus three seconds of clock run the video to its end before waiting for completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        OUT.println("player: 2 s later; " + screen(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("onRewardedVideoCompleted", () -> calls[4] == 1);
        ImageView endCard = activity.findViewById(com.zenrovik.ads.R.id.img_main);
        // The end-card image is set asynchronously, so its bitmap is read only once a
        // BitmapDrawable is present.
        await("end card image", () -> endCard.getDrawable() instanceof BitmapDrawable);
        OUT.println("player: ended; end card " + ((BitmapDrawable) endCard.getDrawable()).getBitmap().getWidth() + "x"
                + ((BitmapDrawable) endCard.getDrawable()).getBitmap().getHeight() + " shown; " + screen(activity));
        // The click must reach app_store/jump and start a store intent, whose action, data and
        // package are printed.
        activity.findViewById(com.zenrovik.ads.R.id.btn_media).performClick();
        awaitReport("app_store/jump");
        Intent store = shadowOf(app).getNextStartedActivity();
        OUT.println("player: click opened " + store.getAction() + " " + store.getData() + " (package " + store.getPackage() + ")");
        activity.findViewById(com.zenrovik.ads.R.id.img_close).performClick();
        OUT.println("player: close tapped, finishing = " + activity.isFinishing());
        // Closed is awaited only after destroy.
        player.pause().stop().destroy();
        await("onRewardedVideoClosed", () -> calls[2] == 1);

        // 5. Bidding against two networks, after the SDK has fetched again (on completion)
        await("the campaigns fetched again", () -> calls[0] == 2);
        OUT.println("bidding: getNetworkEcpm(unity) = " + video.getNetworkEcpm("unity") + ", hasRewardedVideo(unity) = " + video.hasRewardedVideo("unity"));
        // Waits for a bid report after the queries for one network, then another after the show.
        awaitReport("reward_video/report/bid");
        OUT.println("bidding: getNetworkEcpm(admob) = " + video.getNetworkEcpm("admob") + ", hasRewardedVideo(admob) = " + video.hasRewardedVideo("admob"));
        video.showRewardedVideo();
        awaitReport("reward_video/report/bid");
        player = startNext(app);
        // The latest dialog is still the first one, so no age question was asked again.
        OUT.println("player: shown again, no age question: " + (ShadowDialog.getLatestDialog() == age) + "; " + screen(player.get()));
        player.get().finish();
        player.pause().stop().destroy();
        await("onRewardedVideoClosed", () -> calls[2] == 2);
        server.stop();
    }

    /** The activity the SDK asked Android to start, started as Android would. */
    private static ActivityController<? extends Activity> startNext(Application app) throws Exception {
        // Polls until the SDK has started an activity, then consumes that intent and builds the
        // named class from it; the group extra prints as 0 when absent.
        await("an activity started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        OUT.println("android: starting " + intent.getComponent().getClassName() + " (group " + intent.getIntExtra("group", 0) + ")");
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Waits for the next call to path that the ad server took, and prints it. */
    private void awaitReport(String path) {
        final int[] found = {-1};
        await(path, () -> {
            List<AdServer.Request> requests = server.requests();
            for (int i = 0; i < requests.size(); i++) {
                // add returns false for an index already printed, so older matching calls are
                // skipped.
                if (requests.get(i).path.equals(path) && printed.add(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        OUT.println("ad server: " + server.requests().get(found[0]));
    }

    /** The visible views of the activity's content, by id, with their texts and progress. */
    private static String screen(Activity activity) {
        StringBuilder builder = new StringBuilder("screen:");
        describe(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), builder);
        return builder.toString();
    }

    /**
     * Invisible views hide their whole subtree. A view with an id prints its resource name, plus
     * any non-empty text, progress/max and selected state. A view with no id prints its class name
     * only if it is a leaf, and groups are always walked.
     */
    private static void describe(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            builder.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                builder.append(" '").append(((TextView) view).getText()).append('\'');
            }
            if (view instanceof ProgressBar) {
                builder.append(' ').append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
            }
            if (view.isSelected()) {
                builder.append(" (selected)");
            }
        } else if (!(view instanceof ViewGroup)) {
            builder.append(' ').append(view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper and sleeps 10 ms per round so background network threads can deliver;
     * after 20 s it fails with the name of what it waited for.
     */
    private static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
