/*
 * Stand-in for the board's package service behind AppGlobals.getPackageManager(), which
 * Robolectric lacks: it serves the apps installed in Robolectric's package manager.
 */
package com.norletor.appsmanager.host;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.ParceledListSlice;

import org.robolectric.RuntimeEnvironment;

public class BoardPackageService extends IPackageManager.Default {

    /**
     * Ignores userId; the platform service lists only that user's apps.
     */
    @Override
    public ParceledListSlice<ApplicationInfo> getInstalledApplications(long flags, int userId) {
        return new ParceledListSlice<>(
                RuntimeEnvironment.getApplication().getPackageManager().getInstalledApplications((int) flags));
    }
}
