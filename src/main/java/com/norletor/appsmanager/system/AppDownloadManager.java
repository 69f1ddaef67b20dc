/*
 * Wraps the system DownloadManager to fetch APKs. Every request it creates is tagged with the
 * title app_download and a JSON description holding the app's title and package name, so later
 * queries can pick out these rows and rebuild an App from them. Completion arrives through a
 * broadcast receiver that forwards the download id to the Callback, while a content observer
 * schedules a debounced scan that reports failed downloads by package name. The constructor
 * registers both listeners, and close unregisters them.
 */
package com.norletor.appsmanager.system;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.commonframework.app.model.App;

import java.io.Closeable;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

@Deprecated
final class AppDownloadManager implements Closeable {
    private static final String TAG = "AppDownloadManager";

    private final Context context;
    /**
     * Not final because close clears it; the receiver and the delayed status check both test it
     * for null before use.
     */
    private Callback callback;

    /**
     * 代表下载的app已完成的广播接收器
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // The id falls back to -1 when the extra is missing, and only positive ids are
                // forwarded, so a broadcast without an id is ignored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (downloadId > 0) {
                    if (callback != null)
                        callback.onDownloadCompleted(downloadId);
                }
            }
        }
    };

    private final Handler handler;
    private final Runnable runnable = new Runnable() {
        public void run() {
            checkDownloadStatus();
        }
    };

    /**
     * Built with no handler, so onChange may run on any thread. It only reschedules the runnable
     * on the handler, so a burst of provider changes collapses into one checkDownloadStatus call
     * 500 ms after the last change.
     */
    private final ContentObserver observer = new ContentObserver(null) {
        public void onChange(boolean selfChange) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 500L);
        }
    };

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the current thread's
     * looper and the status checks run there. The observer is registered only after the handler is
     * assigned, since onChange dereferences it.
     */
    AppDownloadManager(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        this.handler = new Handler();
        registerForDownloadChange(context);
    }

    @Deprecated
    interface Callback {
        void onDownloadCompleted(long downloadId);

        void onDownloadFailed(String packageName);
    }

    /**
     * 在下载管理器中开始一个新的下载请求。它返回由下载管理器生成的下载ID(如果有问题，则返回-1)
     */
    @Deprecated
    long startDownloadingApp(App app) {
        // Reuses the id of a pending or running download with the same description; otherwise it
        // enqueues a new request writing to the temp APK file. It returns -1 for a non-https URL,
        // or when an exception is thrown before an id is assigned.
        long downloadId = -1;

        try {
            // only https links are accepted
            Uri uri = getWebUri(app.downloadUrl);
            if (uri == null) {
                Log.d(TAG, "startDownloadingApp(). Invalid download url! " + app.downloadUrl);
                return downloadId;
            }

            // This JSON, e.g. {"title":"Chess","packageName":"com.example.chess"}, is both the
            // request description and the key getExistingDownloadId compares against. Two requests
            // with the same title and package therefore share one download.
            String strApp = app2Str(app);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            downloadId = getExistingDownloadId(downloadManager, app);

            //如果请求不在下载管理器中生成
            if (downloadId < 0) {
                File tempFile = ApkFileUtils.getTmpApkFile(context, app.packageName);

                // Every query in this class filters on the app_download title. The description is
                // what getApps and getDownloadedAppData parse to rebuild the App.
                DownloadManager.Request request = new DownloadManager.Request(uri)
                        .setVisibleInDownloadsUi(false)
                        .setDescription(strApp)
                        .setTitle("app_download")
                        .setDestinationUri(Uri.fromFile(tempFile));

                downloadId = downloadManager.enqueue(request);
            }

            //如果下载请求失败，则删除临时文件
            if (downloadId < 0)
                ApkFileUtils.deleteTmpApkFile(context, app.packageName);

        } catch (Exception e) {
            Log.e(TAG, "startDownloadingApp(). Error occurred!", e);
        }

        return downloadId;
    }

    /**
     * 检索当前正在下载的Android应用
     */
    @Deprecated
    Set<App> getDownloadingApps() {
        // The status flags are OR-ed into one bitmask, which DownloadManager.Query accepts to
        // match rows in any of those states.
        return getApps(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING);
    }

    /**
     * 查询具有指定状态的应用
     */
    @Deprecated
    private Set<App> getApps(int status) {
        // The apps returned carry only a title and package name, since str2App sets nothing else,
        // and duplicates collapse according to App's equality. The scan also removes app_download
        // rows whose description is empty or not valid JSON, so calling it deletes such downloads.
        Set<App> result = new HashSet<>();

        Cursor cursor = null;
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(status);
            cursor = downloadManager.query(query);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    if ("app_download".equals(title)) {
                        long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                        String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                        if (TextUtils.isEmpty(description)) {
                            downloadManager.remove(downloadId);
                            continue;
                        }

                        try {
                            App app = str2App(description);
                            result.add(app);
                            // status here is the combined filter bitmask, not the row's own
                            // status.
                            Log.d(TAG, "App " + app + " status is: " + status);
                        } catch (Exception e) {
                            downloadManager.remove(downloadId);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "DownloadManager query error or invalid cursor!", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * 检索下载的应用程序的详细信息
     */
    @Deprecated
    AppDataHolder getDownloadedAppData(long downloadId) {
        // Returns null unless the id names a successful download titled app_download. A row whose
        // description fails to parse is removed before returning null, and query errors are logged
        // and also give null.
        Cursor cursor = null;
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId).setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            cursor = downloadManager.query(query);

            if (cursor != null && cursor.moveToFirst()) {
                String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                if (!"app_download".equals(title)) {
                    return null;
                }

                String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                // COLUMN_LOCAL_URI is where DownloadManager stored the file; for requests made
                // here, that is the temp APK file set as the destination.
                String apkFileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                try {
                    App downloadedApp = str2App(description);
                    Log.d(TAG, "App " + downloadedApp.packageName + " was downloaded");

                    return new AppDataHolder(downloadId, downloadedApp.packageName, apkFileUri);
                } catch (Exception e) {
                    downloadManager.remove(downloadId);
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Download compete handling error!", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Removes download by its id.
     */
    @Deprecated
    void removeDownload(long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        //noinspection ResultOfMethodCallIgnored
        downloadManager.remove(downloadId);
    }

    /**
     * 按包名删除下载
     */
    @Deprecated
    boolean removeDownloadForPackage(Set<String> packages) {
        // Scans every download regardless of status. Rows for a listed package are removed, and so
        // are rows whose description cannot be parsed, even though their package is unknown.
        // remove returns how many rows it deleted, so the result is true when at least one row
        // went, including unparsable ones; an empty set still removes those.
        int numberRemovedDownloads = 0;
        Cursor cursor = null;
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            cursor = downloadManager.query(new DownloadManager.Query());

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    if ("app_download".equals(title)) {
                        long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                        String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

                        try {
                            App downloadedApp = str2App(description);

                            if(packages.contains(downloadedApp.packageName)) {
                                numberRemovedDownloads += downloadManager.remove(downloadId);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "removeDownloadByAppId() Error occurred!", e);
                            numberRemovedDownloads += downloadManager.remove(downloadId);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error during processing cursor!", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (numberRemovedDownloads <= 0) {
            return false;
        }
        return true;
    }

    /**
     * 删除所有已完成或失败的apk下载
     */
    @Deprecated
    void removeAllDownloadedApkFiles() {
        Cursor cursor = null;
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Only finished rows match; pending, running and paused downloads are left in place.
            DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_SUCCESSFUL);
            cursor = downloadManager.query(query);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    if ("app_download".equals(title)) {
                        long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                        downloadManager.remove(downloadId);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error during deleting downloaded APK files!", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 取消注册接收机
     */
    @Deprecated
    public void close() {
        // The callback is cleared first, so broadcasts or checks that arrive during or after
        // unregistering find null and do nothing.
        this.callback = null;
        context.unregisterReceiver(downloadReceiver);
        unregisterDownloadChange(context);
    }

    /**
     * 检查是否有相同的应用程序挂起下载
     */
    private long getExistingDownloadId(DownloadManager downloadManager, App app) {
        Cursor cursor = null;
        try {
            // Only pending and running rows count as an existing download; paused or finished ones
            // do not.
            DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
            cursor = downloadManager.query(query);

            if (cursor != null) {
                String strApp = app2Str(app);

                while (cursor.moveToNext()) {
                    String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    if ("app_download".equals(title)) {

                        String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                        // Matches on the exact JSON string, so it relies on app2Str producing
                        // identical text for the same title and package name.
                        if (strApp.equals(description)) {
                            return cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error during deleting downloaded APK files!", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return -1;
    }

    /**
     * Throws for text that is not a JSON object holding both keys; every caller catches the
     * exception.
     */
    private static App str2App(String src) throws Exception {
        JSONObject jsonObject = new JSONObject(src);
        String title = jsonObject.getString("title");
        String packageName = jsonObject.getString("packageName");
        return new App(title, packageName);
    }

    private static String app2Str(App app) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", app.title);
        jsonObject.put("packageName", app.packageName);
        return jsonObject.toString();
    }

    private static Uri getWebUri(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("https")) {
            return Uri.parse(url);
        } else {
            return null;
        }
    }

    /**
     * 在下载管理器中注册下载更改
     */
    private void registerForDownloadChange(Context context) {
        // notifyForDescendants is true, so a change to any individual download URI under
        // all_downloads also triggers the observer.
        context.getContentResolver().registerContentObserver(Uri.parse("content://downloads/all_downloads"), true, observer);
    }

    /**
     * 取消在下载管理器中注册下载更改
     */
    private void unregisterDownloadChange(Context context) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * 检查下载状态
     */
    @Deprecated
    public void checkDownloadStatus() {
        Log.d(TAG, "Checking download status.");

        // Each check reports every failed app_download row and removes none of them. The same
        // package is therefore reported again on later checks until its download is removed
        // elsewhere.
        for (App app : getApps(DownloadManager.STATUS_FAILED)) {
            // the callback is cleared by close() while a delayed check may still be pending
            if (callback != null)
                callback.onDownloadFailed(app.packageName);
        }
    }

}
