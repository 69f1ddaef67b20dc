/*
 * Keeps one cache of app entries per key (user ids and subscriber uids) and answers client
 * requests from it. The requests and every download, install, uninstall and package-change event
 * become messages on one background HandlerThread, so cache rebuilding and state changes run in
 * queue order. Each state change first updates the cached AppInfo and then goes through
 * notifyAppStateChanged. That method posts a snapshot to subscribed clients through
 * CallbackManager on the constructing thread, and it drops entries that end as DELETED or ERROR. A
 * protected broadcast can also trigger clearing of third-party app data for user 0. close() undoes
 * the constructor's registrations and ends the thread.
 */
package com.norletor.appsmanager.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppGlobals;
import android.app.DownloadManager;
import android.app.INotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SMARTPackageManagerUtils;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.norletor.appsmanager.CallbackManager;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.app.IAppCallback;
import com.norletor.commonframework.app.State;
import com.norletor.commonframework.app.model.App;
import com.norletor.commonframework.app.model.AppInfo;
import com.norletor.commonframework.beta.BetaFeatureHelper;
import com.norletor.commonframework.provider.AdvancedSettings;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.norletor.commonframework.app.State.DELETED;
import static com.norletor.commonframework.app.State.DELETING;
import static com.norletor.commonframework.app.State.DOWNLOADING;
import static com.norletor.commonframework.app.State.ERROR;
import static com.norletor.commonframework.app.State.INSTALLED;
import static com.norletor.commonframework.app.State.INSTALLING;
import static com.norletor.commonframework.app.State.NOT_INSTALLED;
import static com.norletor.commonframework.app.State.PENDING_INSTALL;

/**
 * SMART applications manager
 */
public final class AppsManager implements Closeable {

    private static final String TAG = "AppsManager";

    /**
     * Gates the verbose Log.d calls; the cleanup and error logs below are written on every build.
     */
    private static final boolean DEBUG = "userdebug".equals(Build.TYPE);

    private final Context context;
    private final HandlerThread handlerThread;
    private final Handler bgHandler;
    private final Handler thisHandler;

    /**
     * Shared between the background thread and binder callers of subscribe and unsubscribe, so
     * every read and write holds this map's monitor. Keys come from the constructor's user handle
     * and from subscriber uids, and the refresh code passes the same keys to the package manager
     * as user ids.
     */
    private final Map<Integer, Cache> appsCaches = new HashMap<>();

    private final CallbackManager<Integer> callbackManager = new CallbackManager<>();

    private final INotificationManager mNm;
    private final AppInstallManager appInstallManager;

    private final CleanupReceiver cleanupReceiver;

    /**
     * Packages that stopAllRunningApps leaves running; stopApp does not consult this set.
     */
    private static final Set<String> stopAppExcludeList = new HashSet<>();
    static {
        stopAppExcludeList.add("com.norletor.cleanup");
        stopAppExcludeList.add("com.norletor.homescreen");
        stopAppExcludeList.add("org.chromium.chrome");
        stopAppExcludeList.add("com.android.launcher3");
    }

    public AppsManager(Context context) {
        this.context = context;
        this.cleanupReceiver = new CleanupReceiver();
        // Seeds one cache before any client subscribes, so the first MSG_GET_APPS has a key to
        // refresh.
        appsCaches.putIfAbsent(Binder.getCallingUserHandle().hashCode(), new Cache());
        handlerThread = new HandlerThread("AppsManager_BackgroundThread");
        handlerThread.start();
        // All message codes below are handled on this thread in FIFO order, which serializes cache
        // rebuilds with install and uninstall state changes.
        bgHandler = new InstallHandler(handlerThread.getLooper());
        // The no-argument Handler binds to the constructing thread's Looper, so this object must
        // be created on a thread that has one; client callbacks are delivered there.
        thisHandler = new Handler();

        mNm = INotificationManager.Stub.asInterface(ServiceManager.getService(Context.NOTIFICATION_SERVICE));
        // downloadCallback and installListener are field initializers, so they are already
        // assigned when the constructor body passes them here.
        appDownloadManager = new AppDownloadManager(context, downloadCallback);
        appInstallManager = new AppInstallManager(context);
        appInstallReceiver = new AppInstallReceiver(installListener);
        AppInstallReceiver.register(context, appInstallReceiver);

        // Delivered on bgHandler, so a flag change rebuilds the caches on the same thread as every
        // other cache update, but without notifying clients.
        betaFlagObserver = new ContentObserver(bgHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if(DEBUG) Log.d(TAG, "BetaFeature " + uri + " was changes. Refreshing apps list");
                refreshAppsCache();
            }
        };
        Uri crestronUri = BetaFeatureHelper.getFeatureUri("crestron");
        Uri aptoideUri = BetaFeatureHelper.getFeatureUri("aptoide");
        ContentResolver cr = context.getContentResolver();
        cr.registerContentObserver(aptoideUri, true, betaFlagObserver);
        cr.registerContentObserver(crestronUri, true, betaFlagObserver);

