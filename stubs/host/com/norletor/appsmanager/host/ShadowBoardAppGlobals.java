/*
 * Registers the board's package service stand-in (BoardPackageService) as AppGlobals' package
 * manager for every Robolectric run (robolectric.properties).
 */
package com.norletor.appsmanager.host;

import android.app.AppGlobals;
import android.content.pm.IPackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AppGlobals.class, isInAndroidSdk = false)
public class ShadowBoardAppGlobals {

    /**
     * New instance each call; AppGlobals returns one cached manager.
     */
    @Implementation
    protected static IPackageManager getPackageManager() {
        return new BoardPackageService();
    }
}
