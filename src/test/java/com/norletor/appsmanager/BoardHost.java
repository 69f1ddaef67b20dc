/*
 * Runs the start of the app under Robolectric and provides the board-side actions the tests need.
 * Those actions are installing packages, building real APKs, finishing downloads, changing global
 * settings and running the loopers. The constructor checks the two services BOOT_COMPLETED starts
 * and creates them from their start intents. It then subscribes a Client through the proxy's
 * binder. connect() passes the singleton's binder into the proxy's first bound connection. Nearly
 * every action ends in settle(), so assertions see the state after all queued work has run.
 */
package com.norletor.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.norletor.commonframework.app.IAppCallback;
import com.norletor.commonframework.app.IAppsService;
import com.norletor.commonframework.app.model.AppInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The board's part of the app's start under Robolectric: delivers BOOT_COMPLETED, creates the services the
 * app started, and hands the singleton's binder to the proxy's bind. A subscribed client records its events.
 */
final class BoardHost {
    /**
     * The permission the singleton requires of its callers; granted in the constructor, denied in
     * one BoardEventsTest test.
     */
    static final String ACCESS_SMART_SYSTEM = "com.norletor.permission.ACCESS_SMART_SYSTEM";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AppsSingletonService> singleton;
    final ServiceController<AppsProxyService> proxy;
    final IAppsService client;
    final Client events = new Client();
    private final ComponentName singletonName = new ComponentName(app, AppsSingletonService.class);

    /** Boots the app; the client subscribes before the proxy is connected to the singleton. */
    BoardHost() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_SMART_SYSTEM);
        // A board's DownloadManager numbers downloads from 1, Robolectric's from 0: the board's own download takes 0
        app.getSystemService(DownloadManager.class).enqueue(
                new DownloadManager.Request(Uri.parse("https://board.example.com/")).setTitle("board").setDescription("board"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Settling delivers BOOT_COMPLETED to BootReceiver, and the shadow records the services it
        // starts.
        settle();
        List<Intent> started = new ArrayList<>();
        // Drains the shadow's queue of started services in the order they were started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        assertEquals(2, started.size());
        // The order BootReceiver uses: singleton first, proxy second.
        assertEquals(singletonName, started.get(0).getComponent());
        assertEquals(new ComponentName(app, AppsProxyService.class), started.get(1).getComponent());
        // startCommand(0, 1) means no flags and start id 1.
        singleton = Robolectric.buildService(AppsSingletonService.class, started.get(0)).create().startCommand(0, 1);
        // The singleton has not answered the proxy's bind yet: connect() hands its binder over later
        shadowOf(app).declareComponentUnbindable(singletonName);
        // As on a board, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        proxy = Robolectric.buildService(AppsProxyService.class, started.get(1)).create().startCommand(0, 1);
        // The proxy's binder, wrapped as the client interface the tests call.
        client = IAppsService.Stub.asInterface(proxy.get().onBind(started.get(1)));
        client.subscribe(events);
        settle();
    }

    /** Boots the app and connects the proxy to the singleton. */
    static BoardHost started() throws Exception {
        BoardHost host = new BoardHost();
        host.connect();
        // Drops events caused by connecting, so each test sees only its own.
        host.events.clear();
        return host;
    }

    void connect() {
        // The proxy's bind to the singleton is the first bound connection; it receives the
        // singleton's real binder.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceConnected(singletonName, singleton.get().onBind(new Intent(app, AppsSingletonService.class)));
        settle();
    }

    /** Installs an app on the board, with a launcher activity when launchable, installed by installer. */
    ApplicationInfo installApp(String pkg, String label, boolean launchable, String installer) {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // A non-localized label can be read back without resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        // Only launchable apps get a MAIN/LAUNCHER activity and so a launch intent, which
        // InstallTest checks after deletes.
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
        // null records no installer; tests also pass this app's package or a store package to set
        // who installed the app.
        pm.setInstallerPackageName(pkg, installer);
        return info.applicationInfo;
    }

    /** Builds a real, empty APK of the package with aapt. */
    static File buildApk(String pkg) throws Exception {
        Path dir = Files.createTempDirectory("apk");
        // The manifest declares only the package, so the APK contains that package name and
        // nothing else.
        Path manifest = Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"/>");
        File apk = dir.resolve(pkg + ".apk").toFile();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    /** The id of the app's download in the board's DownloadManager, -1 when there is none. */
    long downloadId(String pkg) {
        try (Cursor cursor = app.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                // The first download whose description contains the package name is taken.
                if (cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION)).contains(pkg)) {
                    return cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                }
            }
        }
        return -1;
    }

    /** The board's DownloadManager ends the app's download with the status and, when it succeeds, the file. */
    void finishDownload(String pkg, int status, File contents) throws Exception {
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        long downloadId = downloadId(pkg);
        // The shadow request holds the status and destination that the services read back.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(downloadId));
        request.setStatus(status);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // On success the APK is copied to the request's destination, and only then is
            // DOWNLOAD_COMPLETE sent with its id.
            File destination = new File(request.getDestination().getPath());
            destination.deleteOnExit();
            Files.copy(contents.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        } else {
            // A failed download sends no broadcast: a change on the downloads URI is notified, and
            // the main looper runs work posted up to one second ahead.
            app.getContentResolver().notifyChange(Uri.parse("content://downloads/all_downloads"), null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        settle();
    }

    /** Sets a Settings.Global value of the board and lets the app react. */
    void setGlobal(String name, int value) {
        Settings.Global.putInt(app.getContentResolver(), name, value);
        settle();
    }

    /** Runs what the main and background loopers have queued until all are idle. */
    static void settle() {
        // Five rounds, because work run on one looper can post to another; in each round the
        // background loopers run before the main looper.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A client's callback: each event as "method pkg STATE" (with the error code of ERROR). */
    static final class Client extends IAppCallback.Stub {
        /**
         * Synchronized, since binder callbacks may add entries on other threads while a test reads
         * the list.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        volatile List<AppInfo> apps;
        volatile List<AppInfo> notificationCenterApps;

        static String describe(AppInfo info) {
            // An ERROR state with code 16 prints as "pkg ERROR 16"; other states print without a
            // code.
            return info.app.packageName + " " + info.state + (info.state.name().equals("ERROR") ? " " + info.state.errorCode : "");
        }

        @Override
        public void onAppStateChanged(AppInfo app) {
            log.add("changed " + describe(app));
        }

        @Override
        public void onAllAppsRequested(List<AppInfo> apps) {
            this.apps = apps;
        }

        @Override
        public void onAllAppsForNotificationCenterRequested(List<AppInfo> apps) {
            notificationCenterApps = apps;
        }

        @Override
        public void onAppStateRequested(AppInfo app) {
            log.add("requested " + describe(app));
        }

        void clear() {
            log.clear();
            apps = null;
            notificationCenterApps = null;
        }
    }
}
