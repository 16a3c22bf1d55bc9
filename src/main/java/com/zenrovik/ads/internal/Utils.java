package com.zenrovik.ads.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenrovik.ads.WudiAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Utils {
    private Utils() {
    }

    /**
     * The host app's versionCode, or 0 when its package info cannot be read.
     */
    public static int getAppVersionCode() {
        Context context = WudiAd.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.printStackTrace(e);
            return 0;
        }
    }

    /**
     * Runs the task; anything it throws is logged and goes no further.
     */
    public static void safeRun(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            Log.printStackTrace(t);
        }
    }

    /**
     * The number in value, or defaultValue when value is null or not a number.
     */
    public static double toSafeDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The device, as a small JSON object of Build fields.
     */
    public static String getDeviceInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("brand", Build.BRAND);
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("model", Build.MODEL);
        map.put("os_version", Build.VERSION.RELEASE);
        map.put("sdk_int", Build.VERSION.SDK_INT);
        return new JSONObject(map).toString();
    }
}
