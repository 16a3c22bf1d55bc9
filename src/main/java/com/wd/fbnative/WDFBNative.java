/*
 * Shows one Facebook Audience Network native ad in an overlay above the Unity view, sized as
 * fractions of the screen. The static onCreate builds an instance, and its init stores it as the
 * singleton, adds a full-screen FrameLayout and initializes the SDK. onInitialized, or the
 * already-initialized branch, then starts LoadNativeAd. Callers check isNativeReaday and then call
 * showNative to inflate and place the ad. hideNative destroys the ad and at once preloads the next
 * one. Failed loads retry after twelve seconds, and each logged impression is reported to Unity
 * through UnitySendMessage.
 */
package com.wd.fbnative;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class WDFBNative implements AudienceNetworkAds.InitListener {
    private static final String TAG="WDFBNative";

    private Activity mActivity = null;

    private String mAdUnitId = "";

    /**
     * The current ad. Each LoadNativeAd call replaces it, and hideNative sets it to null.
     */
    private NativeAd mNativeAd = null;

    /**
     * Checked by isNativeReaday, showNative, hideNative and LoadNativeAd. It comes from the SDK
     * init result, or is true when the SDK was already initialized.
     */
    private boolean mInitSuccess = false;

    /**
     * Overlay above the Unity content that holds at most one ad view. It is created later on the
     * UI thread.
     */
    private FrameLayout mLayout = null;

    //static 单例
    private static WDFBNative singleInstance = null;
    /**
     * Returns null until init has run; each later init replaces the instance.
     */
    public static WDFBNative getInstance()
    {
        return singleInstance;
    }

    /**
     * Fraction of the screen width used as the ad width, e.g. 0.9 on a 1080 px screen gives 972
     * px.
     */
    private float mScale = 0f;
    /**
     * Media height as a multiple of the ad width, e.g. 0.5 with a 972 px width gives 486 px.
     */
    private float mProp = 0f;

    /**
     * Entry point; the new instance stays reachable only through the singleton set in init.
     */
    public static void onCreate(Activity activity, String adUnitId, float scale, float prop)
    {

        Log.e(TAG, "----初始化WDFBNative onCreate-----");

        WDFBNative wdfbNative = new WDFBNative();

        wdfbNative.init( activity, adUnitId, scale, prop );
    }

    public void init(Activity activity, String adUnitId, float scale, float prop)
    {
        Log.e(TAG, "----初始化WDFBNative init-----" + adUnitId);

        singleInstance = this;
        mActivity = activity;
        mAdUnitId = adUnitId;
        mScale = scale;
        mProp = prop;

        // This posts to the UI thread. showNative and hideNative post there too, so when they are
        // called later their runnables run after the overlay exists.
        initLayout();

        initAudienceAds();
    }

    private void initLayout()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mLayout = new FrameLayout(mActivity);

                // addContentView stacks the overlay on top of the existing content instead of
                // replacing it.
                mActivity.addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    private void initAudienceAds()
    {
        // The SDK is initialized only once; onInitialized then starts the first load. When it is
        // already initialized, the load starts here.
        if (!AudienceNetworkAds.isInitialized(mActivity) )
        {
            // Only builds with FLAG_DEBUGGABLE set turn on the SDK debugger.
            if ((mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            {
                AdSettings.turnOnSDKDebugger(mActivity);
            }

            AudienceNetworkAds
                    .buildInitSettings(mActivity)
                    .withInitListener(this)
                    .initialize();
        }
        else
        {
            mInitSuccess = true;
            LoadNativeAd();
        }
    }

    public boolean isNativeReaday()
    {
        // Ready only when init succeeded and the current ad has finished loading. It is false
        // while a reload is pending after hideNative or a load error.
        if( mInitSuccess == false || mNativeAd == null || !mNativeAd.isAdLoaded() )
        {
            return false;
        }

        return true;
    }

    /**
     * top_prop is the top offset as a fraction of screen height, e.g. 0.25 on a 1920 px screen
     * puts the ad 480 px down.
     */
    public void showNative(final float top_prop)
    {
        Log.d(TAG, "----ShowNative-----");
        if( mInitSuccess == false )
        {
            return;
        }

        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Checked again on the UI thread, because the ad may have been nulled or replaced
                // since the call.
                if (mNativeAd == null || !mNativeAd.isAdLoaded() )
                {
                    return;
                }
                Log.d(TAG, "原生广告开始展示");
                View bind_nativead_view = bindNativeAd(mNativeAd);

                if ( bind_nativead_view != null ) {

                    // Clears any ad shown earlier, so the overlay holds only this one.
                    mLayout.removeAllViews();
                    mLayout.addView(bind_nativead_view);

                    //定位设置，通过此方式校正顶部位置
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bind_nativead_view.getLayoutParams();
                    int top = (int) (mActivity.getResources().getDisplayMetrics().heightPixels * top_prop);
                    // The same width as the media view, so the ad and its media line up.
                    layoutParams.width = getWidth();
                    layoutParams.setMargins(0, top, 0, 0);
                    bind_nativead_view.setLayoutParams(layoutParams);
                }
            }
        });
    }

    private View bindNativeAd(NativeAd inNativeAd)
    {
        // Drops any earlier registration before binding the ad to a fresh view, since showNative
        // can run again for the same ad.
        inNativeAd.unregisterView();

        // Inflated with mLayout as the parent but not attached. Its layout params are therefore
        // FrameLayout.LayoutParams, which showNative casts.
        NativeAdLayout container = (NativeAdLayout) mActivity.getLayoutInflater().inflate(R.layout.layout_facebook_native_ad, mLayout, false);

        AdOptionsView adOptionsView = new AdOptionsView(mActivity, inNativeAd, container);
        LinearLayout adChoicesContainer = container.findViewById(R.id.ad_choices_container);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        TextView tv_body = container.findViewById(R.id.tv_body);
        tv_body.setText(inNativeAd.getAdBodyText());

        TextView tv_headline = container.findViewById(R.id.tv_headline);
        tv_headline.setText(inNativeAd.getAdHeadline());

        ImageView icon = container.findViewById(R.id.img_icon);

        MediaView mediaView = container.findViewById(R.id.media_view);
        ViewGroup.LayoutParams mediaViewLayoutParams = mediaView.getLayoutParams();
        // The media view gets width = screen width × mScale and height = that width × mProp, both
        // truncated to pixels.
        if(mediaViewLayoutParams != null)
        {
            mediaViewLayoutParams.width = getWidth();
            mediaViewLayoutParams.height = getMediaViewHeight();
            Log.d(TAG, "原生广告mediaView Width:" + mediaViewLayoutParams.width);
            Log.d(TAG, "原生广告mediaView Height:" + mediaViewLayoutParams.height);
            mediaView.setLayoutParams(mediaViewLayoutParams);
        }

        TextView callToAction = container.findViewById(R.id.tv_action);
        callToAction.setText(inNativeAd.getAdCallToAction());

        // Only the whole container and the call-to-action text are registered as clickable views.
        List<View> views=new ArrayList<>();
        views.add(container);
        views.add(callToAction);
        inNativeAd.registerViewForInteraction(
                container,
                mediaView,
                icon,
                views);

        return container;
    }

    public void hideNative()
    {
        if( mInitSuccess == false )
        {
            return;
        }

        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Destroys the shown ad, clears the overlay, then preloads a replacement, so
                // isNativeReaday becomes true again once that ad loads.
                mNativeAd.unregisterView();
                mNativeAd.destroy();
                mNativeAd = null;
                mLayout.removeAllViews();
                LoadNativeAd();
            }
        });
    }

    /**
     * Returns only the media view height in pixels, not the height of the whole inflated layout.
     */
    public float getNativeHeight()
    {
        return getMediaViewHeight();
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result)
    {
        // A failed init leaves this false, so the LoadNativeAd call below returns at once and
        // nothing loads.
        mInitSuccess  = result.isSuccess();
        Log.d(TAG, "原生广告初始化结果" + result.getMessage());
        LoadNativeAd();
    }

    private int getMediaViewHeight()
    {
        return (int) (getWidth() * mProp);
    }

    private int getWidth()
    {
        // 0 until init sets mScale, so sizes computed before then are zero.
        return (int)(mActivity.getResources().getDisplayMetrics().widthPixels * mScale);
    }

    private void LoadNativeAd()
    {
        if( mInitSuccess == false )
        {
            return;
        }
        // Replaced before loading starts, so isNativeReaday stays false until this new ad has
        // loaded.
        mNativeAd = new NativeAd(mActivity, mAdUnitId);

        NativeAdListener listener =  new NativeAdListener()
        {
            public void onMediaDownloaded(Ad ad) {

                Log.d(TAG, "原生广告下载完成");
            }

            public void onError(Ad ad, AdError adError) {

                Log.d(TAG, "原生广告加载失败: " + adError.getErrorMessage() + ": " + mAdUnitId);
                // The Handler binds to the calling thread's looper. The retry runs 12000 ms
                // (twelve seconds) later and repeats after every failure.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        LoadNativeAd();
                    }
                }, 12000);
            }

            public void onAdLoaded(Ad ad) {
                Log.d(TAG, "原生广告加载成功");
            }

            public void onAdClicked(Ad ad) {
                Log.d(TAG, "原生广告被点击了");
            }

            public void onLoggingImpression(Ad ad) {

                Log.d(TAG, "原生广告被记录了");
                // Sends the placement id to the Native_FBNative_Callback method of the Unity
                // object named _WDLibraryUnity_, once for each logged impression.
                UnityPlayer.UnitySendMessage("_WDLibraryUnity_","Native_FBNative_Callback", ad.getPlacementId());
            }
        };
        // 预加载
        mNativeAd.loadAd(
                mNativeAd.buildLoadAdConfig()
                        .withAdListener(listener)
                        .build());
    }
}
