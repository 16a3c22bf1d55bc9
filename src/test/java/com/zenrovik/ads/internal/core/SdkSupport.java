package com.zenrovik.ads.internal.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiRewardedVideoListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import adserver.AdServer;

/**
 * The ad SDK's tests' shared part: one ad-server stand-in per sandbox (over a temp copy of
 * stubs/adserver, started before ApiManager first loads, so BASE_URL points at it), the SDK's
 * statics reset before each init, the listener calls seen and the server calls made since then.
 */
final class SdkSupport {
    static final String KEY = "test-key";
    static final String SECRET = "test-secret";
    static final int FETCH = ResourceManager.MessageWhat.MESSAGE_WUDI_REQUEST_FEATURE_VIDEO;
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    static final WudiBiddingRewardedVideo video = WudiRewardedVideo.Factory.create();
    static AdServer server;
    static String campaigns;
    private static Path dir;
    private static int mark;
    private static HttpServer proxy;
    private static final ProxySelector PROXY_SELECTOR = ProxySelector.getDefault();

    private static final WudiRewardedVideoListener LISTENER = new WudiRewardedVideoListener() {
        @Override
        public void onRewardedVideoLoadSuccess() {
            events.add("loaded");
        }

        @Override
        public void onRewardedVideoStarted() {
            events.add("started");
        }

        @Override
        public void onRewardedVideoClosed() {
            events.add("closed");
        }

        @Override
        public void onRewardedVideoClicked() {
            events.add("clicked");
        }

        @Override
        public void onRewardedVideoCompleted() {
            events.add("completed");
        }
    };

    private SdkSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Resets the SDK's statics, lets the stand-in answer the campaign list with json (null: the
     * stand-in's own campaigns.json), inits the SDK and waits for onInitialized.
     */
    static void init(String json) throws Exception {
        if (server == null) {
            dir = Files.createTempDirectory("adserver");
            Files.createDirectory(dir.resolve("media"));
            for (File file : new File("stubs/adserver/media").listFiles()) {
                Files.copy(file.toPath(), dir.resolve("media").resolve(file.getName()));
            }
            Files.copy(new File("stubs/adserver/ecpm.json").toPath(), dir.resolve("ecpm.json"));
            campaigns = new String(Files.readAllBytes(new File("stubs/adserver/campaigns.json").toPath()), StandardCharsets.UTF_8);
            server = new AdServer(dir.toFile(), KEY, SECRET);
            System.setProperty("com.zenrovik.ads.base_url", server.baseUrl());
        }
        if (proxy != null) {
            proxy.stop(0);
            proxy = null;
        }
        ProxySelector.setDefault(PROXY_SELECTOR);
        settle(); // lets the last test's calls end
        answer(json == null ? campaigns : json);
        ResourceManager manager = ResourceManager.getInstance();
        for (String name : new String[]{"mListener", "ecpmData", "canPlayCampaign", "biddingNetworkId", "country"}) {
            field(manager, name, true, null);
        }
        field(manager, "playing", true, false);
        ((List<?>) field(manager, "memoryCampaign", false, null)).clear();
        handler().removeCallbacksAndMessages(null);
        ((Map<?, ?>) field(DownloadManager.class, "downloading", false, null)).clear();
        field(AdvertisingId.Holder.class, "sAdvertisingTrackingId", true, "");
        field(PlayerActivity.class, "mCacheWebView", true, null);
        PlayerActivity.mCampaign = null;
        events.clear();
        mark = server.requests().size();
        WudiAd.init(app(), KEY, SECRET, () -> events.add("initialized"));
        video.addRewardedVideoListener(LISTENER);
        await(() -> events.contains("initialized"));
    }

    /** init, then waits until the campaign's media is downloaded. */
    static void load(String json) throws Exception {
        init(json);
        await(() -> events.contains("loaded"));
    }

    static void load() throws Exception {
        load(null);
    }

    /** What the stand-in's reward_video/list answers from now on. */
    static void answer(String json) throws IOException {
        Files.write(dir.resolve("campaigns.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    static Handler handler() {
        return (Handler) field(ResourceManager.getInstance(), "mHandler", false, null);
    }

    /** The PlayerActivity the SDK asked Android to start, built from that intent. */
    static ActivityController<PlayerActivity> play() {
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
    }

    /** The calls to path that the stand-in took since the last init. */
    static List<AdServer.Request> requests(String path) {
        List<AdServer.Request> all = server.requests();
        return all.subList(mark, all.size()).stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    /** Waits for the count-th call to path since init, and gives it. */
    static AdServer.Request request(String path, int count) {
        await(() -> requests(path).size() >= count);
        return requests(path).get(count - 1);
    }

    static int count(String event) {
        synchronized (events) {
            return Collections.frequency(events, event);
        }
    }

    /**
     * From now until the next init, every new OkHttp client goes through a proxy that answers
     * every request with body (HTTP 200); gives the URLs it was asked for.
     */
    static List<String> proxy(String body) throws IOException {
        List<String> urls = Collections.synchronizedList(new ArrayList<String>());
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            urls.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        proxy.start();
        final InetSocketAddress address = proxy.getAddress();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress socket, IOException e) {
            }
        });
        return urls;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until condition holds (the server's answers come on OkHttp's threads). */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            LockSupport.parkNanos(5_000_000);
        }
    }

    /** Gives the calls and downloads under way some 300 ms to end. */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    private static Object field(Object target, String name, boolean set, Object value) {
        try {
            Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            Object owner = target instanceof Class ? null : target;
            if (set) {
                field.set(owner, value);
            }
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
