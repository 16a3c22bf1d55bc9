/*
 * Finds the adapter holding a loaded rewarded ad for an ad unit by reading the rewarded video
 * manager's private state through reflection, then returns an identifier for that adapter's
 * network. getAdLoadedNetworkId walks from the manager's static instance to its rewarded ad data
 * and then to the map from ad unit to adapter. If the adapter is exactly the class that
 * getCustomEventRewardedVideoClass resolves for HyprMX, its distributorId field is returned.
 * Otherwise AdAdapter's getAdNetworkId is invoked.
 */
package com.pribeza.mopub;

import com.mopub.mobileads.AdAdapter;
import com.mopub.mobileads.MoPubRewardedVideoManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class MoPub {
    public static String getAdLoadedNetworkId(String adUnitId) {
        // Stays null when adUnitId is null, when no adapter is mapped, or when any reflective step
        // throws.
        String adNetworkId = null;
        try {
            if (adUnitId != null) {
                // Reads the adapter loaded for the ad unit from MoPub's private rewarded video state
                Field sInstance = MoPubRewardedVideoManager.class.getDeclaredField("sInstance");
                sInstance.setAccessible(true);
                // A static field is read with a null receiver.
                Object sInstanceObj = sInstance.get(null);

                Field mRewardedAdData = MoPubRewardedVideoManager.class.getDeclaredField("mRewardedAdData");
                mRewardedAdData.setAccessible(true);
                Object mRewardedAdDataObj = mRewardedAdData.get(sInstanceObj);

                Field mAdUnitToAdAdapterMap = mRewardedAdDataObj.getClass().getDeclaredField("mAdUnitToAdAdapterMap");
                mAdUnitToAdAdapterMap.setAccessible(true);
                Map mAdUnitToAdAdapterMapObj = (Map) mAdUnitToAdAdapterMap.get(mRewardedAdDataObj);

                // Raw map lookup keyed by the ad unit id string; an absent key means no loaded ad,
                // so null is returned.
                Object adAdapter = mAdUnitToAdAdapterMapObj.get(adUnitId);
                if (adAdapter != null) {
                    Class hyprMXRewardedVideoClass = getCustomEventRewardedVideoClass("HyprMXRewardedVideo");
                    // Compares classes for identity, so subclasses of the HyprMX class take the
                    // generic branch.
                    if (hyprMXRewardedVideoClass != null && adAdapter.getClass() == hyprMXRewardedVideoClass) {
                        Field distributorId = hyprMXRewardedVideoClass.getDeclaredField("distributorId");
                        distributorId.setAccessible(true);
                        return (String) distributorId.get(adAdapter);
                    } else {
                        Method getAdNetworkId = AdAdapter.class.getDeclaredMethod("getAdNetworkId");
                        getAdNetworkId.setAccessible(true);
                        adNetworkId = (String) getAdNetworkId.invoke(adAdapter);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adNetworkId;
    }

    /**
     * Builds a fully qualified name inside com.mopub.mobileads, e.g. "HyprMXRewardedVideo" becomes
     * com.mopub.mobileads.HyprMXRewardedVideo, and returns null if it cannot be loaded.
     */
    static Class getCustomEventRewardedVideoClass(String className) {
        String name = String.format("com.mopub.mobileads.%s", className);

        try {
            return Class.forName(name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
