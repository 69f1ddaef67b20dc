/*
 * On BOOT_COMPLETED, starts the owner-side singleton service and then this user's proxy service;
 * every other action is ignored.
 */
package com.norletor.appsmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the apps services when the board has booted: the proxy for this user and the singleton on the owner.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // The singleton is started first; BoardHost asserts exactly this order of started
            // services.
            AppsSingletonService.startAsOwner(context);
            AppsProxyService.start(context);
        }
    }
}
