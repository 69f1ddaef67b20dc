/*
 * Registers the board's notification service stand-in (BoardNotificationService) with
 * ServiceManager for every Robolectric run (robolectric.properties); a new one for each test.
 * The other services stay Robolectric's.
 */
package com.norletor.appsmanager.host;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowBoardServiceManager extends ShadowServiceManager {

    private static Binder notificationService;

    @Implementation
    protected static synchronized IBinder getService(String name) {
        if (!Context.NOTIFICATION_SERVICE.equals(name)) {
            return ShadowServiceManager.getService(name);
        }
        if (notificationService == null) {
            notificationService = new Binder();
            notificationService.attachInterface(new BoardNotificationService(), "android.app.INotificationManager");
        }
        return notificationService;
    }

    @Resetter
    public static synchronized void reset() {
        ShadowServiceManager.reset();
        notificationService = null;
    }
}
