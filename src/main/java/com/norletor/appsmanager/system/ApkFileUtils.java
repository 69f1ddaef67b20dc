/*
 * Builds and removes a per-package temporary APK path in the app's OBB directory; for example,
 * com.example.app maps to temp_apk_com.example.app.apk. Deletion skips a missing file and ignores
 * whether delete succeeded.
 */
package com.norletor.appsmanager.system;

import android.content.Context;

import java.io.File;

final class ApkFileUtils {

    private ApkFileUtils() {
    }

    static File getTmpApkFile(Context cxt, String packageName) {
        return new File(cxt.getObbDir(), "temp_apk_" + packageName + ".apk");
    }

    static void deleteTmpApkFile(Context cxt, String packageName) {
        File tempFile = getTmpApkFile(cxt, packageName);
        if (tempFile.exists())
            //noinspection ResultOfMethodCallIgnored
            tempFile.delete();
    }

}
