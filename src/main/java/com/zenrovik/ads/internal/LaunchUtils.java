package com.zenrovik.ads.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.model.Apk;

import java.io.File;

public final class LaunchUtils {
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    private LaunchUtils() {
    }

    /**
     * Whether an app with this package name is installed on the device.
     */
    public static boolean isInstall(String bundleId) {
        try {
            WudiAd.getContext().getPackageManager().getPackageInfo(bundleId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app's page in Google Play, or its web page when nothing handles the market link.
     */
    public static void launchGooglePlayAppDetail(Context context, String bundleId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bundleId));
        intent.setPackage(GOOGLE_PLAY_PACKAGE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + bundleId));
        }
        context.startActivity(intent);
    }

    /**
     * Hands the downloaded apk to the system's package installer.
     */
    public static void launchAppInstaller(Apk apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apk.getStoragePath())), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WudiAd.getContext().startActivity(intent);
    }
}
