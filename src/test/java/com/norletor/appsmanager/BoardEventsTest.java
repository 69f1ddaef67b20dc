/*
 * Drives a booted, connected BoardHost through board events and checks what reaches the client and
 * the board. The events are stopping running apps, package broadcasts from other installers, the
 * ordered cleanup broadcast, the beta-flag settings, and the singleton's permission and owner
 * checks. A final test tears down both services. Each test changes the shadow state of processes,
 * tasks, packages or global settings and settles the loopers. It then asserts on the client's
 * event log or on the shadow activity and package managers.
 */
package com.norletor.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BoardEventsTest {
    /**
     * Action of the ordered cleanup broadcast; after teardown no receiver may remain for it.
     */
    private static final String CLEANUP = "com.norletor.kappiq.ui.cleunupui.CLEANUP";
    private BoardHost host;
    private ShadowActivityManager activities;

    @Before
    public void setUp() throws Exception {
        host = BoardHost.started();
        activities = shadowOf(host.app.getSystemService(ActivityManager.class));
    }

    private void setRunning(String... packages) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String pkg : packages) {
            // Pids start at 100 and grow with the list, so a second package gets 101; each process
            // lists only its own package.
            processes.add(new ActivityManager.RunningAppProcessInfo(pkg, processes.size() + 100, new String[] {pkg}));
        }
        activities.setProcesses(processes);
    }

    private boolean stopped(String pkg) {
        // Force stops are checked for user 0, the owner.
        return activities.isPackageForceStoppedAsUser(pkg, 0);
    }

    private void sendPackageBroadcast(String action, String pkg, boolean replacing) {
        // AppInstallReceiver takes the name from the package: URI, and EXTRA_REPLACING decides
        // whether a removal is reported.
        host.app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
        BoardHost.settle();
    }

    @Test
    public void stopAppForceStopsARunningPackageOnly() throws Exception {
        setRunning("com.example.game");
        host.client.stopApp("com.example.game");
        // The notes app has no running process, and the assertions show it is not force stopped.
        host.client.stopApp("com.example.notes");
        BoardHost.settle();
        assertTrue(stopped("com.example.game"));
        assertFalse(stopped("com.example.notes"));
    }

    @Test
    public void packagesAddedOrRemovedByOtherInstallersReachTheClients() throws Exception {
        // Two apps get PACKAGE_ADDED, one with no installer and one installed by this app itself.
        // Only the first reaches the client's log.
        host.installApp("com.example.game", "Game", true, null);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game", false);
        host.installApp("com.example.notes", "Notes", true, "com.norletor.appsmanager");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false);
        assertEquals(List.of("changed com.example.game INSTALLED"), host.events.log);

        // A removal that is half of a replace reports nothing.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", true);
        assertEquals(1, host.events.log.size());
        // Removed from the package manager before its broadcast, as on a board where the package
        // is already gone when the removal is sent.
        shadowOf(host.app.getPackageManager()).removePackage("com.example.game");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", false);
        assertEquals(List.of("changed com.example.game INSTALLED", "changed com.example.game DELETED"), host.events.log);
    }

    /** Sends the ordered cleanup broadcast from sender; returns "resultCode log" as the last receiver sees it. */
    private String cleanup(Context sender) {
        String[] result = new String[1];
        // The sender seeds the result log; a receiver that answers appends its entry, so the final
        // string shows who took part.
        Bundle extras = new Bundle();
        extras.putString("RESULT_LOG_EXTRAS_KEY", "launcher; ");
        // The broadcast starts as RESULT_CANCELED, so a final RESULT_OK can only come from a
        // receiver in the chain; the final receiver runs after all the others.
        sender.sendOrderedBroadcast(new Intent(CLEANUP), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) gives an empty bundle rather than null if a receiver
                // dropped the extras.
                result[0] = getResultCode() + " " + getResultExtras(true).getString("RESULT_LOG_EXTRAS_KEY");
            }
        }, null, Activity.RESULT_CANCELED, null, extras);
        BoardHost.settle();
        return result[0];
    }

    @Test
    public void cleanupStopsRunningTasksAndClearsThirdPartyAppsOnTheOwnerWhileEnabled() throws Exception {
        host.installApp("com.example.game", "Game", true, null);
        host.installApp("com.norletor.smartmirror", "Mirror", true, null);
        host.installApp("com.example.system", "System", true, null);
        // FLAG_SYSTEM marks this app as a system app; with the com.norletor app installed above,
        // it must keep its data.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo("com.example.system")
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        // Running tasks of the game and of a second package; only the game may be force stopped.
        for (String pkg : new String[] {"com.example.game", "com.norletor.homescreen"}) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = new ComponentName(pkg, pkg + ".Main");
            tasks.add(task);
        }
        activities.setTasks(tasks);
        // Read after each cleanup; the test relies on this list showing clearings made after this
        // line.
        List<String> cleared = ((ShadowApplicationPackageManager) shadowOf(host.app.getPackageManager()))
                .getClearedApplicationUserDataPackages();

        // With the setting at 0 no receiver answers: the code stays RESULT_CANCELED and the log
        // keeps only the sender's entry.
        host.setGlobal("clean_up_third_party_apps", 0);
        assertEquals(Activity.RESULT_CANCELED + " launcher; ", cleanup(host.app));
        assertEquals(List.of(), cleared);

        host.setGlobal("clean_up_third_party_apps", 1);
        // UserHandle.getUid(10, 10001) is 10 * 100000 + 10001 = 1010001, a process in user 10,
        // where cleanup does nothing.
        ShadowProcess.setUid(UserHandle.getUid(10, 10001));
        assertEquals(Activity.RESULT_CANCELED + " launcher; ", cleanup(host.app));
        assertEquals(List.of(), cleared);
        assertFalse(stopped("com.example.game"));

        // Back in user 0 with uid 10001. A cleanup sent from another package's context is still
        // ignored.
        ShadowProcess.setUid(UserHandle.getUid(0, 10001));
        Context otherApp = host.app.createPackageContext("com.example.game", 0);
        assertEquals(Activity.RESULT_CANCELED + " launcher; ", cleanup(otherApp));
        assertEquals(List.of(), cleared);
        // Only the app's own broadcast is answered: -1 is RESULT_OK, and the receiver appends its
        // tag with that code.
        assertEquals(Activity.RESULT_OK + " launcher; com.norletor.appsmanager receiver (resultCode: -1)", cleanup(host.app));
        assertTrue(stopped("com.example.game"));
        assertFalse(stopped("com.norletor.homescreen"));
        // Data is cleared for the third-party game only, never for the system app or the
        // com.norletor package.
        assertTrue(cleared.contains("com.example.game"));
        assertFalse(cleared.contains("com.norletor.smartmirror"));
        assertFalse(cleared.contains("com.example.system"));
    }

    @Test
    public void betaFlagsOffStopCrestronAndTheAppsAptoideInstalled() throws Exception {
        host.installApp("com.norletor.smartcrestron", "Crestron", true, null);
        // This app is not launchable and is recorded as installed by a store package.
        host.installApp("com.example.store", "Store", false, "cm.aptoide.pt");
        setRunning("com.norletor.smartcrestron", "com.example.store");
        // With the first flag on, its app keeps running, while the store-installed app is already
        // stopped with its own flag unset.
        host.setGlobal("beta_feature_crestron", 1);
        assertFalse(stopped("com.norletor.smartcrestron"));
        assertTrue(stopped("com.example.store"));
        host.setGlobal("beta_feature_crestron", 0);
        assertTrue(stopped("com.norletor.smartcrestron"));

        // A store app installed later is stopped once its flag goes from 1 to 0.
        host.installApp("com.example.shop", "Shop", false, "cm.aptoide.pt");
        setRunning("com.example.shop");
        host.setGlobal("beta_feature_aptoide", 1);
        assertFalse(stopped("com.example.shop"));
        host.setGlobal("beta_feature_aptoide", 0);
        assertTrue(stopped("com.example.shop"));
    }

    @Test
    public void singletonRunsOnlyOnTheOwnerAndServesOnlyCallersWithThePermission() throws Exception {
        Intent intent = new Intent(host.app, AppsSingletonService.class);
        // The binder is taken while the permission is still granted, to show that calls through an
        // existing binder are checked too.
        IBinder binder = host.singleton.get().onBind(intent);
        setRunning("com.example.game");
        // Once the permission is denied, bind, start and a binder call all throw
        // SecurityException, and the running game is not stopped.
        shadowOf(host.app).denyPermissions(BoardHost.ACCESS_SMART_SYSTEM);
        assertThrows(SecurityException.class, () -> host.singleton.get().onBind(intent));
        assertThrows(SecurityException.class, () -> host.singleton.get().onStartCommand(intent, 0, 2));
        assertThrows(SecurityException.class,
                () -> IAppsSingletonService.Stub.asInterface(binder).stopApp("com.example.game", 0));
        assertFalse(stopped("com.example.game"));

        // In user 10 the service's creation throws, so the singleton runs only for the owner.
        ShadowProcess.setUid(UserHandle.getUid(10, 10001));
        assertThrows(RuntimeException.class, () -> Robolectric.buildService(AppsSingletonService.class).create());
    }

    @Test
    public void destroyingTheServicesUnsubscribesUnbindsAndClosesAppsManager() throws Exception {
        // Destroying the proxy unbinds its one connection; creating and destroying a second proxy
        // adds another unbinding.
        host.proxy.destroy();
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        Robolectric.buildService(AppsProxyService.class).create().destroy();
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        // The destroyed proxy has left the singleton: a client still holding its binder hears nothing
        host.client.subscribe(host.events);
        host.installApp("com.example.game", "Game", true, null);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game", false);
        assertEquals(List.of(), host.events.log);

        DownloadManager downloads = host.app.getSystemService(DownloadManager.class);
        // A finished download whose description names com.example.maps, added straight to the
        // shadow DownloadManager. The downloadId check below shows that teardown removed it.
        long finished = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://apps.example.com/maps.apk"))
                .setTitle("app_download").setDescription("{\"title\":\"Maps\",\"packageName\":\"com.example.maps\"}"));
        shadowOf(shadowOf(downloads).getRequest(finished)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Loopers alive before destroy, so the ones that disappear can be found and their threads
        // joined.
        Set<Looper> running = new HashSet<>(ShadowLooper.getAllLoopers());
        host.singleton.destroy();
        // AppsManager's background thread ends once it has run the work that close() queued
        running.removeAll(ShadowLooper.getAllLoopers());
        for (Looper quit : running) {
            quit.getThread().join();
        }
        BoardHost.settle();
        assertEquals(-1, host.downloadId("com.example.maps"));
        // After teardown there is no receiver for package, cleanup or download-complete
        // broadcasts, and no observer on the downloads URI.
        for (Intent intent : new Intent[] {new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")),
                new Intent(CLEANUP), new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)}) {
            assertEquals(List.of(), shadowOf(host.app).getReceiversForIntent(intent));
        }
        assertEquals(0, shadowOf(host.app.getContentResolver())
                .getContentObservers(Uri.parse("content://downloads/all_downloads")).size());
    }
}
