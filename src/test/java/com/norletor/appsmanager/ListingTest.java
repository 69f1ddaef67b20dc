/*
 * Tests the apps service as a client sees it, under Robolectric. setUp starts a BoardHost and
 * installs eight packages. Each test sends a request through host.client, calls
 * BoardHost.settle(), and only then reads what host.events recorded, so the settle call must come
 * between every request and its assertions. describe flattens an AppInfo list into a map sorted by
 * package name, so lists compare independent of their order. Globals set with host.setGlobal
 * change the lists returned by later requests in the same test.
 */
package com.norletor.appsmanager;

import static org.junit.Assert.assertEquals;

import com.norletor.commonframework.app.model.App;
import com.norletor.commonframework.app.model.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ListingTest {
    /**
     * Replaced in setUp before every test with a newly started host.
     */
    private BoardHost host;

    @Before
    public void setUp() throws Exception {
        host = BoardHost.started();
        // Of these eight, the tests expect Chrome, Notes, Game and Store in the board list,
        // Crestron only while beta_feature_crestron is 1, and Service, Calendar Sync and Sign-In
        // never. Calendar Sync and Sign-In still appear in the notification center list.
        host.installApp("org.chromium.chrome", "Chrome", true, null);
        host.installApp("com.example.notes", "Notes", true, "com.android.packageinstaller");
        host.installApp("com.example.game", "Game", true, null);
        host.installApp("com.example.service", "Service", false, null);
        host.installApp("com.example.store", "Store", false, "cm.aptoide.pt");
        host.installApp("com.norletor.smartcrestron", "Crestron", true, null);
        host.installApp("com.norletor.calendarsync", "Calendar Sync", false, null);
        host.installApp("com.norletor.smartsignin", "Sign-In", false, null);
    }

    /** Package name to "label STATE notifications" of each listed app. */
    private static Map<String, String> describe(List<AppInfo> apps) {
        // A TreeMap keeps keys in package order, so notificationCenterApps comes out alphabetical,
        // as the expected lists are written. A package listed twice keeps only its last entry.
        Map<String, String> result = new TreeMap<>();
        for (AppInfo info : apps) {
            // For example, "Chrome INSTALLED true": title, state name and notifications flag,
            // joined by single spaces.
            result.put(info.app.packageName, info.app.title + " " + info.state + " " + info.app.notificationsEnabled);
        }
        return result;
    }

    private Map<String, String> boardApps() throws Exception {
        host.client.requestAllBoardApps();
        BoardHost.settle();
        return describe(host.events.apps);
    }

    private List<String> notificationCenterApps() throws Exception {
        host.client.requestAllBoardAppsForNotificationCenter();
        BoardHost.settle();
        // The sorted key set, for example notes before store before chrome ("com." sorts before
        // "org.").
        return List.copyOf(describe(host.events.notificationCenterApps).keySet());
    }

    @Test
    public void eventsReachEachSubscribedClientUntilItUnsubscribes() throws Exception {
        BoardHost.Client second = new BoardHost.Client();
        // Both clients are subscribed, so both should get the same one-entry log.
        host.client.subscribe(second);
        host.client.requestBoardAppState(new App("Notes", "com.example.notes"));
        BoardHost.settle();
        assertEquals(List.of("requested com.example.notes DELETED"), host.events.log);
        assertEquals(host.events.log, second.log);

        // After unsubscribe the first log grows to 2 entries while the second stays at 1, which
        // shows an unsubscribed client gets no more events.
        host.client.unsubscribe(second);
        host.client.requestBoardAppState(new App("Notes", "com.example.notes"));
        BoardHost.settle();
        assertEquals(2, host.events.log.size());
        assertEquals(1, second.log.size());
    }

    @Test
    public void boardAppsAreTheLaunchableAndAptoideAppsWithDownloadsAndCrestronOnlyWhileItsFeatureIsOn() throws Exception {
        App downloading = new App("Maps", "com.example.maps");
        downloading.downloadUrl = "https://apps.example.com/maps.apk";
        // An App with a downloadUrl is reported as DOWNLOADING through a "changed" event. It then
        // shows in the board list with notifications false.
        host.client.install(downloading);
        BoardHost.settle();
        assertEquals(List.of("changed com.example.maps DOWNLOADING"), host.events.log);

        assertEquals(Map.of(
                "org.chromium.chrome", "Chrome INSTALLED true",
                "com.example.notes", "Notes INSTALLED true",
                "com.example.game", "Game INSTALLED true",
                "com.example.store", "Store INSTALLED true",
                "com.example.maps", "Maps DOWNLOADING false"), boardApps());

        // The global takes effect from the next request, with no re-subscribe in between.
        host.setGlobal("beta_feature_crestron", 1);
        assertEquals("Crestron INSTALLED true", boardApps().get("com.norletor.smartcrestron"));
        host.client.requestBoardAppState(new App("Game", "com.example.game"));
        BoardHost.settle();
        // Index 1, because index 0 still holds the Maps DOWNLOADING entry. The board list requests
        // in between added nothing to this log.
        assertEquals("requested com.example.game INSTALLED", host.events.log.get(1));

        host.setGlobal("beta_feature_crestron", 0);
        // The key is missing from the map, so get returns null.
        assertEquals(null, boardApps().get("com.norletor.smartcrestron"));
    }

    @Test
    public void notificationsSetForAPackageShowInTheNextList() throws Exception {
        // Each setting must show in the very next board list, first false and then back to true.
        host.client.setNotificationsEnabledForPackage("com.example.notes", false);
        BoardHost.settle();
        assertEquals("Notes INSTALLED false", boardApps().get("com.example.notes"));
        host.client.setNotificationsEnabledForPackage("com.example.notes", true);
        BoardHost.settle();
        assertEquals("Notes INSTALLED true", boardApps().get("com.example.notes"));
    }

    @Test
    public void notificationCenterListsAllowedAppsUnlessAllAppsAreShownInTheLibrary() throws Exception {
        assertEquals(List.of("com.example.notes", "com.norletor.calendarsync", "com.norletor.smartsignin",
                "org.chromium.chrome"), notificationCenterApps());

        // Store, installed by cm.aptoide.pt, is listed only once this feature is on.
        host.setGlobal("beta_feature_aptoide", 1);
        assertEquals(List.of("com.example.notes", "com.example.store", "com.norletor.calendarsync",
                "com.norletor.smartsignin", "org.chromium.chrome"), notificationCenterApps());

        // Game is listed only with this setting. Service and Crestron are never listed here.
        host.setGlobal("show_all_apps_in_library", 1);
        assertEquals(List.of("com.example.game", "com.example.notes", "com.example.store",
                "com.norletor.calendarsync", "com.norletor.smartsignin", "org.chromium.chrome"),
                notificationCenterApps());
    }
}
