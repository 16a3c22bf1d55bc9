package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import com.mopub.common.LifecycleListener;

/**
 * The host's side of "MoPub loaded an ad for this ad unit" (the start and the tests): MoPub's
 * own adapters load over its servers, so this one is placed in MoPub's rewarded ad data as it
 * stands after a load, holding a BaseAd of the given network.
 */
public class PlacedAdAdapter extends AdAdapter {

    PlacedAdAdapter(Context context, final String networkId) {
        super(context, BaseAd.class.getName(), new AdData.Builder().build());
        mBaseAd = new BaseAd() {
            @Override
            protected void onInvalidate() {
            }

            @Override
            protected LifecycleListener getLifecycleListener() {
                return null;
            }

            @Override
            protected String getAdNetworkId() {
                return networkId;
            }

            @Override
            protected boolean checkAndInitializeSdk(Activity activity, AdData adData) {
                return false;
            }

            @Override
            protected void load(Context context, AdData adData) {
            }
        };
    }

    @Override
    void show(MoPubAd moPubAd) {
    }

    @Override
    void doInvalidate() {
    }

    public static void place(Activity activity, String adUnitId, String networkId) {
        MoPubRewardedVideoManager.init(activity);
        MoPubRewardedVideoManager.getRewardedAdData().updateAdUnitAdAdapterMapping(adUnitId, new PlacedAdAdapter(activity, networkId));
    }
}
