/*
 * Checks request signing: a service built with the right secret gets 200 from the AdServer and one
 * with another secret gets 403, for both a GET and a POST call. The country value mixes non-ASCII
 * letters, spaces, &, =, + and %, and it must reach the server unchanged.
 */
package com.zenrovik.ads.internal.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignTest {

    @Test
    public void getAndPostCallsAreSignedWithTheSecret() throws Exception {
        SdkSupport.init(null);
        ApiService signed = ApiManager.getInstance().getService(SdkSupport.KEY, SdkSupport.SECRET);
        ApiService wrong = ApiManager.getInstance().getService(SdkSupport.KEY, "other-secret");
        String country = "Côte d'Ivoire & co=1+2 100%";

        assertEquals(200, signed.getEcpmList(country).execute().code());
        assertEquals(403, wrong.getEcpmList(country).execute().code());
        assertEquals(200, signed.reportDislike(country, "[\"a b\"]", null).execute().code());
        assertEquals(403, wrong.reportDislike(country, "[\"a b\"]", null).execute().code());
        // The recorded dislike call must carry the country exactly as sent, so encoding kept the
        // special characters.
        assertEquals(country, SdkSupport.requests("reward_video/dislike").get(0).fields.get("country"));
    }
}
