/*
 * Sets up SDK initialization and builds class loaders for a dex file bundled in the app assets.
 * init forwards to the initializer from sDynamicApi, which by default is the ResourceManager
 * singleton. On Android O and above the dex is loaded from memory. Below O it is copied to
 * app-private storage and loaded with DexClassLoader, either into the files dir or into a "wudi"
 * folder under the code cache dir.
 */
package com.zenrovik.ads.internal.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.internal.IOUtils;
import com.zenrovik.ads.internal.Log;

import dalvik.system.DexClassLoader;
import dalvik.system.InMemoryDexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class DynamicApiFactory {

    private static final String TAG = "DynamicApiFactory";
    private static final String WUDIADS_DEX = "wudiads.dex";

    /**
     * While true, devices below Android O take the files-dir path in makeLegacyAdsSdkClassLoader
     * instead of the code-cache path.
     */
    private static boolean sUseLegacyClassLoader = true;

    /**
     * Default implementation: the initializer is the ResourceManager singleton, and
     * newWudiRewardedVideo returns null.
     */
    private static DynamicApi sDynamicApi = new DynamicApi() {
        @Override
        public SdkInitializer getSdkInitializer() {
            return ResourceManager.getInstance();
        }

        @Override
        public WudiRewardedVideo newWudiRewardedVideo() {
            return null;
        }
    };

    public static void init(Context context, String appId, String identifier, SdkInitializedListener listener) {
        sDynamicApi.getSdkInitializer().init(context, appId, identifier, listener);
    }

    /**
     * Chooses the loading strategy by API level and flag. The code-cache branch copies the asset
     * into "<codeCache>/wudi/wudiads.dex", creates "<codeCache>/wudi/wudiads" for optimized
     * output, and parents the loader on the context's class loader.
     */
    private static ClassLoader makeAdsSdkClassLoader(Context context) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createInMemoryClassLoader(context);
        } else if (sUseLegacyClassLoader) {
            return makeLegacyAdsSdkClassLoader(context);
        }
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        File secondaryDir = getSecondaryDir(getCodeCacheDir(context, new File(applicationInfo.dataDir)));

        String optimizedPathName = secondaryDir.getPath() + File.separator + WUDIADS_DEX;

        InputStream inputStream = context.getAssets().open(WUDIADS_DEX);
        OutputStream outputStream = new FileOutputStream(optimizedPathName);
        try {
            int len;

            byte[] buf = new byte[2048];

            // Copies in 2048-byte chunks until read returns -1 (or 0); the finally block closes
            // both streams even if a write throws.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
        } finally {
            IOUtils.closeStream(inputStream);
            IOUtils.closeStream(outputStream);
        }

        File oDexDir = new File(secondaryDir.getPath() + File.separator + "wudi" + "ads");

        mkdirChecked(oDexDir);
        return new DexClassLoader(
                optimizedPathName,
                oDexDir.getPath(),
                null,
                context.getClassLoader());
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static ClassLoader createInMemoryClassLoader(Context context) throws IOException {
        InputStream inputStream = context.getAssets().open(WUDIADS_DEX);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            int len;

            byte[] buf = new byte[2048];

            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
        } finally {
            IOUtils.closeStream(inputStream);
            IOUtils.closeStream(outputStream);
        }
        ByteBuffer dexByteBuffer = ByteBuffer.wrap(outputStream.toByteArray());
        return new InMemoryDexClassLoader(dexByteBuffer,
                DynamicApiFactory.class.getClassLoader());
    }

    /**
     * Overwrites wudiads.dex in the files dir on each call and uses getDir("wudiads") as the
     * optimized-output folder.
     */
    private static DexClassLoader makeLegacyAdsSdkClassLoader(Context context) throws Exception {
        String optimizedPathName = context.getFilesDir().getPath() + File.separator + WUDIADS_DEX;
        InputStream inputStream = context.getAssets().open(WUDIADS_DEX);
        OutputStream outputStream = new FileOutputStream(optimizedPathName);
        try {
            int len;
            byte[] buf = new byte[2048];
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
        } finally {
            IOUtils.closeStream(inputStream);
            IOUtils.closeStream(outputStream);
        }

        File oDexDir = context.getDir("wudi" + "ads", Context.MODE_PRIVATE);
        return new DexClassLoader(optimizedPathName,
                oDexDir.getPath(), null,
                DynamicApiFactory.class.getClassLoader());

    }

    /**
     * Android Lollipop and above provide the code cache dir directly; older versions build
     * "code_cache" under the app data dir.
     */
    private static File getCodeCacheDir(Context context, File dataDir) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getCodeCacheDir();
        } else {
            return getCacheCodeDirLegacy(context, dataDir);
        }
    }

    private static File getSecondaryDir(File cacheCodeDir) throws IOException {
        File dir = new File(cacheCodeDir, "wudi");
        mkdirChecked(dir);
        return dir;
    }

    /**
     * If "code_cache" cannot be created under the data dir, falls back to the directory returned
     * by context.getDir("code_cache"), which must also pass the check.
     */
    private static File getCacheCodeDirLegacy(Context context, File dataDir) throws IOException {
        File cacheDir = new File(dataDir, "code_cache");

        try {
            mkdirChecked(cacheDir);
        } catch (IOException e) {
            cacheDir = context.getDir("code_cache", Context.MODE_PRIVATE);
            mkdirChecked(cacheDir);
        }
        return cacheDir;
    }

    /**
     * The result of mkdir is ignored and success is judged by isDirectory, so a directory that
     * already exists passes. On failure, the parent's state is logged and included in the thrown
     * IOException.
     */
    private static void mkdirChecked(File dir) throws IOException {
        dir.mkdir();
        if (!dir.isDirectory()) {
            File parent = dir.getParentFile();
            String message;
            if (parent == null) {
                message = "Failed to create dir " + dir.getPath()
                        + ". Parent file is null.";
            } else {
                message = "Failed to create dir " + dir.getPath()
                        + ". parent file is a dir " + parent.isDirectory()
                        + ", a file " + parent.isFile()
                        + ", exists " + parent.exists()
                        + ", readable " + parent.canRead()
                        + ", writable " + parent.canWrite();
            }
            Log.e(TAG, message);
            throw new IOException("Failed to create directory " + dir.getPath()
                    + ", detailed message: " + message);
        }
    }
}