        // The three requests are queued in this order, so the first app list is built and posted
        // before the downloaded APK files are removed.
        appDownloadManager.checkDownloadStatus();
        registerCleanupReceiver(context, cleanupReceiver);
        requestInstalledApps();
        cleanDownloads();
    }

    private void registerCleanupReceiver(Context context, CleanupReceiver cleanupReceiver) {
        Log.d(TAG, "Registering Clean Up Receiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norletor.kappiq.ui.cleunupui.CLEANUP");
        // Priority 0 places this receiver in the default position of the ordered broadcast;
        // onReceive appends to the result extras that later receivers see.
        intentFilter.setPriority(0);
        // Only senders that hold the SMART system permission may start a cleanup
        context.registerReceiver(cleanupReceiver, intentFilter, "com.norletor.permission.ACCESS_SMART_SYSTEM", null);
    }

    private void unregisterCleanupReceiver(Context context, CleanupReceiver cleanupReceiver) {
        Log.d(TAG, "Unregistering Clean Up Receiver");
        context.unregisterReceiver(cleanupReceiver);
    }

    /**
     * Request application list.
     */
    public void requestInstalledApps() {
        // Handled by getAllBoardApps, which rebuilds every cache and posts each key's list to its
        // clients.
        bgHandler.sendMessage(bgHandler.obtainMessage(MSG_GET_APPS));
    }

    /**
     * Request application state.
     * @param app     Application to expose
     */
    public void requestAppState(App app) {
        // Handled by getAppState; a package missing from a cache is reported as DELETED rather
        // than skipped.
        bgHandler.sendMessage(bgHandler.obtainMessage(MSG_GET_APP_STATE, app));
    }

    /**
     * Request applications that are shown in the notification center
     * @param app     Application that requests the list
     */
    public void requestAllBoardAppsForNotificationCenter(App app) {
        // Handled by getAllBoardAppsForNotificationCenter; the app argument is carried in the
        // message but the handler does not read it.
        bgHandler.sendMessage(bgHandler.obtainMessage(MSG_GET_ALL_APPS_FOR_NOTIFICATION_CENTER, app));
    }

    /**
     * Handle get all apps installed on board for all cached users.
     * If the app previously is downloaded this task updates package state on board.
     */
    private void getAllBoardApps() {
        // Holding the map lock for the whole pass keeps subscribe and unsubscribe from changing
        // the key set mid-iteration; refreshAppsCache re-enters the same monitor.
        synchronized (appsCaches) {
            for(Integer userId : appsCaches.keySet()) {
                refreshAppsCache(userId);
                // The list is read after the refresh so it includes the DOWNLOADING entries added
                // at the end of refreshAppsCache.
                List<AppInfo> boardApps = appsCaches.get(userId).values();
                notifyAppsRequested(userId, boardApps);
            }
        }
    }

    /**
     * Handle get all apps installed on board for all cached users to show in the notification center
     */
    private void getAllBoardAppsForNotificationCenter() {
        synchronized (appsCaches) {
            for(Integer userId : appsCaches.keySet()) {
                // Read again for every key, so a setting change partway through the loop applies
                // from the next key on.
                boolean showAllAppsInLibrary = AdvancedSettings.isAllAppsInLibraryShown(context, false);
                refreshAppsCache(userId);
                List<AppInfo> userAppInfoAllowedToTheNotificationCentre;
                if (showAllAppsInLibrary) {
                    userAppInfoAllowedToTheNotificationCentre = appsCaches.get(userId).values();
                } else {
                    userAppInfoAllowedToTheNotificationCentre = getAppsForNotificationCenterWhenAllAppsAreOff(appsCaches.get(userId).values());
                }
                List<AppInfo> smartNonUIAppInfoAllowedToTheNotificationCentre = getSmartNonUIAppsForNotificationCenter(userId);
                List<AppInfo> appsForNotificationCenter = new ArrayList<>(userAppInfoAllowedToTheNotificationCentre);
                // Launcher-visible cache entries come first, followed by the non-UI packages,
                // which are never stored in the cache.
                appsForNotificationCenter.addAll(smartNonUIAppInfoAllowedToTheNotificationCentre);
                notifyAppsForNotificationCenterRequested(userId, appsForNotificationCenter);
            }
        }
    }

    private List<AppInfo> getAppsForNotificationCenterWhenAllAppsAreOff(List<AppInfo> userAppList) {
        PackageManager pm = context.getPackageManager();
        List<AppInfo> allowedUserAppList = new ArrayList<>();
        for (AppInfo ai : userAppList) {
            String pkg = ai.app.packageName;
            // Checking the state first skips the installer lookups for entries that are
            // downloading or pending, whose packages may not be installed yet.
            if (ai.state == State.INSTALLED &&
                    isAppAllowedForNotificationCenter(pm, pkg)) {
                allowedUserAppList.add(ai);
            }
        }
        return allowedUserAppList;
    }

    private boolean isAppAllowedForNotificationCenter(PackageManager pm, String pkg) {
        // Evaluated left to right and stops at the first match, so the installer-package lookups
        // run only for packages that are neither stock nor core.
        return isStockApp(pkg) || // Stock apps
                isCoreSmartApp(pkg) || // Core SMART apps
                isAptoideApp(pkg) || // Aptoide app when the feature is enabled
                isInstalledByAptoide(pm, pkg) || // Apps installed via Aptoide
                isInstalledByPackageInstaller(pm, pkg) || // Apps installed via the package installer
                isInstalledBySRM(pm, pkg); // Apps installed via SRM
    }

    private boolean isStockApp(String pkg) {
        return SMARTPackageManagerUtils.canBeVisibleForUsers(pkg);
    }

    private boolean isCoreSmartApp(String pkg) {
        return SMARTPackageManagerUtils.isCoreSmartApp(pkg);
    }

    private boolean isAptoideApp(String pkg) {
        // True only when the flag read by isAptoideFeatureEnabled is on and the package is exactly
        // that installer package; otherwise false without comparing.
        return isAptoideFeatureEnabled() ?
                "cm.aptoide.pt".equals(pkg) :
                false;
    }

    private boolean isAptoideFeatureEnabled() {
        return BetaFeatureHelper.isFeatureEnabled(context, "aptoide");
    }

    private boolean isInstalledByAptoide(PackageManager pm, String pkg) {
        // The installer lookup runs even when the flag is off; the flag then forces the result to
        // false.
        boolean aptoideInstaller = "cm.aptoide.pt".equals(pm.getInstallerPackageName(pkg));
        return isAptoideFeatureEnabled() ? aptoideInstaller : false;
    }

    private boolean isInstalledByPackageInstaller(PackageManager pm, String pkg) {
        return "com.android.packageinstaller".equals(pm.getInstallerPackageName(pkg));
    }

    private boolean isInstalledBySRM(PackageManager pm, String pkg) {
        return "com.usc.scmanager.v73".equals(pm.getInstallerPackageName(pkg));
    }

    /**
     * Handle get only smart non ui apps such as smart calendar sync apps and other smart non ui apps.
     */
    private List<AppInfo> getSmartNonUIAppsForNotificationCenter(int userId) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = new ArrayList<>();
        try {
            // Queries the given user's packages directly, without filtering for launch intents; on
            // failure the list stays empty and the method returns no entries.
            ParceledListSlice<ApplicationInfo> slice = AppGlobals.getPackageManager()
                    .getInstalledApplications(PackageManager.GET_META_DATA, userId);
            apps.addAll(slice.getList());
        } catch (Exception e) {
            Log.e(TAG, "Cannot fetch applications for user " + userId, e);
        }

        List<AppInfo> smartAppInfos = new ArrayList<>();
        for (ApplicationInfo ai : apps) {
            // Keep only supported non UI SMART apps and SMART Sign-In
            if(!SMARTPackageManagerUtils.isSupportedNonUISmartAppForNotificationCenter(ai.packageName) &&
                    !"com.norletor.smartsignin".equals(ai.packageName)) {
                continue;
            }
            String label = pm.getApplicationLabel(ai).toString();
            if (label == null) {
                label = ai.packageName;
            }
            // Every kept package is reported as INSTALLED, and its notification flag is read live
            // for the app's uid.
            State appInfoState = State.INSTALLED;
            App app = new App(label, ai.packageName, isNotificationsEnabledForPackage(ai.packageName, ai.uid));
            AppInfo smartAppInfo = new AppInfo(app, appInfoState);
            smartAppInfos.add(smartAppInfo);
        }
        return smartAppInfos;
    }

    /**
     * Synchronize internal apps caches with installed apps on board.
     * If the app previously is downloaded this task updates package state on board.
     */
    private void refreshAppsCache() {
        synchronized (appsCaches) {
            for (Integer userId : appsCaches.keySet()) {
                refreshAppsCache(userId);
            }
        }
    }
    private void refreshAppsCache(int userId) {
        // Taken before the installed list, so a download that starts during this refresh is not
        // shown as DOWNLOADING until the next pass.
        Set<App> downloadingApps = appDownloadManager.getDownloadingApps();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = new ArrayList<>();
        try {
            ParceledListSlice<ApplicationInfo> slice = AppGlobals.getPackageManager()
                    .getInstalledApplications(PackageManager.GET_META_DATA, userId);
            apps.addAll(slice.getList());
        } catch (Exception e) {
            Log.e(TAG, "Cannot fetch applications for user " + userId, e);
        }

        // The setting is only logged here; it does not change which packages this pass caches.
        boolean showAllAppsInLibrary = AdvancedSettings.isAllAppsInLibraryShown(context, false);
        boolean aptoideFeatureState = isAptoideFeatureEnabled();
        boolean crestronFeatureState = BetaFeatureHelper.isFeatureEnabled(context, "crestron");

        // stopApp is called with user 0 whatever userId is being refreshed.
        if (!crestronFeatureState) {
            // Stop Crestron while its feature is disabled
            stopApp("com.norletor.smartcrestron", 0);
        }

        // Non-null only while the flag is off, which makes the null check inside the loop the
        // switch for collecting packages to stop.
        List<String> aptoidePackagesToStop = !aptoideFeatureState ? new ArrayList<String>() : null;

        if (DEBUG) Log.d(TAG, "refreshAppsCache() Refreshing apps cache." +
                "\nShow all apps enabled: " + showAllAppsInLibrary);
        synchronized (appsCaches) {
            Cache appsCache = appsCaches.get(userId);
            for (ApplicationInfo ai : apps) {
                String pkg = null; // Could be Aptoide package or not
                // Packages from this installer are cached even without a launch intent. All other
                // packages need a launchable component, and the cached App then carries the
                // component's package name while the cache key stays ai.packageName.
                boolean isAptoide = "cm.aptoide.pt".equals(pm.getInstallerPackageName(ai.packageName));
                if(isAptoide) {
                    pkg = ai.packageName;
                    if (aptoidePackagesToStop != null) {
                        aptoidePackagesToStop.add(pkg);
                    }
                } else {
                    Intent intent = pm.getLaunchIntentForPackage(ai.packageName);
                    if (intent == null || intent.getComponent() == null) {
                        continue;
                    } else {
                        pkg = intent.getComponent().getPackageName(); // Package of the launch activity component
                    }
                }
                if (pkg == null) continue;
                AppInfo appInfo = appsCache.get(pkg);
                State appInfoState = State.INSTALLED;
                if (appInfo != null) {
                    // The existing entry is marked INSTALLED, but the put below replaces it with a
                    // fresh AppInfo in any case.
                    appInfo.state = State.INSTALLED;
                }
                // The feature-gated package is added only while its flag is on, and is removed
                // while the flag is off, even if an earlier pass cached it.
                if ("com.norletor.smartcrestron".equals(ai.packageName)) {
                    if (crestronFeatureState) {
                        String label = pm.getApplicationLabel(ai).toString();
                        App app = new App(label, pkg, isNotificationsEnabledForPackage(pkg, ai.uid));
                        appsCache.put(ai.packageName, new AppInfo(app, appInfoState));
                    } else {
                        appsCache.remove(pkg);
                    }
                } else {
                    String label = pm.getApplicationLabel(ai).toString();
                    App app = new App(label, pkg, isNotificationsEnabledForPackage(pkg, ai.uid));
                    // This pass only adds or overwrites entries; entries of packages that are gone
                    // stay until a DELETED or ERROR notification removes them.
                    appsCache.put(ai.packageName, new AppInfo(app, appInfoState));
                }
            }
            // Runs after the installed packages, so an app that is installed and being downloaded
            // again ends up cached as DOWNLOADING.
            for (App app : downloadingApps) {
                appsCache.put(app.packageName, new AppInfo(app, State.DOWNLOADING));
            }
        }

        if(aptoidePackagesToStop != null && !aptoidePackagesToStop.isEmpty()) {
            // Queued rather than stopped inline, so the stops run after the current message and
            // outside the map lock. Example: flag off and two packages from that installer give
            // one message whose list holds both, and each gets stopApp(pkg, 0).
            bgHandler.sendMessage(bgHandler.obtainMessage(MSG_STOP_APTOIDE_APPS, aptoidePackagesToStop));
        }
    }

    private void getAppState(App app) {
        // A null app or an empty package name produces no callback at all.
        if (app != null && !TextUtils.isEmpty(app.packageName)) {
            synchronized (appsCaches) {
                for (Map.Entry<Integer, Cache> entry : appsCaches.entrySet()) {
                    int userId = entry.getKey();
                    Cache appsCache = entry.getValue();
                    AppInfo appInfo = appsCache.get(app.packageName);
                    if (appInfo == null) {
                        appInfo = new AppInfo(app, DELETED);
                    }
                    if(DEBUG) Log.d(TAG, "Requested app info for user " + userId + " is: " + appInfo);
                    // One reply per cache key, so a client can receive the same package once for
                    // each key.
                    notifyClientAppStateRequested(userId, appInfo);
                }
            }
        }
    }

    public void install(App app) {
        // Handled by doDownloadApk on the background thread.
        bgHandler.sendMessage(bgHandler.obtainMessage(MSG_DOWNLOAD_APK, app));
    }

    public void uninstall(int callerUid, String pkg) {
        // The uid travels with the package so doUninstallPackage can update and notify only that
        // caller's cache.
        bgHandler.sendMessage(bgHandler.obtainMessage(MSG_DELETE_APK, Pair.create(callerUid, pkg)));
    }

    public void stopApp(String packageName, int userId) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            if(procInfos!=null){
                for(ActivityManager.RunningAppProcessInfo processInfo : procInfos){
                    // Only processes whose name equals the package exactly trigger a stop; a
                    // package whose running processes all use other names is left running. Each
                    // matching process repeats the stop.
                    if(processInfo.processName.equals(packageName)) {
                        am.forceStopPackageAsUser(packageName, userId);
                        am.killBackgroundProcesses(packageName);
                        if (DEBUG) Log.d(TAG, "stopApp() Stopping package " + packageName);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot kill app by given package: " + packageName, e);
        }
    }

    private void stopAllRunningApps() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 100 tasks and stops each task's base package for user 0; a failure on one
        // package is logged and the loop continues.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(100);
        for(ActivityManager.RunningTaskInfo runningTask : runningTasks){
            String packageName = runningTask.baseActivity.getPackageName();
            if(!stopAppExcludeList.contains(packageName)) {
                Log.d(TAG, "stopRunningApps() Stopping package: " + packageName);
                try {
                    am.forceStopPackageAsUser(packageName, 0);
                    am.killBackgroundProcesses(packageName);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot kill app: " + packageName, e);
                }
            } else {
                Log.d(TAG, "stopRunningApps() The package: " + packageName +
                        " is in exclude list and process shouldn't be stopped");
            }
        }
    }

    public void setNotificationsEnabledForPackage(int userId, String pkg, boolean enabled) {
        try {
            PackageManager pm = context.getPackageManager();
            // Resolves the app's uid for the given user, because the notification manager setting
            // is keyed by package and uid; an unknown package is logged and nothing is changed.
            int appUid = pm.getApplicationInfoAsUser(pkg, 0, userId).uid;
            mNm.setNotificationsEnabledForPackage(pkg, appUid, enabled);
        } catch (RemoteException | PackageManager.NameNotFoundException e) {
            Log.e(TAG, "INotificationManager failed to set enabled notification ", e);
        }
    }

    public boolean isNotificationsEnabledForPackage(String pkg, int uid) {
        try {
            // A remote failure reports notifications as disabled.
            return mNm.areNotificationsEnabledForPackage(pkg, uid);
        } catch (RemoteException e) {
            Log.e(TAG, "INotificationManager failed to get notification status ", e);
            return false;
        }
    }

    /**
     * Receives install and removal broadcasts and forwards them through installListener as
     * MSG_UPDATE_PACKAGE_STATE.
     */
    private final AppInstallReceiver appInstallReceiver;

    private void cleanDownloads() {
        // Handled by AppDownloadManager.removeAllDownloadedApkFiles on the background thread.
        bgHandler.sendMessage(bgHandler.obtainMessage(MSG_DELETE_DOWNLOADS));
    }

    public void subscribe(int callerUid, IAppCallback callback) {
        synchronized (appsCaches) {
            // Creates an empty cache for a new caller but does not fill it; the next refresh or
            // MSG_GET_APPS builds it.
            appsCaches.putIfAbsent(callerUid, new Cache());
        }
        callbackManager.subscribe(callerUid, callback);
        if(DEBUG) Log.d(TAG, "subscribe() client id: " + callerUid + " callback: " + callback);
    }

    public void unsubscribe(IAppCallback callback) {
        // The cache removed is the one for the id CallbackManager returns for this callback.
        Integer id = callbackManager.unsubscribe(callback);
        synchronized (appsCaches) {
            appsCaches.remove(id);
        }
        if(DEBUG) Log.d(TAG, "unsubscribe() client id: " + id + " callback: " + callback);
    }

    @Override
    public void close() {
        // Clients are dropped first, so callbacks posted after this point reach no one.
        callbackManager.unsubscribeAllClients();

        // remove downloaded files
        cleanDownloads();
        // stop watch for downloads
        appDownloadManager.close();
        // unregister broadcast receiver
        AppInstallReceiver.unregister(context, appInstallReceiver);
        // unregister cleanup receiver
        unregisterCleanupReceiver(context, cleanupReceiver);
        // stop watching the beta flags
        context.getContentResolver().unregisterContentObserver(betaFlagObserver);
        // let the background thread finish its queued work, then end it
        handlerThread.quitSafely();
    }

    private final class InstallHandler extends Handler {

        InstallHandler(Looper looper) {
            super(looper);
        }

        @SuppressLint("NewApi")
		@Override
        public void handleMessage(Message msg) {
            // Unknown codes fall through without effect; each case casts msg.obj to the type its
            // sender put in.
            switch (msg.what) {
                case MSG_DOWNLOAD_APK: {
                    App app = (App)msg.obj;
                    doDownloadApk(app);
                    break;
                }
                case MSG_DOWNLOAD_COMPLETE: {
                    long downloadId = (Long) msg.obj;
                    handleDownloadComplete(downloadId);
                    break;
                }
                case MSG_DOWNLOAD_FAILED: {
                    String packageName = (String)msg.obj;
                    handleDownloadFailed(packageName);
                    break;
                }
                case MSG_INSTALL_APK: {
                    AppDataHolder metadata = (AppDataHolder)msg.obj;
                    doInstallApk(metadata);
                    break;
                }
                case MSG_GET_APPS: {
                    getAllBoardApps();
                    break;
                }
                case MSG_GET_APP_STATE: {
                    App app = (App)msg.obj;
                    getAppState(app);
                    break;
                }
                case MSG_UPDATE_PACKAGE_STATE: {
                    Pair pair = (Pair)msg.obj;
                    if(pair.first instanceof String && (pair.second instanceof Boolean)) {
                        // The pair is built by installListener; a pair with other types is
                        // ignored.
                        updatePackageState((String)pair.first, (boolean)pair.second);
                    }
                    break;
                }
                case MSG_DELETE_DOWNLOADS: {
                    appDownloadManager.removeAllDownloadedApkFiles();
                    break;
                }
                case MSG_DELETE_APK: {
                    Pair pair = (Pair)msg.obj;
                    if(pair.first instanceof Integer && pair.second instanceof String) {
                        doUninstallPackage((Integer) pair.first, (String) pair.second);
                    }
                    break;
                }
                case MSG_GET_ALL_APPS_FOR_NOTIFICATION_CENTER: {
                    getAllBoardAppsForNotificationCenter();
                    break;
                }
                case MSG_STOP_APTOIDE_APPS: {
                    List<String> aptoidePackages = (List<String>) msg.obj;
                    if(aptoidePackages != null) {
                        for(String aptoidePackage : aptoidePackages) {
                            stopApp(aptoidePackage, 0);
                        }
                    }
                    break;
                }
                case MSG_CLEAN_UP_USER_DATA: {
                    // The sender passes an Integer, which is unboxed here.
                    int userId = (int) msg.obj;
                    // Running apps are stopped first, so their data is cleared while they are not
                    // running.
                    stopAllRunningApps();
                    cleanupThirdPartyAppsForUser(userId);
                    break;
                }
            }
        }
    }

    @Deprecated
    private void doDownloadApk(App app) {
        // A negative id means no download was started; the app then reflects whether it is already
        // installed. Example: -1 for an installed package gives INSTALLED instead of DOWNLOADING.
        long downloadId = appDownloadManager.startDownloadingApp(app);
        State state = DOWNLOADING;
        if(downloadId < 0) {
            state = isPackageInstalled(context, app.packageName) ? INSTALLED : NOT_INSTALLED;
        }
        synchronized (appsCaches) {
            for (Map.Entry<Integer, Cache> entry: appsCaches.entrySet()) {
                int userId = entry.getKey();
                Cache appsCache = entry.getValue();
                // Every cache gets a new AppInfo, replacing any older entry for the package, and
                // each key's clients are notified.
                AppInfo appInfo = new AppInfo(app, state);
                appsCache.put(app.packageName, appInfo);
                notifyAppStateChanged(userId, appInfo);
                if(DEBUG) Log.d(TAG, "doDownloadApk() Download id " + downloadId +
                        " for user " + userId + " appInfo " + appInfo);
            }
        }
    }

    @Deprecated
    private void handleDownloadComplete(long downloadId) {
        AppDataHolder h = appDownloadManager.getDownloadedAppData(downloadId);
        if (h != null) {
            // Marks every cached copy PENDING_INSTALL; if no cache holds the package, the
            // notification is skipped but the install is still queued.
            AppInfo appInfo = updateCachedAppState(h.packageName, PENDING_INSTALL);
            notifyAppStateChanged(appInfo);
            bgHandler.sendMessage(bgHandler.obtainMessage(MSG_INSTALL_APK, h));
            if(DEBUG) Log.d(TAG, "handleDownloadComplete() Download id " + downloadId + ". App metadata " + h);
        }
    }

    @Deprecated
    private void handleDownloadFailed(String packageName) {
        if(!TextUtils.isEmpty(packageName)) {
            AppInfo info = getCachedAppState(packageName);
            // Only states from before the install phase (for example DOWNLOADING) are turned into
            // ERROR; later states mean the failure report no longer matters.
            if(info != null && info.state != PENDING_INSTALL && info.state != INSTALLING
                    && info.state != INSTALLED && info.state != DELETING && info.state != DELETED) {
                State state = ERROR;
                state.errorCode = DownloadManager.STATUS_FAILED;
                AppInfo appInfo = updateCachedAppState(packageName, state);
                // Reporting ERROR through notifyAppStateChanged also removes the entry from every
                // cache.
                notifyAppStateChanged(appInfo);
            }
        }
    }

    @Deprecated
    private void doInstallApk(AppDataHolder h) {
        Uri fileUri = Uri.parse(h.apkFileUri);
        String apkFilePath = fileUri.getPath();
        PackageManager pm = context.getPackageManager();
        PackageInfo pkg = pm.getPackageArchiveInfo(apkFilePath, 0);
        AppInfo appInfo;
        // Installs only when the archive parses and its package name equals the one the download
        // was made for.
        if(pkg != null && !TextUtils.isEmpty(pkg.packageName) && pkg.packageName.equals(h.packageName)) {
            // Cancels any existing task for the same package before the new one is queued.
            appInstallManager.cancel(pkg.packageName);
            appInstallManager.install(pkg.packageName, fileUri, new ApplicationInstaller.InstallListener() {
                @Override
                public void onSucceeded() {
                    // Both callbacks delete the downloaded file, update the cache and then let the
                    // install manager start its next queued task.
                    appDownloadManager.removeDownload(h.downloadId);
                    AppInfo appInfo = updateCachedAppState(h.packageName, INSTALLED);
                    notifyAppStateChanged(appInfo);
                    appInstallManager.processNextTask();
                    if(DEBUG) Log.d(TAG, "doInstallApk() Succeeded for " + h);
                }

                @Override
                public void onFailed(int errorCode, String errorDesc) {
                    appDownloadManager.removeDownload(h.downloadId);
                    // A failed install of a package that is still present keeps it INSTALLED
                    // instead of ERROR, so the entry stays cached.
                    State state = isPackageInstalled(context, h.packageName) ? INSTALLED : ERROR;
                    if(state == ERROR) {
                        state.errorCode = errorCode;
                    }
                    AppInfo appInfo = updateCachedAppState(h.packageName, state);
                    notifyAppStateChanged(appInfo);
                    appInstallManager.processNextTask();
                    Log.e(TAG, "doInstallApk() Failed for " + h + "\n" +
                            "error code " + errorCode + " errorDesc " + errorDesc);
                }
            });
            // Set right after the install is handed off; the clients see INSTALLING through the
            // notification at the end of the method.
            appInfo = updateCachedAppState(h.packageName, INSTALLING);
        } else {
            State state;
            if(pkg == null) {
                if(DEBUG) Log.d(TAG, "doInstallApk() Invalid APK file: " + apkFilePath);
                state = ERROR;
                state.errorCode = -622;
            } else {
                // An APK for a different package is not installed; the cached state falls back to
                // whether the expected package is present.
                state = isPackageInstalled(context, h.packageName) ? INSTALLED : NOT_INSTALLED;
            }
            appInfo = updateCachedAppState(h.packageName, state);
        }
        notifyAppStateChanged(appInfo);
        if(DEBUG) Log.d(TAG, "doInstallApk() " + appInfo);
    }

    private void doUninstallPackage(final int callerUid, final String packageName) {
        // Pending downloads are removed first, even when the package name is empty.
        boolean downloadsRemoved = appDownloadManager.removeDownloadForPackage(Collections.singleton(packageName));
        if(DEBUG && downloadsRemoved) {
            Log.d(TAG, "doUninstallPackage() Removed pending download for " + packageName);
        }
        if(!TextUtils.isEmpty(packageName)) {
            try {
                appInstallManager.cancel(packageName);
                boolean isInstalled = false;
                try {
                    PackageManager pm = context.getPackageManager();
                    // The caller uid is passed as the user id argument here.
                    isInstalled = pm.getPackageInfoAsUser(packageName, 0, callerUid) != null;
                } catch (PackageManager.NameNotFoundException e) {
                    isInstalled = false;
                }
                if (!isInstalled) {
                    AppInfo appInfo = updateCachedAppState(callerUid, packageName, DELETED);
                    notifyAppStateChanged(callerUid, appInfo);
                    // Nothing to uninstall, so the task queue is advanced right away, as the
                    // callbacks below do.
                    appInstallManager.processNextTask();
                    if (DEBUG) Log.d(TAG, "doUninstallPackage() No package in system. " + packageName);
                } else {
                    appInstallManager.uninstall(packageName, callerUid, new ApplicationInstaller.InstallListener() {
                        @Override
                        public void onSucceeded() {
                            AppInfo appInfo = updateCachedAppState(callerUid, packageName, DELETED);
                            notifyAppStateChanged(callerUid, appInfo);
                            appInstallManager.processNextTask();
                            if(DEBUG) Log.d(TAG, "doUninstallPackage() Succeeded " + appInfo);
                        }

                        @Override
                        public void onFailed(int errorCode, String errorDesc) {
                            State state = ERROR;
                            state.errorCode = errorCode;
                            AppInfo appInfo = updateCachedAppState(callerUid, packageName, state);
                            notifyAppStateChanged(callerUid, appInfo);
                            // Reporting ERROR took the app out of the cache, but it is still installed
                            synchronized (appsCaches) {
                                Cache cache = appsCaches.get(callerUid);
                                if (cache != null && appInfo != null) {
                                    cache.put(packageName, appInfo);
                                }
                            }
                            // Flips the re-added entry to INSTALLED without a notification, so
                            // clients last saw ERROR while the cache holds the app as installed.
                            updateCachedAppState(callerUid, packageName, INSTALLED);
                            appInstallManager.processNextTask();
                            if(DEBUG) Log.d(TAG, "doUninstallPackage() Failed " + appInfo +
                                    "\nerror code " + errorCode + " errorDesc " + errorDesc);
                        }
                    });
                    // DELETING is reported after the uninstall is handed to the install manager.
                    AppInfo appInfo = updateCachedAppState(callerUid, packageName, DELETING);
                    notifyAppStateChanged(callerUid, appInfo);
                    if (DEBUG) Log.d(TAG, "doUninstallPackage() Perform uninstall " + packageName);
                }
            } catch (Exception e) {
                Log.e(TAG, "doUninstallPackage() Failed! Package is null", e);
            }
        }
    }

    private void updatePackageState(String packageName, boolean installedState) {
        PackageManager pm = context.getPackageManager();
        try {
            String defaultPackageInstaller = pm.getInstallerPackageName(packageName);
            // Packages installed through the SMART installer are skipped; their state comes from
            // the download and install flow above.
            boolean byPackageInstaller = SMARTPackageManagerUtils.isSmartPackageInstaller(defaultPackageInstaller);
            if(!byPackageInstaller) {
                synchronized (appsCaches){
                    for (Map.Entry<Integer, Cache> entry: appsCaches.entrySet()) {
                        int userId = entry.getKey();
                        // Fails for a package that is gone; any exception for any key ends the
                        // loop and goes to the catch, which marks the package DELETED in every
                        // cache.
                        ApplicationInfo info = pm.getApplicationInfoAsUser(packageName, 0, userId);
                        String label = pm.getApplicationLabel(info).toString();
                        boolean notificationsEnabled = isNotificationsEnabledForPackage(packageName, info.uid);
                        State state = installedState ? INSTALLED : DELETED;
                        AppInfo appInfo = new AppInfo(new App(label, packageName, notificationsEnabled), state);
                        Cache appsCache = entry.getValue();
                        // Each cache gets a rebuilt entry with the current label and notification
                        // flag, even if it did not hold the package before.
                        appsCache.put(packageName, appInfo);
                        notifyAppStateChanged(userId, appInfo);
                    }
                }
            }
        } catch (Exception e) {
            AppInfo appInfo = updateCachedAppState(packageName, DELETED);
            notifyAppStateChanged(appInfo);
        }
    }

    @Deprecated
    private AppInfo updateCachedAppState(String pkg, State state) {
        AppInfo appInfo = null;
        synchronized (appsCaches){
            for (Map.Entry<Integer, Cache> entry: appsCaches.entrySet()) {
                Cache appsCache = entry.getValue();
                AppInfo cached = appsCache.get(pkg);
                if (cached != null) {
                    cached.state = state;
                    appInfo = cached;
                }
            }
        }
        return appInfo;
    }

    private AppInfo updateCachedAppState(int userId, String pkg, State state) {
        AppInfo appInfo = null;
        synchronized (appsCaches){
            Cache cache = appsCaches.get(userId);
            if (cache != null) {
                // A DELETED app leaves the cache once notifyAppStateChanged has reported it
                appInfo = cache.get(pkg);
                if (appInfo != null) {
                    appInfo.state = state;
                }
            }
        }
        return appInfo;
    }

    private AppInfo getCachedAppState(String pkg) {
        AppInfo appInfo = null;
        // Empty names return null without taking the lock.
        if(TextUtils.isEmpty(pkg)) return appInfo;
        synchronized (appsCaches){
            for (Map.Entry<Integer, Cache> entry: appsCaches.entrySet()) {
                Cache appsCache = entry.getValue();
                // Returns the first cache hit in HashMap order, which is not defined; other caches
                // may hold a different state for the package.
                appInfo = appsCache.get(pkg);
                if (appInfo != null) {
                    return appInfo;
                }
            }
        }
        return null;
    }

    private void notifyAppStateChanged(int userId, AppInfo appInfo) {
        if(appInfo != null) {
            // Clients get the state of this moment: the cached appInfo changes before the post runs
            final AppInfo changed = new AppInfo(appInfo.app, appInfo.state);
            synchronized (appsCaches) {
                for (Map.Entry<Integer, Cache> entry: appsCaches.entrySet()) {
                    if (userId == entry.getKey()) {
                        Cache appsCache = entry.getValue();
                        // Only a cache that still holds the package gets a callback; the removal
                        // below happens after the post is queued, so the snapshot still goes out.
                        if(appsCache.containsPackage(appInfo.app.packageName)) {
                            thisHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callbackManager.notifyClientAppStateChanged(userId, changed);
                                }
                            });
                        }
                        // Do not keep deleted or previously failed apps
                        if(appInfo.state == DELETED || appInfo.state == ERROR) {
                            AppInfo removedApp = appsCache.remove(appInfo.app.packageName);
                            if(DEBUG) Log.d(TAG, "removeFromCacheOnDelete() Removing app on delete: " + removedApp);
                        }
                    }
                }
            }
        }
    }

    @Deprecated
    private void notifyAppStateChanged(AppInfo appInfo) {
        // Same as the per-user version, but for every cache key, so one event notifies all keys
        // holding the package and removes a DELETED or ERROR package from all caches.
        if(appInfo != null) {
            final AppInfo changed = new AppInfo(appInfo.app, appInfo.state);
            synchronized (appsCaches) {
                for (Map.Entry<Integer, Cache> entry: appsCaches.entrySet()) {
                    int userId = entry.getKey();
                    Cache appsCache = entry.getValue();
                    if(appsCache.containsPackage(appInfo.app.packageName)) {
                        thisHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callbackManager.notifyClientAppStateChanged(userId, changed);
                            }
                        });
                    }
                    // Do not keep deleted or previously failed apps
                    if(appInfo.state == DELETED || appInfo.state == ERROR) {
                        AppInfo removedApp = appsCache.remove(appInfo.app.packageName);
                        if(DEBUG) Log.d(TAG, "removeFromCacheOnDelete() Removing app on delete: " + removedApp);
                    }
                }
            }
        }
    }

    private void notifyAppsRequested(int userId, List<AppInfo> apps) {
        thisHandler.post(new Runnable() {
            @Override
            public void run() {
                // The list is posted as passed in; clients receive it on the constructing thread.
                callbackManager.notifyClientAppsRequested(userId, apps);
            }
        });
    }

    private void notifyAppsForNotificationCenterRequested(int userId, List<AppInfo> apps) {
        thisHandler.post(new Runnable() {
            @Override
            public void run() {
                callbackManager.notifyClientAllAppsForNotificationCenterRequested(userId, apps);
            }
        });
    }

    private void notifyClientAppStateRequested(int userId, AppInfo appInfo) {
        if(appInfo != null) {
            thisHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posts the AppInfo itself, with no snapshot as in notifyAppStateChanged, so a
                    // later change to a cached entry can show in what the client reads.
                    callbackManager.notifyClientAppStateRequested(userId, appInfo);
                }
            });
        }
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            PackageManager pm = context.getPackageManager();
            // Checks the package for the user this context runs as, not for any cache key.
            PackageInfo pkg = pm.getPackageInfo(packageName, 0);
            installed = pkg != null;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * The CleanupReceiver is going to receive a user data cleanup notification action
     * and then it will take action to clean up user data that is going to be deleted
     */
    public class CleanupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AppsManagerCleanupReceiver", "Received Clean Up action");

            int currentUserId = SMARTUserHandle.getUserHandle();
            // Cleanup runs only while the current user is 0, which is also the only user the
            // message below targets.
            if(currentUserId != 0) {
                Log.d("AppsManagerCleanupReceiver", "Skipping cleanup on a non-default userId. Current userId: " + currentUserId);
                return;
            }

            // A missing setting counts as enabled.
            boolean isCleanUpEnabled = Settings.Global.getInt(context.getContentResolver(), "clean_up_third_party_apps", 1) != 0;
            if(!isCleanUpEnabled) {
                Log.d("AppsManagerCleanupReceiver", "Skipping cleanup because it is disabled for third party apps");
                return;
            }

            // Run the cleanup on the background thread
            bgHandler.sendMessage(bgHandler.obtainMessage(MSG_CLEAN_UP_USER_DATA, 0));

            // Report the result code and append this receiver to the result log
            int resultCode = Activity.RESULT_OK;
            // getResultExtras(true) creates an empty Bundle when the broadcast carries none.
            String prevResultLog = getResultExtras(true).getString("RESULT_LOG_EXTRAS_KEY");
            String currentResultLog = context.getApplicationContext().getPackageName() + " receiver " +
            "(resultCode: " + resultCode + ")";
            Bundle resultExtra = new Bundle();
            resultExtra.putString("RESULT_LOG_EXTRAS_KEY", prevResultLog + currentResultLog);
            // Replaces the result with the earlier log plus this receiver's entry; the cleanup
            // itself is still queued and has not run yet.
            setResult(resultCode, null, resultExtra);
        }

    }

    /**
     * Clears the cache and user data of the third party applications of the given user
     */
    private void cleanupThirdPartyAppsForUser(int userId) {
        Log.d("AppsManager", "Cleaning up third party applications cache and user data");

        // Obtain a list of third party applications for this user
        List<ApplicationInfo> thirdPartyApps = getListOfThirdPartyApplications(userId);
        // With no third-party packages, neither the cache nor the data clearing runs.
        if(thirdPartyApps.isEmpty()) {
            Log.d("AppsManager", "Can't clean up third party applications because there are none");
            return;
        }

        // Clean cache for each application
        clearApplicationsCacheAsUser(thirdPartyApps, userId);

        // Clean user data for each product
        clearApplicationsUserDataAsUser(thirdPartyApps, userId);
    }

    private List<ApplicationInfo> getListOfThirdPartyApplications(int userId) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = new ArrayList<>();
        try {
            ParceledListSlice<ApplicationInfo> slice = AppGlobals.getPackageManager()
                    .getInstalledApplications(PackageManager.GET_META_DATA, userId);
            apps.addAll(slice.getList());
        } catch (Exception e) {
            Log.e(TAG, "Cannot fetch applications for user " + userId, e);
        }

        List<ApplicationInfo> thirdPartyApps = new ArrayList<>();
        for (ApplicationInfo ai : apps) {
            // Skip SMART Mirror
            if("com.norletor.smartmirror".equals(ai.packageName)) {
                Log.d("AppsManager", "Skipping SMARTMirror when looking for third party apps");
                continue;
            }

            // Collect only third party application
            if(!SMARTPackageManagerUtils.isSystemApp(ai)) {
                thirdPartyApps.add(ai);
            }
        }
        return thirdPartyApps;
    }

    private void clearApplicationsCacheAsUser(List<ApplicationInfo> apps, int userId) {
        PackageManager pm = context.getPackageManager();
        for(ApplicationInfo ai : apps) {
            Log.d("AppsManager", "Clearing cache for application: " + ai.packageName +
                    " on user: " + userId);
            // The null observer means no completion callback; each call returns without waiting
            // for the clearing to finish.
            pm.deleteApplicationCacheFilesAsUser(ai.packageName, userId, null);
        }
    }

    private void clearApplicationsUserDataAsUser(List<ApplicationInfo> apps, int userId) {
        for(ApplicationInfo ai : apps) {
            Log.d("AppsManager", "Clearing user data for application: " + ai.packageName +
                    " on user: " + userId);
            clearApplicationUserDataAsUser(ai.packageName, userId, null);
        }
    }

    private void clearApplicationUserDataAsUser(String packageName, int userId, IPackageDataObserver observer) {
        int currentUserId = SMARTUserHandle.getUserHandle();
        // Refuses any user other than the current one, since clearApplicationUserData below acts
        // on the calling user.
        if(userId != currentUserId) {
            Log.e("AppsManager", "Can't clear application user data because provided userId: " + userId +
                    " doesn't match current userId: " + currentUserId);
            return;
        }
        PackageManager pm = context.getPackageManager();
        pm.clearApplicationUserData(packageName, observer);
    }

    /**
     * Registered for both beta flag URIs and unregistered in close().
     */
    private final ContentObserver betaFlagObserver;

    /**
     * Codes dispatched by InstallHandler; each one must stay unique within this class.
     */
    private static final int MSG_GET_APPS = 400;
    private static final int MSG_GET_APP_STATE = 401;
    private static final int MSG_DOWNLOAD_APK = 100;
    private static final int MSG_DELETE_APK = 300;
    private static final int MSG_UPDATE_PACKAGE_STATE = 500;
    private static final int MSG_DELETE_DOWNLOADS = 102;
    private static final int MSG_GET_ALL_APPS_FOR_NOTIFICATION_CENTER = 402;

    private static final int MSG_STOP_APTOIDE_APPS = 600;
    private static final int MSG_CLEAN_UP_USER_DATA = 700;

    /**
     * Turns download callbacks into messages, so completion and failure are handled on the
     * background thread in order with the other cache work.
     */
    private final AppDownloadManager.Callback downloadCallback = new AppDownloadManager.Callback() {
        @Override
        public void onDownloadCompleted(long downloadId) {
            bgHandler.sendMessage(bgHandler.obtainMessage(MSG_DOWNLOAD_COMPLETE, downloadId));
        }

        @Override
        public void onDownloadFailed(String packageName) {
            bgHandler.sendMessage(bgHandler.obtainMessage(MSG_DOWNLOAD_FAILED, packageName));
        }
    };

    @Deprecated
    private final AppDownloadManager appDownloadManager;

    private final AppInstallReceiver.IAppInstallListener installListener = new AppInstallReceiver.IAppInstallListener() {
        @Override
        public void onAppStateChanged(String pkg, boolean installedState) {
            // The package name and the installed flag travel as a Pair, which InstallHandler
            // type-checks before calling updatePackageState.
            bgHandler.sendMessage(bgHandler.obtainMessage(MSG_UPDATE_PACKAGE_STATE, Pair.create(pkg, installedState)));
        }
    };

    // Message codes specific for downloads&install
    private static final int MSG_DOWNLOAD_COMPLETE = 101;  // Use with AppDownloadManager
    private static final int MSG_DOWNLOAD_FAILED = 103;    // Downloading failed
    private static final int MSG_INSTALL_APK = 200;        // App install action is about to start
}
