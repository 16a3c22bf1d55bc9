// Stand-in for Facebook Audience Network's AdSettings: only the debugger switch, which here
// just logs.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AdSettings {
    private AdSettings() {
    }

    public static void turnOnSDKDebugger(Context context) {
        Log.d("AudienceNetwork", "SDK debugger on");
    }
}
