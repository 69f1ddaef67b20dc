/*
 * Registers the board's notification service stand-in (BoardNotificationService) with
 * ServiceManager for every Robolectric run (robolectric.properties). Robolectric resets its
 * services for each test, so each test gets a new one. The other services stay Robolectric's.
 */
package com.norletor.appsmanager.host;

import android.app.INotificationManager;
import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowBoardServiceManager extends ShadowServiceManager {

    private static final String NOTIFICATION_DESCRIPTOR = "android.app.INotificationManager";

    @Implementation
    protected static synchronized IBinder getService(String name) {
        IBinder service = ShadowServiceManager.getService(name);
        if (Context.NOTIFICATION_SERVICE.equals(name) && (service == null
                || !(service.queryLocalInterface(NOTIFICATION_DESCRIPTOR) instanceof BoardNotificationService))) {
            addBinderService(name, INotificationManager.class, new BoardNotificationService());
            service = ShadowServiceManager.getService(name);
        }
        return service;
    }
}
