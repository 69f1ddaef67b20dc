/*
 * Turns the board's package added and removed broadcasts into one listener call carrying the
 * package name and whether the package is now installed. Nothing is received until register() is
 * called. unregister() must get the same context and receiver to stop delivery.
 */
package com.norletor.appsmanager.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Receives the board's package added and removed broadcasts and hands them to its listener.
 */
final class AppInstallReceiver extends BroadcastReceiver {

    interface IAppInstallListener {
        /**
         * installedState is true for an addition and false for a removal that is not part of a
         * replace.
         */
        void onAppStateChanged(String pkg, boolean installedState);
    }

    private final IAppInstallListener listener;

    AppInstallReceiver(IAppInstallListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // Package broadcasts name the package in a package: URI, so without data there is no name
        // to report.
        if (data == null) {
            return;
        }
        // For the URI package:com.example.game this yields com.example.game.
        String pkg = data.getSchemeSpecificPart();
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            listener.onAppStateChanged(pkg, true);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // The removal half of a replace is followed by its PACKAGE_ADDED
            listener.onAppStateChanged(pkg, false);
        }
    }

    static void register(Context context, AppInstallReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry data, so a filter without this scheme would match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(receiver, filter);
    }

    static void unregister(Context context, AppInstallReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
