/*
 * Stand-in for the board's notification service (INotificationManager), which Robolectric lacks:
 * it keeps each package's notification setting, on until it is set.
 */
package com.norletor.appsmanager.host;

import android.app.INotificationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BoardNotificationService extends INotificationManager.Default {

    private final Map<String, Boolean> enabledByPackageAndUid = new ConcurrentHashMap<>();

    @Override
    public boolean areNotificationsEnabledForPackage(String pkg, int uid) {
        return enabledByPackageAndUid.getOrDefault(pkg + ":" + uid, true);
    }

    @Override
    public void setNotificationsEnabledForPackage(String pkg, int uid, boolean enabled) {
        enabledByPackageAndUid.put(pkg + ":" + uid, enabled);
    }
}
