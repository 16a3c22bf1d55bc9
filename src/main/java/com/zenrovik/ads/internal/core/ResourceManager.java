/*
 * Runs the rewarded-video ad flow as one process-wide instance. init stores the credentials,
 * restores cached eCPM data and starts a campaign fetch, and each fetched campaign's media is
 * downloaded; a campaign becomes showable once its media file exists on disk. The has methods pick
 * a random playable campaign into canPlayCampaign, optionally after comparing its eCPM with
 * another network's price, and show launches PlayerActivity with a proxy of that campaign.
 * Retries, download results and the init callback go through mHandler on the main looper, and
 * lifecycle callbacks track whether the player is open so a second show is refused.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.ImageView;

import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiRewardedVideoListener;
import com.zenrovik.ads.internal.ForwardingSdkInitializedListener;
import com.zenrovik.ads.internal.LaunchUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Preconditions;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.Views;
import com.zenrovik.ads.internal.cache.WebViewCacheInterceptor;
import com.zenrovik.ads.internal.cache.WebViewCacheInterceptorInst;
import com.zenrovik.ads.internal.cache.WudiPre;
import com.zenrovik.ads.internal.image.Transformation;
import com.zenrovik.ads.internal.model.Apk;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.EcpmData;
import com.zenrovik.ads.internal.model.Image;
import com.zenrovik.ads.internal.model.Media;
import com.zenrovik.ads.internal.model.RetryDownloadItemWrapper;
import com.zenrovik.ads.internal.model.ServerModel;
import com.zenrovik.ads.internal.model.UICampaign;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Response;

// class used as controller for resource application and stat sender
class ResourceManager implements SdkInitializer, WudiRewardedVideo,
        Application.ActivityLifecycleCallbacks, WudiBiddingRewardedVideo, ResourceApi {

    private static final String TAG = "ResourceManager";
    /**
     * Delay before refetching after a failed request or when nothing playable was kept: 60,000 ms.
     */
    private static final long REQUEST_INTERVAL = 60 * 1000L;
    /**
     * Twice REQUEST_INTERVAL (120,000 ms); used when the server answers code 0 but sends no data
     * or an empty video list.
     */
    private static final long NO_DATA_REQUEST_INTERVAL = REQUEST_INTERVAL * 2;
    /**
     * Non-zero response codes above this value are not retried: code 500 schedules another request
     * in 60 s, while code 10001 schedules nothing.
     */
    private static final long MAX_RESPONSE_CODE = 10000L;
    /**
     * Age after which clearDir deletes a cached file: 3 days, which is 259,200,000 ms, compared
     * against File.lastModified().
     */
    private static final long SDK_DATA_CACHE_TIME = 1000L * 60 * 60 * 24 * 3;
    /**
     * Maximum age of eCPM data, found by subtracting the stored fetch time from the server time of
     * a campaign response; the unit is whatever body.getTime() returns.
     */
    private static final long ECPM_EFFECTIVE_TIME = 3600;

    /**
     * Set by init and passed to every ApiManager.getService call, so any request made before init
     * passes null for both.
     */
    private String appKey;
    private String appSecret;

    /**
     * Country from the last successful campaign response; while it is unset, campaign requests
     * send flag 0 and device info instead of a country.
     */
    private String country;
    /**
     * Created on the first add; every dispatch method returns early while it is null.
     */
    private List<WudiRewardedVideoListener> mListener;
    /**
     * Per-network prices plus the reference value read by getDatum; restored from WudiPre at init
     * and replaced by each successful eCPM fetch.
     */
    private EcpmData ecpmData;
    /**
     * Campaign chosen by a has call and consumed by showRewardedVideo; cleared when found invalid
     * or once it has been shown.
     */
    private Campaign canPlayCampaign;
    /**
     * Group from the latest campaign data, handed to PlayerActivity as the "group" extra.
     */
    private int group;

    /**
     * Network that lost a bid to canPlayCampaign in hasRewardedVideo(String); showRewardedVideo
     * reports the win against it and then clears it.
     */
    private String biddingNetworkId;
    /**
     * True from a show call or a PlayerActivity creation until PlayerActivity is destroyed;
     * showRewardedVideo does nothing while it is set.
     */
    private boolean playing;

    /**
     * Bound to the main looper, so every case below runs on the main thread, whichever thread sent
     * the message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessageWhat.MESSAGE_WUDI_REQUEST_FEATURE_VIDEO:
                    getRewardedVideo();
                    break;
                case MessageWhat.MESSAGE_WUDI_INIT_SUCCESS:
                    // A null listener fails the instanceof check, so init without a listener is
                    // skipped here without error.
                    if (msg.obj instanceof SdkInitializedListener) {
                        ((SdkInitializedListener) msg.obj).onInitialized();
                    }
                    break;
                case MessageWhat.MESSAGE_WUDI_DOWNLOAD_SUCCESS:
                    // Messages whose obj is not a DownloadItem are ignored.
                    if (!(msg.obj instanceof DownloadItem)) {
                        break;
                    }
                    dealDownloadSuccess((DownloadItem) msg.obj);
                    Log.d(TAG, "download success " + ((DownloadItem) msg.obj).myUrl() + " id=" + ((DownloadItem) msg.obj).myUnique() + " path=" + ((DownloadItem) msg.obj).getStoragePath());
                    break;
                case MessageWhat.MESSAGE_WUDI_REQUEST_BIDDING:
                    getEcpmList();
                    break;
                case MessageWhat.MESSAGE_WUDI_REQUEST_DOWNLOAD_AGAIN:
                    // Retry messages re-submit the same item to DownloadManager together with this
                    // handler.
                    if (!(msg.obj instanceof DownloadItem)) {
                        break;
                    }
                    // 处理重试下载消息
                    download((DownloadItem) msg.obj);
                    break;
            }
        }
    };

    /**
     * Message codes for mHandler; the switch only needs them to differ from each other.
     */
    static final class MessageWhat {
        static final int MESSAGE_WUDI_INIT_SUCCESS = 594176;
        static final int MESSAGE_WUDI_DOWNLOAD_SUCCESS = 594177;
        static final int MESSAGE_WUDI_REQUEST_FEATURE_VIDEO = 594181;//请求视频
        static final int MESSAGE_WUDI_REQUEST_BIDDING = 594182;
        static final int MESSAGE_WUDI_REQUEST_DOWNLOAD_AGAIN = 594180;//重试请求下载素材
    }

    /**
     * Campaigns from the latest fetch that have media and whose app is not installed. It is
     * cleared at the start of every fetch, so it stays empty while a request is in flight.
     */
    private final List<Campaign> memoryCampaign = Collections.synchronizedList(new ArrayList<Campaign>());
    /**
     * Views waiting for an image download, keyed by the Image. The views are held weakly so a
     * discarded view can be collected, and an entry is removed once its source finishes
     * downloading.
     */
    private final Map<Image, WeakReference<ImageView>> images = new ArrayMap<>();

    //singleton
    private ResourceManager() {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only PlayerActivity toggles playing; events from other activities are ignored.
        if (activity instanceof PlayerActivity) {
            setPlaying(true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clearing playing here is what lets the next showRewardedVideo call launch again.
        if (activity instanceof PlayerActivity) {
            setPlaying(false);
        }
    }

    /**
     * Holder idiom: the instance is built when Holder is first loaded, on the first getInstance
     * call, and JVM class initialization keeps that single even across threads.
     */
    static ResourceManager getInstance() {
        return Holder.sInstance;
    }

    private static final class Holder {
        private static final ResourceManager sInstance = new ResourceManager();
    }

    @Override
    public void init(Context ctx, String key, String secret, SdkInitializedListener listener) {
        Log.d(TAG, "AdSdk Initializing");
        // The credentials must be stored before onInitialized, because its campaign fetch passes
        // them to ApiManager.
        appKey = key;
        appSecret = secret;
        final String advertisingTrackingId = AdvertisingId.Holder.getAdvertisingTrackingId();
        // With no advertising id yet, onInitialized and the fetch it starts run on an executor
        // thread only after AdvertisingId.Holder.create() has finished; the user's listener is
        // still delivered on the main thread through the handler.
        if (TextUtils.isEmpty(advertisingTrackingId)) {
            asyncInitAdvertisingId(new ForwardingSdkInitializedListener(listener) {
                @Override
                public void onInitialized() {
                    ResourceManager.this.onInitialized();
                    mHandler.sendMessage(Message.obtain(mHandler, MessageWhat.MESSAGE_WUDI_INIT_SUCCESS, getOriginListener()));
                }
            });
        } else {
            // Otherwise initialization runs synchronously on the caller's thread, and only the
            // user callback is posted to the main thread.
            onInitialized();
            mHandler.sendMessage(Message.obtain(mHandler, MessageWhat.MESSAGE_WUDI_INIT_SUCCESS, listener));
        }
        // Registering on the Application means PlayerActivity is seen whichever activity launched
        // it.
        monitorPlaying((Application) ctx.getApplicationContext());

        WebViewCacheInterceptorInst.getInstance().init(new WebViewCacheInterceptor.Builder(ctx));

        dealClearSdkDataTask();
    }

    /**
     * Unregistering first stops repeated init calls from registering this object twice, which
     * would deliver each lifecycle event twice.
     */
    private void monitorPlaying(Application application) {
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
    }

    private void dealClearSdkDataTask() {
        // 默认开启清理，保存3天数据
        Utils.safeRun(new Runnable() {
            @Override
            public void run() {
                // Only the wudi_ad folder under the app cache directory is scanned, and only when
                // it exists as a directory.
                final File baseDir = new File(WudiAd.getContext().getCacheDir(), "wudi_ad");
                if (baseDir.exists() && baseDir.isDirectory()) {
                    clearDir(baseDir);
                }
            }
        });
    }

    /**
     * Recursively deletes files older than SDK_DATA_CACHE_TIME and keeps the directories even when
     * they end up empty. For example, a file last modified 4 days ago is over 259,200,000 ms old
     * and is deleted, while one modified 2 days ago stays. When listFiles returns null, that
     * directory is skipped.
     */
    private void clearDir(File baseDir) {
        if (baseDir != null && baseDir.exists() && baseDir.isDirectory()) {
            final File[] files = baseDir.listFiles();
            if (files != null) {
                for (File file1 : files) {
                    if (file1 != null && file1.exists()) {
                        if (file1.isFile()) {
                            long lastModified = file1.lastModified();
                            if (System.currentTimeMillis() - lastModified > SDK_DATA_CACHE_TIME) {
                                file1.delete();
                            }
                        } else if (file1.isDirectory()) {
                            clearDir(file1);
                        }
                    }
                }
            }
        }
    }

    /**
     * create() runs on DownloadManager's executor, and the listener is then called on that same
     * background thread.
     */
    private void asyncInitAdvertisingId(final SdkInitializedListener listener) {
        DownloadManager.executors.submit(new Runnable() {
            @Override
            public void run() {
                AdvertisingId.Holder.create();
                if (listener != null) {
                    listener.onInitialized();
                }
            }
        });
    }

    private void onCheckVersionChanged() {
        WudiPre.getVersion();
    }

    private void setCountry(String country) {
        this.country = country;
    }

    /**
     * An empty country counts as unknown; getRewardedVideo tests for null to choose between the
     * country and the device-info request form.
     */
    String getCountry() {
        return TextUtils.isEmpty(country) ? null : country;
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
    }

    private boolean isPlaying() {
        return playing;
    }

    /**
     * Cached eCPM data is restored before the first fetch, so bidding checks have prices before
     * any eCPM response arrives.
     */
    private void onInitialized() {
        Log.d(TAG, "AdSdk Initialized");
        onCheckVersionChanged();
        initEcpmList();
        getRewardedVideo();
    }

    /**
     * A cached choice is returned while it is still valid. Otherwise a random playable campaign is
     * picked and cached for showRewardedVideo. An invalid pick is dropped and triggers a refetch,
     * which empties memoryCampaign until the response comes back. Exceptions are logged, and the
     * method then returns the value of has at that point.
     */
    @Override
    public boolean hasRewardedVideo() {
        if (canPlayCampaign != null) {
            if (canPlayCampaign.isValid()) {
                return true;
            } else {
                canPlayCampaign = null;
                getRewardedVideo();
                return false;
            }
        }

        boolean has = false;
        try {
            final List<Campaign> list = new ArrayList<>();
            for (Campaign campaign : memoryCampaign) {
                // canPlay only admits campaigns whose media file is already on disk, so campaigns
                // that are still downloading are never picked.
                if (canPlay(campaign)) {
                    list.add(campaign);
                }
            }
            final int size = list.size();
            has = size > 0;
            // For example, with 3 playable campaigns nextInt(3) picks index 0, 1 or 2 with equal
            // chance.
            canPlayCampaign = has ? list.get(new Random().nextInt(size)) : null;
            if (canPlayCampaign != null && !canPlayCampaign.isValid()) {
                canPlayCampaign = null;
                getRewardedVideo();
                return false;
            }
            return has;
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return has;
    }

    @Override
    public void showRewardedVideo() {
        // The class lock makes the playing check, the pick and the launch one step, so concurrent
        // show calls cannot both start the player.
        synchronized (ResourceManager.class) {
            if (isPlaying()) {
                return;
            }

            // With no cached choice, hasRewardedVideo picks one now. The win against
            // biddingNetworkId is reported only when a choice was already cached.
            if (canPlayCampaign == null) {
                hasRewardedVideo();
            } else if (biddingNetworkId != null) {
                //网络竞价成功上报
                reportBidding(String.valueOf(canPlayCampaign.getAd_id()), canPlayCampaign.getEcpm(), String.valueOf(getNetworkEcpm(biddingNetworkId)), biddingNetworkId, "1");
            }

            if (canPlayCampaign != null) {
                if (canPlayCampaign.isValid()) {
                    // playing is set before the launch is posted, so a second show arriving before
                    // PlayerActivity exists returns early.
                    setPlaying(true);
                    startCampaign(canPlayCampaign);
                    // Clearing both fields makes the next has call choose again and run a fresh
                    // bid.
                    canPlayCampaign = null;
                    biddingNetworkId = null;
                } else {
                    canPlayCampaign = null;
                    getRewardedVideo();
                }
            }
        }
    }

    @Override
    public boolean hasRewardedVideo(double thirdNetEcpm) {
        // Local campaigns are offered only when the other price is below the reference from
        // getDatum: with a reference of 5.0, a price of 4.0 goes on and 5.0 returns false.
        if (!(thirdNetEcpm < getDatum())) {
            return false;
        }
        return this.hasRewardedVideo();
    }

    @Override
    public void showRewardedVideo(double thirdNetEcpm) {
        this.showRewardedVideo();
    }

    /**
     * Bids against a named network using that network's price from ecpmData. If the price is below
     * the reference, the candidates must be playable and priced strictly above it. Example:
     * network 3.0, reference 5.0, campaigns at 2.5 and 4.0, so only 4.0 qualifies; it wins, and
     * networkId is kept for the win report at show time. Otherwise a loss ("0") is reported with
     * the highest-priced campaign.
     */
    @Override
    public boolean hasRewardedVideo(String networkId) {
        double networkEcpm = getNetworkEcpm(networkId);
        if (networkEcpm != ECPM_NOT_DEFINE) {
            Log.d(TAG, "hasRewardedVideo network_id:" + networkId + " bidding:" + networkEcpm + " Datum:" + getDatum());
            // Computed over every campaign in memoryCampaign, playable or not, before the price
            // filter runs.
            Campaign maxCampaign = getMaxEcpmCampaign();
            if (networkEcpm < getDatum()) {
                final List<Campaign> list = new ArrayList<>();
                for (Campaign campaign : memoryCampaign) {
                    if (canPlay(campaign) && bidding(campaign, networkEcpm)) {
                        list.add(campaign);
                    }
                }
                final int size = list.size();
                final boolean has = size > 0;
                canPlayCampaign = has ? list.get(new Random().nextInt(size)) : null;
                Log.d(TAG, String.format("bidding completed with %s", canPlayCampaign != null ? "adsdk win" : "other win"));
                if (canPlayCampaign != null) {
                    if (canPlayCampaign.isValid()) {
                        biddingNetworkId = networkId;
                        return true;
                    } else {
                        canPlayCampaign = null;
                        getRewardedVideo();
                        return false;
                    }
                }
            }
            // Reached when the price was not below the reference or no campaign outbid it; when
            // memoryCampaign is empty, no loss is reported.
            if (maxCampaign != null) {
                // A network already stored as losing to the cached choice is not also reported as
                // winning here.
                if (!TextUtils.equals(biddingNetworkId, networkId)) {
                    reportBidding(String.valueOf(maxCampaign.getAd_id()), maxCampaign.getEcpm(), String.valueOf(networkEcpm), networkId, "0");
                }
            }
        } else {
            Log.d(TAG, String.format("can not find ecpm for network_id(%s)!", String.valueOf(networkId)));
        }
        return false;
    }

    //获取当前最高ecpm的素材
    private Campaign getMaxEcpmCampaign() {
        // A tie goes to the later campaign because of the equality check after max. A campaign
        // whose price parses below 0 is never chosen, so null results from an empty list or
        // all-negative prices. Example: prices 2.0, 3.0, 3.0 return the third campaign.
        Campaign campaign = null;
        double max = 0;
        for (Campaign campaign1 : memoryCampaign) {
            double ecpm = Utils.toSafeDouble(campaign1.getEcpm(), 0);
            max = Math.max(ecpm, max);
            if (max == ecpm) {
                campaign = campaign1;
            }
        }
        return campaign;
    }

    //获取指定网络id的ecpm
    @Override
    public double getNetworkEcpm(String networkId) {
        // Linear search where the first entry with an equal network id wins and null entries are
        // skipped. Missing data, an empty list or no match all give ECPM_NOT_DEFINE.
        if (ecpmData == null) {
            return ECPM_NOT_DEFINE;
        }
        final List<EcpmData.Ecpm> list = ecpmData.getList();
        if (list == null || list.size() <= 0) {
            return ECPM_NOT_DEFINE;
        }
        for (int i = 0; i < list.size(); i++) {
            EcpmData.Ecpm ecpm = list.get(i);
            if (ecpm == null) {
                continue;
            }
            if (!TextUtils.equals(ecpm.getNetwork_id(), networkId)) {
                continue;
            }
            return ecpm.getWorth();
        }
        return ECPM_NOT_DEFINE;
    }

    //比较价格 与其他网络的
    private boolean bidding(Campaign campaign, double ecpm) {
        Log.d(TAG, "bidding campaign:" + campaign.getSub_task_id() + " ecpm:" + campaign.getEcpm() + " thirdNetEcpm:" + ecpm);
        // Strictly greater, so equal prices go to the other network; a price toSafeDouble cannot
        // read falls back to 0.
        return Utils.toSafeDouble(campaign.getEcpm(), 0) > ecpm;
    }

    private double getDatum() {
        // The reference value that the other network's price must be below; ECPM_NOT_DEFINE while
        // no eCPM data is loaded.
        return ecpmData != null ? ecpmData.getRefer_value() : ECPM_NOT_DEFINE;
    }

    @Override
    public void addRewardedVideoListener(WudiRewardedVideoListener listener) {
        if (mListener == null) {
            mListener = new ArrayList<>();
        }
        // contains keeps the same listener from being added twice, so it gets one callback per
        // event.
        if (!mListener.contains(listener)) {
            mListener.add(listener);
        }
    }

    @Override
    public void removeRewardedVideoListener(WudiRewardedVideoListener listener) {
        if (mListener != null) {
            mListener.remove(listener);
        }
    }

    private void startCampaign(final Campaign campaign) {
        // Posted to the main thread. NEW_TASK lets startActivity work with a context that is not
        // an Activity.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final Context context = WudiAd.getContext();
                Intent intent = new Intent(context, PlayerActivity.class);
                intent.putExtra("group", group);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The activity receives a proxy, so the ResourceApi calls it makes reach this
                // instance with the real Campaign as the argument.
                PlayerActivity.setCampaign(obtainCampaignProxy(campaign));
                // HTML end cards are preloaded through PlayerActivity; otherwise the end-card and
                // icon images are downloaded instead.
                if (PlayerActivity.isHtmlEndCard()) {
                    PlayerActivity.preload(context, campaign.getMedia().getEnd_card());
                } else {
                    preloadImage(campaign);
                }
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void getRewardedVideo() {
        // Removing queued fetch messages stops an older delayed retry from firing after this
        // request.
        mHandler.removeMessages(MessageWhat.MESSAGE_WUDI_REQUEST_FEATURE_VIDEO);
        // Because the list is cleared before the response, has calls see no campaigns until
        // dealRewardedVideo fills it again.
        memoryCampaign.clear();
        ApiManager.getInstance().getService(appKey, appSecret)
                .getRewardedVideoList(this.getCountry() == null ? 0 : 1, this.getCountry(), this.getCountry() == null ? Utils.getDeviceInfo() : null, AdvertisingId.Holder.getIMEI())
                .enqueue(new retrofit2.Callback<ServerModel<ServerModel.Data<List<Campaign>>>>() {
                    @Override
                    public void onResponse(Call<ServerModel<ServerModel.Data<List<Campaign>>>> call, Response<ServerModel<ServerModel.Data<List<Campaign>>>> response) {
                        ServerModel<ServerModel.Data<List<Campaign>>> body = response.body();
                        if (response.isSuccessful() && body != null) {
                            dealRewardedVideo(body);
                        } else {
                            ResponseBody errorBody = response.errorBody();
                            if (errorBody != null) {
                                try {
                                    Log.d(TAG, String.format("request error from url:%s", call.request().url()));
                                    Log.d(TAG, String.format("errorBody is:%s", errorBody.string()));
                                } catch (Throwable t) {
                                    Log.printStackTrace(t);
                                }
                            }
                            // A non-2xx status or an empty body logs the error body and schedules
                            // another fetch after REQUEST_INTERVAL.
                            delayRetry();
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerModel<ServerModel.Data<List<Campaign>>>> call, Throwable t) {
                        Log.printStackTrace(t);
                        delayRetry();
                    }

                    private void delayRetry() {
                        // 失败延迟x进行重新请求素材
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, MessageWhat.MESSAGE_WUDI_REQUEST_FEATURE_VIDEO), REQUEST_INTERVAL);
                    }
                });
    }

    private void dealRewardedVideo(ServerModel<ServerModel.Data<List<Campaign>>> body) {
        if (body.getCode() == 0) {
            // Every code-0 response checks whether the eCPM data is stale against this server
            // time.
            onServerTimeFetched(body.getTime());
            setCountry(body.getCountry());
            final ServerModel.Data<List<Campaign>> data = body.getData();
            Log.d(TAG, "rewarded video fetch success. county code is " + getCountry());
            if (data == null) {//没有填充时机（等待状态）
                mHandler.sendMessageDelayed(Message.obtain(mHandler, MessageWhat.MESSAGE_WUDI_REQUEST_FEATURE_VIDEO), NO_DATA_REQUEST_INTERVAL);
                return;
            } else {
                // group is updated whenever data is present, even if the video list turns out to
                // be empty.
                group = data.getGroup();
                final List<Campaign> videos = data.getVideos();
                if (videos != null && videos.size() > 0) {
                    Log.d(TAG, "rewarded video fetch success. data size is " + videos.size());
                    final List<Campaign> dislike = new ArrayList<>();
                    final List<Campaign> limitAudienceFailed = new ArrayList<>();
                    for (Campaign e : videos) {
                        if (e.getMedia() == null) {
                            continue;
                        }
                        // Installed apps are not kept; their bundle ids are collected and sent
                        // through reportDislike.
                        if (LaunchUtils.isInstall(e.getBundle_id())) {
                            dislike.add(e);
                            continue;
                        }
                        memoryCampaign.add(e);
                        // The download starts at once, and the campaign becomes playable only when
                        // its media storage path exists on disk.
                        download(e.getMedia());
                    }
                    // The report is sent only when at least one of the lists has entries.
                    if (dislike.size() > 0 || limitAudienceFailed.size() > 0) {
                        reportDislike(dislike, limitAudienceFailed);
                    }
                    // If every campaign was skipped, the next fetch comes after 60 s; after a
                    // successful fill, no further fetch is scheduled here.
                    if (memoryCampaign.size() == 0) {
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, MessageWhat.MESSAGE_WUDI_REQUEST_FEATURE_VIDEO), REQUEST_INTERVAL);
                    }
                } else {
                    Log.d(TAG, "rewarded video fetch success. data size is 0");
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, MessageWhat.MESSAGE_WUDI_REQUEST_FEATURE_VIDEO), NO_DATA_REQUEST_INTERVAL);
                }
            }

        } else if (body.getCode() <= MAX_RESPONSE_CODE) {
            // Non-zero codes up to 10000 retry after 60 s; larger codes stop fetching until
            // getRewardedVideo is called again.
            mHandler.sendMessageDelayed(Message.obtain(mHandler, MessageWhat.MESSAGE_WUDI_REQUEST_FEATURE_VIDEO), REQUEST_INTERVAL);
        }
        Log.d(TAG, "rewarded video deal with completed. code is " + body.getCode());
    }

    private void dealDownloadSuccess(DownloadItem item) {
        // Each finished Media download dispatches one load-success event, so a fetch with several
        // campaigns notifies the listeners several times.
        if (item instanceof Media) {
            //dispatch rewarded video is loaded successfully.
            dispatchRewardedVideoLoadSuccess();
        } else if (item instanceof RetryDownloadItemWrapper) {
            //通知主流程下载成功
            dealDownloadSuccess(((RetryDownloadItemWrapper) item).getOrigin());
        } else if (item instanceof Image) {
            // Every waiting entry with the same source receives the downloaded file, so one
            // download can fill several views.
            final String source = ((Image) item).getSource();
            for (Iterator<Map.Entry<Image, WeakReference<ImageView>>> iterator = images.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Image, WeakReference<ImageView>> entry = iterator.next();
                if (entry == null) {
                    continue;
                }
                Image image = entry.getKey();
                if (image == null || !TextUtils.equals(image.getSource(), source)) {
                    continue;
                }
                WeakReference<ImageView> reference = entry.getValue();
                ImageView view = reference == null ? null : reference.get();
                if (view != null) {
                    setImageViewSource(view, item.getStoragePath());
                }
                // The entry is removed even when its view was collected, so finished sources do
                // not stay in images.
                iterator.remove();
            }
        } else if (item instanceof Apk) {
            // The installer is launched only when the downloaded Apk equals one built from the
            // current player campaign's download URL.
            if (PlayerActivity.mCampaign != null && item.equals(new Apk(((Campaign) PlayerActivity.mCampaign).getDownload_url()))) {
                LaunchUtils.launchAppInstaller((Apk) item);
            }
        }
    }


    /**
     * Fetches per-network prices for the current country and, on failure, schedules
     * MESSAGE_WUDI_REQUEST_BIDDING after 60 s, in the same way as the campaign fetch.
     */
    private void getEcpmList() {
        ApiManager.getInstance().getService(appKey, appSecret)
                .getEcpmList(getCountry())
                .enqueue(new retrofit2.Callback<ServerModel<EcpmData>>() {
                    @Override
                    public void onResponse(Call<ServerModel<EcpmData>> call, Response<ServerModel<EcpmData>> response) {
                        ServerModel<EcpmData> body = response.body();
                        if (response.isSuccessful() && body != null) {
                            dealEcpmList(body);
                        } else {
                            ResponseBody errorBody = response.errorBody();
                            if (errorBody != null) {
                                try {
                                    Log.d(TAG, String.format("request error from url:%s", call.request().url()));
                                    Log.d(TAG, String.format("errorBody is:%s", errorBody.string()));
                                } catch (Throwable t) {
                                    Log.printStackTrace(t);
                                }
                            }
                            delayRetry();
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerModel<EcpmData>> call, Throwable t) {
                        Log.printStackTrace(t);
                        delayRetry();
                    }

                    private void delayRetry() {
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, MessageWhat.MESSAGE_WUDI_REQUEST_BIDDING),
                                REQUEST_INTERVAL);
                    }
                });
    }

    // 初始化缓存的待填充数据
    private void initEcpmList() {
        // An empty stored string sets ecpmData to null. If deserializing throws, the error is
        // logged and the previous value is kept.
        try {
            String data = WudiPre.getEcpmList();
            EcpmData ecpmData = null;
            if (!TextUtils.isEmpty(data)) {
                ecpmData = new EcpmData();
                ecpmData.deserialize(data, EcpmData.class);
            }
            this.ecpmData = ecpmData;
        } catch (Throwable t) {
            Log.printStackTrace(t);
        }
    }

    //处理ecpm数据放入缓存
    private void dealEcpmList(ServerModel<EcpmData> body) {
        // On code 0 the server time becomes the fetch time that onServerTimeFetched compares
        // against. The data is saved so the next init can restore it, and it is used in memory
        // even if saving fails. Code 0 with null data changes nothing and schedules no retry.
        if (body.getCode() == 0) {
            final EcpmData data = body.getData();
            if (data != null) {
                data.setFetch_time(body.getTime());
                try {
                    WudiPre.setEcpmList(data.toJson().toString());
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }
                this.ecpmData = data;
            }
        } else if (body.getCode() <= MAX_RESPONSE_CODE) {
            // 对于不可重试的code 不进行重试请求
            // 否则请求间隔
            mHandler.sendMessageDelayed(Message.obtain(mHandler, MessageWhat.MESSAGE_WUDI_REQUEST_BIDDING),
                    REQUEST_INTERVAL);
        }
    }

    public void dispatchRewardedVideoLoadSuccess() {
        if (mListener == null) {
            return;
        }
        // The loop runs from the end, so a listener that removes itself during its callback does
        // not shift the ones still to be called.
        for (int i = mListener.size() - 1; i >= 0; i--) {
            WudiRewardedVideoListener li = mListener.get(i);
            li.onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void dispatchRewardedVideoStarted() {
        if (mListener == null) {
            return;
        }
        for (int i = mListener.size() - 1; i >= 0; i--) {
            WudiRewardedVideoListener li = mListener.get(i);
            li.onRewardedVideoStarted();
        }
    }

    @Override
    public void dispatchRewardedVideoClosed() {
        if (mListener == null) {
            return;
        }
        for (int i = mListener.size() - 1; i >= 0; i--) {
            WudiRewardedVideoListener li = mListener.get(i);
            li.onRewardedVideoClosed();
        }
    }

    @Override
    public void dispatchRewardedVideoClicked(UICampaign campaign, Activity activity) {
        // Only a real Campaign gets click handling; the proxy's argument swap supplies one when
        // PlayerActivity reports a click. Listeners are notified either way.
        if (campaign instanceof Campaign) {
            onClickMedia((Campaign) campaign, activity);
        }
        dispatchRewardedVideoClicked();
    }

    private void onClickMedia(Campaign campaign, Activity activity) {
        final String is_redirect = campaign.getIs_redirect();
        // Only "1", in any letter case, takes the redirect path; any other value, null included,
        // goes to onClickMediaV2.
        if ("1".equalsIgnoreCase(is_redirect)) {
            onClickMediaV1(campaign, activity);
        } else {
            onClickMediaV2(campaign, activity);
        }
    }

    private void onClickMediaV1(Campaign campaign, Activity activity) {
        // Builds a jump URL carrying the advertising id, package, app version, SDK version,
        // country and campaign id, and opens it in WebViewActivity; this path sends no click
        // report.
        final String uri = HttpUrl.parse("http://play.adnetwork.example/api/")
                .newBuilder()
                .addPathSegments("app_store/jump")
                .addQueryParameter("idfa", AdvertisingId.Holder.getAdvertisingTrackingId())
                .addQueryParameter("bundle_id", WudiAd.getPackageName())
                .addQueryParameter("app_version", String.valueOf(Utils.getAppVersionCode()))
                .addQueryParameter("sdk_version", String.valueOf(15))
                .addQueryParameter("country", getInstance().getCountry())
                .addQueryParameter("sub_task_id", String.valueOf(campaign.getCampaign_id()))
                .build()
                .uri()
                .toString();
        final Intent intent = new Intent(activity, WebViewActivity.class);
        try {
            intent.setData(Uri.parse(uri));
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    private void onClickMediaChinaV1(Campaign campaign, Activity activity) {
        final Apk apk = new Apk(campaign.getDownload_url());
        // When DownloadManager reports the Apk as already downloading, only a toast is shown, with
        // no second download and no click report.
        if (DownloadManager.isDownloading(apk)) {
            Views.toast("应用已经在下载了");
        } else {
            download(apk);
            reportClick(String.valueOf(campaign.getSub_task_id()));
        }
    }

    private void onClickMediaV2(Campaign campaign, Activity activity) {
        // Opens the store detail page for the campaign's bundle id, then reports the click by
        // sub-task id.
        LaunchUtils.launchGooglePlayAppDetail(activity, campaign.getBundle_id());
        reportClick(String.valueOf(campaign.getSub_task_id()));
    }

    void dispatchRewardedVideoClicked() {
        if (mListener == null) {
            return;
        }
        for (int i = mListener.size() - 1; i >= 0; i--) {
            WudiRewardedVideoListener li = mListener.get(i);
            li.onRewardedVideoClicked();
        }
    }

    @Override
    public void dispatchRewardedVideoCompleted() {
        if (mListener == null) {
            return;
        }
        for (int i = mListener.size() - 1; i >= 0; i--) {
            WudiRewardedVideoListener li = mListener.get(i);
            li.onRewardedVideoCompleted();
        }
    }

    private void onServerTimeFetched(long serverTime) {
        // Example: a fetch time of 1000 and a server time of 4600 differ by 3600, which is at
        // least 3600, so the data is refetched; at 4599 the cached data is kept.
        if (ecpmData == null || (serverTime - ecpmData.getFetch_time()) >= ECPM_EFFECTIVE_TIME) {
            getEcpmList();
        }
    }

    /**
     * Playable means the media has a non-empty storage path with a file there; isValid is checked
     * separately by the callers.
     */
    private boolean canPlay(Campaign campaign) {
        return campaign != null
                && campaign.getMedia() != null
                && !TextUtils.isEmpty(campaign.getMedia().getStoragePath())
                && new File(campaign.getMedia().getStoragePath()).exists();
    }

    void download(DownloadItem item) {
        // DownloadManager receives mHandler; the handler's download-success and retry cases expect
        // DownloadItem objects.
        DownloadManager.download(item, mHandler);
    }

    void clearCampaign(Campaign campaign) {
        if (campaign != null && campaign.getMedia() != null) {
            // Only the media download record is cleared; the campaign stays in memoryCampaign.
            DownloadManager.clearDownloadItem(campaign.getMedia());
        }
    }

    void reportImpression(Campaign campaign, String userAgent) {
        Log.d(TAG, String.format("report impression sub_task_id is %s", String.valueOf(campaign.getSub_task_id())));
        ApiManager.getInstance().getService(appKey, appSecret).reportImpression(getCountry(), campaign.getEcpm(), campaign.getIs_normal(), String.valueOf(campaign.getCampaign_id()), userAgent).enqueue(new SimpleCallback());
    }

    void reportDislike(List<Campaign> dislike, List<Campaign> limitAudienceFailed) {
        // Installed apps are sent as a JSON array of bundle ids and the other list as media ids;
        // an empty or null list sends null for its field.
        String dislikeJson = null;
        String limitJson = null;
        if (dislike != null && dislike.size() > 0) {
            final List<String> list = new ArrayList<>();
            for (Campaign campaign : dislike) {
                list.add(campaign.getBundle_id());
            }
            dislikeJson = new JSONArray(list).toString();
        }
        if (limitAudienceFailed != null && limitAudienceFailed.size() > 0) {
            final List<String> list = new ArrayList<>();
            for (Campaign campaign : limitAudienceFailed) {
                if (campaign.getMedia() != null) {
                    list.add(String.valueOf(campaign.getMedia().getMedia_id()));//上报素材id
                }
            }
            limitJson = new JSONArray(list).toString();
        }
        Log.d(TAG, "report dislike installedJson is " + dislikeJson + "  maxJson is " + limitJson);
        ApiManager.getInstance().getService(appKey, appSecret).reportDislike(getCountry(), dislikeJson, limitJson).enqueue(new SimpleCallback());
    }

    @Override
    public void reportAge(boolean isOver13) {
        Log.d(TAG, String.format("report age isOver13 is %s", isOver13));
        ApiManager.getInstance().getService(appKey, appSecret).reportAge(isOver13 ? "1" : "0").enqueue(new SimpleCallback());
    }

    @Override
    public void reportImpression(UICampaign campaign, String userAgent) {
        reportImpression((Campaign) campaign, userAgent);
    }

    @Override
    public void log(String message, String body) {
        ApiManager.getInstance().getService(appKey, appSecret).log(getCountry(), message, body, "").enqueue(new SimpleCallback());
    }

    void reportClick(String sub_task_id) {
        Log.d(TAG, String.format("report click sub_task_id is %s", sub_task_id));
        // Retries when the status is not 2xx, the body is missing, or the code is not 0.
        ApiManager.getInstance().getService(appKey, appSecret).reportClick(getCountry(), sub_task_id).enqueue(new RetryCallback<ServerModel<String>>(3) {
            @Override
            public void onResponse(Call<ServerModel<String>> call, Response<ServerModel<String>> response) {
                final ServerModel<String> body = response.body();
                if (!(response.isSuccessful() && body != null && body.getCode() == 0)) {
                    retry(call);
                }
            }
        });
    }

    void reportBidding(String ad_id, String ecpm, String bid_ecpm, String network_id, String win) {
        // win is "1" when this SDK's campaign beat network_id and "0" when it lost, as passed by
        // the show and has methods.
        Log.d(TAG, String.format("report bidding for network_id:%s bid_ecpm:%s ecpm:%s winner:%s ad_id:%s", network_id, bid_ecpm, ecpm, win, ad_id));
        ApiManager.getInstance().getService(appKey, appSecret).reportBidding(ad_id, ecpm, bid_ecpm, network_id, win).enqueue(new SimpleCallback());
    }

    private void preloadImage(Campaign campaign) {
        // Nothing is downloaded without a context, a campaign or media.
        if (WudiAd.getContext() != null && campaign != null && campaign.getMedia() != null) {
            DownloadManager.download(new Image(campaign.getMedia().getEnd_card()), mHandler);
            DownloadManager.download(new Image(campaign.getMedia().getIcon()), mHandler);
        }
    }

    @Override
    public void loadImage(ImageView imageView, String source) {
        final Image image = new Image(source);
        // Only sources accepted by Preconditions.isDownloadServiceSource are tracked and
        // downloaded; any other source leaves the view unchanged.
        if (Preconditions.isDownloadServiceSource(image)) {
            images.put(image, new WeakReference<>(imageView));
            DownloadManager.download(image, mHandler);
        }
    }

    @Override
    public void clearCampaign(UICampaign campaign) {
        clearCampaign((Campaign) campaign);
    }

    /**
     * Decodes the file, applies a Transformation found in the view's tag, and sets the bitmap only
     * when decoding gave one. OutOfMemoryError is logged and recycles any bitmap already produced.
     */
    private static void setImageViewSource(ImageView view, String path) {
        if (view == null) {
            return;
        }
        Bitmap bit = null;
        try {
            bit = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
            Object tag = view.getTag();
            if (bit != null && tag instanceof Transformation) {
                bit = ((Transformation) tag).transform(bit);
            }
            if (bit != null) {
                view.setImageBitmap(bit);
            }
        } catch (OutOfMemoryError error) {
            Log.printStackTrace(error);
            if (bit != null) {
                bit.recycle();
            }
        } catch (Throwable t) {
            Log.printStackTrace(t);
        }
    }

    /**
     * Builds a proxy implementing ResourceApi and UICampaign. Object methods are answered by the
     * handler, UICampaign methods by the campaign, and everything else by this instance. Any
     * UICampaign argument is swapped for the real campaign first, which is why the (Campaign)
     * casts in reportImpression and clearCampaign succeed.
     */
    private static Object obtainCampaignProxy(final Campaign campaign) {
        return Proxy.newProxyInstance(campaign.getClass()
                        .getClassLoader(),
                new Class[]{ResourceApi.class, UICampaign.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // equals, hashCode and toString are answered by the InvocationHandler
                        // object, not by the campaign.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        if (UICampaign.class == method.getDeclaringClass()) {
                            return method.invoke(campaign, args);
                        }
                        // Replacing proxy arguments with the real campaign lets the casts and
                        // instanceof checks in this class succeed when the player passes its proxy
                        // back in.
                        if (args != null && args.length > 0) {
                            for (int i = 0; i < args.length; i++) {
                                if (args[i] instanceof UICampaign) {
                                    args[i] = campaign;
                                }
                            }
                        }
                        return method.invoke(getInstance(), args);
                    }
                });
    }

}
