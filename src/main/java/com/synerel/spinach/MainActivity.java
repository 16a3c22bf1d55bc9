/*
 * Runs the Unity activity in portrait and starts Bugly crash reporting, but only when the
 * superclass really created a player.
 */
package com.synerel.spinach;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.tencent.bugly.crashreport.CrashReport;

//支持BUGLY
public class MainActivity extends UnityActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A null player means the superclass finished this duplicate instance instead.
        if (mUnityPlayer == null) {
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //BUGLY
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
    }
}
