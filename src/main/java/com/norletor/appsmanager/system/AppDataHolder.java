/*
 * Immutable record returned for a finished download: its id, the package name parsed from its
 * description, and the local file URI reported by DownloadManager.
 */
package com.norletor.appsmanager.system;

final class AppDataHolder {

    final long downloadId;
    final String packageName;
    final String apkFileUri;

    AppDataHolder(long downloadId, String packageName, String apkFileUri) {
        this.downloadId = downloadId;
        this.packageName = packageName;
        this.apkFileUri = apkFileUri;
    }

    @Override
    public String toString() {
        return "AppDataHolder{" +
                "downloadId=" + downloadId +
                ", app=" + packageName +
                ", apkFileUri='" + apkFileUri + '\'' +
                '}';
    }
}
