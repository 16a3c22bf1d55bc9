// Stand-in for Facebook Audience Network's NativeAd: loads on the main looper without asking
// any server; an empty placement id fails, any other gives an ad whose texts name the placement.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads without any network request: on the main looper a null or empty placement id gives onError
 * and any other id gives onLoaded, while the real SDK asks its servers. The texts are built from
 * the placement id. onMediaDownloaded is never called and the media and icon views are left
 * untouched. An impression is logged as soon as the ad view is attached to a window.
 */
public class NativeAd implements Ad {
    private final String mPlacementId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private NativeAdListener mListener;
    private boolean mLoaded = false;

    private View mAdView;
    private View.OnAttachStateChangeListener mAttachListener;
    private final List<View> mClickableViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return mPlacementId;
    }

    public NativeLoadAdConfigBuilder buildLoadAdConfig() {
        return new NativeLoadAdConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        mListener = config.mListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlacementId == null || mPlacementId.isEmpty()) {
                    if (mListener != null) {
                        mListener.onError(NativeAd.this, new AdError("Empty placement id"));
                    }
                    return;
                }
                mLoaded = true;
                if (mListener != null) {
                    mListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    public String getAdHeadline() {
        return mLoaded ? "Ad for " + mPlacementId : null;
    }

    public String getAdBodyText() {
        return mLoaded ? "Sample text of the ad for " + mPlacementId : null;
    }

    public String getAdCallToAction() {
        return mLoaded ? "Open " + mPlacementId : null;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, ImageView adIconView, List<View> clickViews) {
        unregisterView();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View clickView : clickViews) {
            clickView.setOnClickListener(clickListener);
            mClickableViews.add(clickView);
        }
        mAdView = view;
        if (view.isAttachedToWindow()) {
            logImpression();
        } else {
            mAttachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    mAttachListener = null;
                    logImpression();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            };
            view.addOnAttachStateChangeListener(mAttachListener);
        }
    }

    public void unregisterView() {
        for (View clickView : mClickableViews) {
            clickView.setOnClickListener(null);
        }
        mClickableViews.clear();
        if (mAdView != null && mAttachListener != null) {
            mAdView.removeOnAttachStateChangeListener(mAttachListener);
        }
        mAttachListener = null;
        mAdView = null;
    }

    public void destroy() {
        unregisterView();
        mHandler.removeCallbacksAndMessages(null);
        mLoaded = false;
        mListener = null;
    }

    private void logImpression() {
        if (mListener != null) {
            mListener.onLoggingImpression(this);
        }
    }

    public static class NativeLoadAdConfig {
        private final NativeAdListener mListener;

        NativeLoadAdConfig(NativeAdListener listener) {
            mListener = listener;
        }
    }

    public static class NativeLoadAdConfigBuilder {
        private NativeAdListener mListener;

        NativeLoadAdConfigBuilder() {
        }

        public NativeLoadAdConfigBuilder withAdListener(NativeAdListener listener) {
            mListener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(mListener);
        }
    }
}
