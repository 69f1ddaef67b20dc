/*
 * Tests install and delete requests made through the client. Downloads go through the shadow
 * DownloadManager, APKs are built with aapt, and installs run as sessions of Robolectric's package
 * installer. The shadow package manager runs uninstall callbacks only when a test asks. Each test
 * reads the subscribed Client's log, which lists every state an app passes through, in order. One
 * test swaps in a session shadow that fails every commit. Another queues several deletes to show
 * that they run one at a time.
 */
package com.norletor.appsmanager;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.norletor.commonframework.app.model.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private BoardHost host;

    @Before
    public void setUp() throws Exception {
        host = BoardHost.started();
    }

    private void install(String pkg, String url) throws Exception {
        // downloadUrl is the source the request downloads from; settle() runs the queued request.
        App app = new App("Notes", pkg);
        app.downloadUrl = url;
        host.client.install(app);
        BoardHost.settle();
    }

    @Test
    public void installDownloadsTheApkAndInstallsIt() throws Exception {
        install("com.example.notes", "https://apps.example.com/notes.apk");
        // Until the download finishes, only DOWNLOADING is reported.
        assertEquals(List.of("changed com.example.notes DOWNLOADING"), host.events.log);

        // A successful download of a real APK of the same package passes through pending install
        // and installing to INSTALLED.
        host.finishDownload("com.example.notes", STATUS_SUCCESSFUL, BoardHost.buildApk("com.example.notes"));

        assertEquals(List.of("changed com.example.notes DOWNLOADING", "changed com.example.notes PENDING_INSTALL",
                "changed com.example.notes INSTALLING", "changed com.example.notes INSTALLED"), host.events.log);
    }

    @Test
    public void installThatCannotDownloadOrInstallTheRightApkEndsInItsState() throws Exception {
        // An http URL ends in NOT_INSTALLED without a download; an ftp URL for an app already on
        // the board reports INSTALLED.
        install("com.example.notes", "http://apps.example.com/notes.apk");
        host.installApp("com.example.game", "Game", true, null);
        install("com.example.game", "ftp://apps.example.com/game.apk");
        assertEquals(List.of("changed com.example.notes NOT_INSTALLED", "changed com.example.game INSTALLED"),
                host.events.log);
        host.events.clear();

        // Robolectric's DownloadManager reports every download as failed: this failure comes first
        install("com.example.news", "https://apps.example.com/news.apk");
        // 16 is the value of DownloadManager.STATUS_FAILED, the code the failed download is
        // reported with.
        host.finishDownload("com.example.news", STATUS_FAILED, null);
        assertEquals(List.of("changed com.example.news DOWNLOADING", "changed com.example.news ERROR 16"),
                host.events.log);
        host.events.clear();

        // A file that is not an APK goes from PENDING_INSTALL straight to ERROR -622, never
        // INSTALLING.
        File notAnApk = File.createTempFile("download", ".apk");
        Files.writeString(notAnApk.toPath(), "not an apk");
        // Robolectric's getPackageArchiveInfo keeps what it read at a path: each test downloads other packages
        install("com.example.paper", "https://apps.example.com/paper.apk");
        host.finishDownload("com.example.paper", STATUS_SUCCESSFUL, notAnApk);
        install("com.example.maps", "https://apps.example.com/maps.apk");
        // An APK of another package ends in NOT_INSTALLED for an app not on the board; for the
        // game already installed, it ends in INSTALLED.
        host.finishDownload("com.example.maps", STATUS_SUCCESSFUL, BoardHost.buildApk("com.example.other"));
        install("com.example.game", "https://apps.example.com/game.apk");
        host.finishDownload("com.example.game", STATUS_SUCCESSFUL, BoardHost.buildApk("com.example.other"));
        assertEquals(List.of("changed com.example.paper DOWNLOADING", "changed com.example.paper PENDING_INSTALL",
                "changed com.example.paper ERROR -622",
                "changed com.example.maps DOWNLOADING", "changed com.example.maps PENDING_INSTALL",
                "changed com.example.maps NOT_INSTALLED",
                "changed com.example.game DOWNLOADING", "changed com.example.game PENDING_INSTALL",
                "changed com.example.game INSTALLED"), host.events.log);
    }

    /** The board's package installer refuses every session it is given. */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowRefusedSession extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            ReflectionHelpers.setField(this, "statusReceiver", statusReceiver);
            int sessionId = ReflectionHelpers.getField(this, "sessionId");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller()).setSessionFails(sessionId);
        }
    }

    @Test
    @Config(shadows = ShadowRefusedSession.class)
    public void installThatTheBoardRefusesIsAnErrorWithTheInstallerCode() throws Exception {
        install("com.example.radio", "https://apps.example.com/radio.apk");
        host.finishDownload("com.example.radio", STATUS_SUCCESSFUL, BoardHost.buildApk("com.example.radio"));
        // The refused session surfaces as STATUS_FAILURE, the code SessionResultCallback uses for
        // an unsuccessful session.
        assertEquals(List.of("changed com.example.radio DOWNLOADING", "changed com.example.radio PENDING_INSTALL",
                "changed com.example.radio INSTALLING", "changed com.example.radio ERROR " + PackageInstaller.STATUS_FAILURE),
                host.events.log);
    }

    @Test
    public void deleteUninstallsThePackageForTheCaller() throws Exception {
        host.installApp("com.example.game", "Game", true, null);
        host.client.requestAllBoardApps();
        host.client.deleteByPackage("com.example.game");
        BoardHost.settle();
        assertEquals(List.of("changed com.example.game DELETING"), host.events.log);

        // Uninstalls stay pending until the shadow runs their callbacks; only then does DELETED
        // arrive and the launch intent disappear.
        shadowOf(host.app.getPackageManager()).doPendingUninstallCallbacks();
        BoardHost.settle();

        assertEquals(List.of("changed com.example.game DELETING", "changed com.example.game DELETED"), host.events.log);
        assertEquals(null, host.app.getPackageManager().getLaunchIntentForPackage("com.example.game"));
    }

    @Test
    public void deleteOfAPackageNotOnTheBoardRemovesItsDownloadAndFailedUninstallIsAnError() throws Exception {
        install("com.example.notes", "https://apps.example.com/notes.apk");
        // Deleting an app that is still downloading removes its download and reports DELETED at
        // once, with no DELETING.
        host.client.deleteByPackage("com.example.notes");
        BoardHost.settle();
        assertEquals(List.of("changed com.example.notes DOWNLOADING", "changed com.example.notes DELETED"),
                host.events.log);
        assertEquals(-1, host.downloadId("com.example.notes"));
        host.events.clear();

        host.installApp("com.example.game", "Game", true, null);
        host.client.requestAllBoardApps();
        PackageInfo self = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        // With no requested permissions, the uninstall reports ERROR -1 and the game is still
        // answered as INSTALLED.
        self.requestedPermissions = new String[0];
        host.client.deleteByPackage("com.example.game");
        BoardHost.settle();
        shadowOf(host.app.getPackageManager()).doPendingUninstallCallbacks();
        BoardHost.settle();
        host.client.requestBoardAppState(new App("Game", "com.example.game"));
        BoardHost.settle();
        assertEquals(List.of("changed com.example.game DELETING", "changed com.example.game ERROR -1",
                "requested com.example.game INSTALLED"), host.events.log);
    }

    @Test
    public void installManagerRunsOneTaskAtATimeAndStartsTheNextAfterEachCallback() throws Exception {
        host.installApp("com.example.game", "Game", true, null);
        host.installApp("com.example.notes", "Notes", true, null);
        host.client.requestAllBoardApps();
        // Three deletes, two of them for the game: all three report DELETING at once, but the log
        // ends with only one DELETED per app.
        host.client.deleteByPackage("com.example.game");
        host.client.deleteByPackage("com.example.notes");
        host.client.deleteByPackage("com.example.game");
        BoardHost.settle();
        PackageManager pm = host.app.getPackageManager();

        // Each round of callbacks finishes one uninstall and lets the next start: first the game
        // goes while the notes stay, then the notes go.
        shadowOf(pm).doPendingUninstallCallbacks();
        BoardHost.settle();
        assertEquals(null, pm.getLaunchIntentForPackage("com.example.game"));
        assertEquals("com.example.notes", pm.getLaunchIntentForPackage("com.example.notes").getPackage());

        shadowOf(pm).doPendingUninstallCallbacks();
        BoardHost.settle();
        assertEquals(null, pm.getLaunchIntentForPackage("com.example.notes"));
        assertEquals(List.of("changed com.example.game DELETING", "changed com.example.notes DELETING",
                "changed com.example.game DELETING", "changed com.example.game DELETED", "changed com.example.notes DELETED"), host.events.log);
    }
}
