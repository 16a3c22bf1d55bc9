/*
 * Empties a directory tree: each file is deleted, each sub-folder is emptied and removed, and the
 * given folder itself is deleted only when deleteThis is true.
 */
package com.zenrovik.ads.internal.cache.utils;

import android.text.TextUtils;

import java.io.File;

public class FileUtil {
    /***
     * val deleteThis 是否删除文件本身
     * 删除某文件下所有的文件和文件夹
     */
    public static void deleteDirs(String filePath, boolean deleteThis) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        // For a plain file, listFiles returns null, so the file is deleted only when deleteThis is
        // true.
        if (!file.exists()) return;
        File files[] = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Sub-folders are removed with their contents, whatever deleteThis says.
                    deleteDirs(f.getAbsolutePath(), true);
                } else {
                    f.delete();
                }
            }
        }
        if (deleteThis) {
            file.delete();
        }
    }
}
