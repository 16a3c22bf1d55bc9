/*
 * Checks that MoPub.getAdLoadedNetworkId returns the network id that PlacedAdAdapter.place
 * recorded for an ad unit, and null for a null unit or one never placed. Before each test, setUp
 * clears the rewarded-video manager's static sInstance field by reflection, so every place call
 * starts from an uninitialised manager. It then builds a fresh activity for place to use.
 */
package com.pribeza.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.PlacedAdAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MoPubTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // PlacedAdAdapter.place inits MoPub's manager, which may be done once per process (a second
        // init logs through MoPubLog, whose androidx.core is not on the classpath)
        Field instance = MoPubRewardedVideoManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The target is null because sInstance is static.
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void givesTheNetworkOfThePlacedAd() {
        PlacedAdAdapter.place(activity, "spinach_rewarded_unit", "applovin_sdk");
        assertEquals("applovin_sdk", MoPub.getAdLoadedNetworkId("spinach_rewarded_unit"));
    }

    @Test
    public void givesNullForANullOrUnknownUnit() {
        PlacedAdAdapter.place(activity, "spinach_rewarded_unit", "applovin_sdk");
        assertNull(MoPub.getAdLoadedNetworkId(null));
        assertNull(MoPub.getAdLoadedNetworkId("unknown_unit"));
    }
}
